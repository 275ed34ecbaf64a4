package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Java class for TimeDefinition complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="TimeDefinition">
 *   &lt;complexContent>
 *     &lt;extension base="NumberFieldDefinition">
 *       &lt;sequence>
 *         &lt;element name="defaultValue" minOccurs="0"/>
 *         &lt;element name="defaultSystemTimeFlag" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         &lt;element name="format" type="{http://www.w3.org/2001/XMLSchema}long" minOccurs="0"/>
 *         &lt;element name="maxVal" minOccurs="0"/>
 *         &lt;element name="minVal" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TimeDefinition", propOrder = {
    "defaultValue",
    "defaultSystemTimeFlag",
    "format",
    "maxVal",
    "minVal"
})
public class TimeDefinitionType
    extends NumberFieldDefinitionType
    implements Serializable
{

    // The schema gives this element no type, and JAXBElement is used so that nil and absent stay
    // distinct. A null field leaves the element out, while a wrapped null value sends it as nil.
    @XmlElementRef(name = "defaultValue", namespace = "http://filero.com", type = JAXBElement.class, required = false)
    protected JAXBElement<XMLGregorianCalendar> defaultValue;
    // An optional flag kept next to defaultValue; this class does not settle which one wins when
    // both are set.
    protected Boolean defaultSystemTimeFlag;
    // A numeric format code stored as given, with no interpretation in this class.
    protected Long format;
    // The wrapper works as for defaultValue. No check is made that maxVal is at or after minVal.
    @XmlElementRef(name = "maxVal", namespace = "http://filero.com", type = JAXBElement.class, required = false)
    protected JAXBElement<XMLGregorianCalendar> maxVal;
    // Unlike in TimeStampDefinition, propOrder places minVal last here.
    @XmlElementRef(name = "minVal", namespace = "http://filero.com", type = JAXBElement.class, required = false)
    protected JAXBElement<XMLGregorianCalendar> minVal;

    /**
     * Gets the value of the defaultValue property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link XMLGregorianCalendar }{@code >}
     *     
     */
    public JAXBElement<XMLGregorianCalendar> getDefaultValue() {
        // Unwrap with getValue(), which can return null when the element was sent as nil.
        return defaultValue;
    }

    /**
     * Sets the value of the defaultValue property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link XMLGregorianCalendar }{@code >}
     *     
     */
    public void setDefaultValue(JAXBElement<XMLGregorianCalendar> value) {
        this.defaultValue = value;
    }

    /**
     * Gets the value of the defaultSystemTimeFlag property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isDefaultSystemTimeFlag() {
        return defaultSystemTimeFlag;
    }

    /**
     * Sets the value of the defaultSystemTimeFlag property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setDefaultSystemTimeFlag(Boolean value) {
        this.defaultSystemTimeFlag = value;
    }

    /**
     * Gets the value of the format property.
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getFormat() {
        return format;
    }

    /**
     * Sets the value of the format property.
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setFormat(Long value) {
        this.format = value;
    }

    /**
     * Gets the value of the maxVal property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link XMLGregorianCalendar }{@code >}
     *     
     */
    public JAXBElement<XMLGregorianCalendar> getMaxVal() {
        // Returns null when the element was absent, and a wrapper holding null when it was nil.
        return maxVal;
    }

    /**
     * Sets the value of the maxVal property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link XMLGregorianCalendar }{@code >}
     *     
     */
    public void setMaxVal(JAXBElement<XMLGregorianCalendar> value) {
        this.maxVal = value;
    }

    /**
     * Gets the value of the minVal property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link XMLGregorianCalendar }{@code >}
     *     
     */
    public JAXBElement<XMLGregorianCalendar> getMinVal() {
        return minVal;
    }

    /**
     * Sets the value of the minVal property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link XMLGregorianCalendar }{@code >}
     *     
     */
    public void setMinVal(JAXBElement<XMLGregorianCalendar> value) {
        this.minVal = value;
    }

}
