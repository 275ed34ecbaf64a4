package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java-Klasse für FloatDefinition complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FloatDefinition", propOrder = {
    "defaultValue",
    "maxVal",
    "minVal",
    "scale"
})
public class FloatDefinitionType
    extends NumberFieldDefinitionType
    implements Serializable
{

    // JAXBElement wrappers let an element that is absent be told apart from one present with
    // xsi:nil; a null field means absent.
    @XmlElementRef(name = "defaultValue", namespace = "http://filero.com", type = JAXBElement.class, required = false)
    protected JAXBElement<Double> defaultValue;
    // Nothing here checks that minVal is less than or equal to maxVal, or that the default lies
    // between them.
    @XmlElementRef(name = "maxVal", namespace = "http://filero.com", type = JAXBElement.class, required = false)
    protected JAXBElement<Double> maxVal;
    @XmlElementRef(name = "minVal", namespace = "http://filero.com", type = JAXBElement.class, required = false)
    protected JAXBElement<Double> minVal;
    // The scale is a Long in its own JAXBElement, kept apart from the Double values.
    @XmlElementRef(name = "scale", namespace = "http://filero.com", type = JAXBElement.class, required = false)
    protected JAXBElement<Long> scale;

    /**
     * Ruft den Wert der defaultValue-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link Double }{@code >}
     *     
     */
    public JAXBElement<Double> getDefaultValue() {
        // Read the number with getValue(); that value can be null when the element was sent as
        // nil.
        return defaultValue;
    }

    /**
     * Legt den Wert der defaultValue-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link Double }{@code >}
     *     
     */
    public void setDefaultValue(JAXBElement<Double> value) {
        // To set a value, build the element through the package's ObjectFactory so the QName and
        // namespace match.
        this.defaultValue = value;
    }

    /**
     * Ruft den Wert der maxVal-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link Double }{@code >}
     *     
     */
    public JAXBElement<Double> getMaxVal() {
        return maxVal;
    }

    /**
     * Legt den Wert der maxVal-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link Double }{@code >}
     *     
     */
    public void setMaxVal(JAXBElement<Double> value) {
        this.maxVal = value;
    }

    /**
     * Ruft den Wert der minVal-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link Double }{@code >}
     *     
     */
    public JAXBElement<Double> getMinVal() {
        return minVal;
    }

    /**
     * Legt den Wert der minVal-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link Double }{@code >}
     *     
     */
    public void setMinVal(JAXBElement<Double> value) {
        this.minVal = value;
    }

    /**
     * Ruft den Wert der scale-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link Long }{@code >}
     *     
     */
    public JAXBElement<Long> getScale() {
        return scale;
    }

    /**
     * Legt den Wert der scale-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link Long }{@code >}
     *     
     */
    public void setScale(JAXBElement<Long> value) {
        this.scale = value;
    }

}
