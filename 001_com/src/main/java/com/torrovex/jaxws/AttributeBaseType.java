package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for AttributeBase complex type: the name of a record attribute and its value in
 * FILERO's string form.
 * 
 * <pre>
 * &lt;complexType name="AttributeBase">
 *   &lt;complexContent>
 *     &lt;extension base="RegisteredObject">
 *       &lt;sequence>
 *         &lt;element name="name" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="value" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AttributeBase", propOrder = {
    "name",
    "value"
})
@XmlSeeAlso({
    // Lets JAXB bind an element with xsi:type AttributeApi to the subclass where AttributeBase is
    // declared. Without it, such elements lose their extra fields.
    AttributeApiType.class
})
public class AttributeBaseType
    extends RegisteredObjectType
    implements Serializable
{

    // Both elements have minOccurs 0, so either getter returns null when the element was absent.
    // The propOrder writes name before value, and changing it changes the element order on the
    // wire.
    protected String name;
    // Multiple values of a multivalued attribute are joined in this one string.
    protected String value;

    /**
     * Gets the value of the name property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the value property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the value of the value property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setValue(String value) {
        this.value = value;
    }

}
