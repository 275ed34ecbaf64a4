package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for BooleanDefinition complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="BooleanDefinition">
 *   &lt;complexContent>
 *     &lt;extension base="NumberFieldDefinition">
 *       &lt;sequence>
 *         &lt;element name="defaultValue" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BooleanDefinition", propOrder = {
    "defaultValue"
})
public class BooleanDefinitionType
    extends NumberFieldDefinitionType
    implements Serializable
{

    // This is a Boolean wrapper so that a missing defaultValue is null rather than false. The type
    // extends NumberFieldDefinitionType, so it inherits the fields of that base.
    protected Boolean defaultValue;

    /**
     * Gets the value of the defaultValue property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isDefaultValue() {
        // The method is named isDefaultValue, following the JAXB style for Boolean. It can return
        // null, so a caller must not auto-unbox it without a check.
        return defaultValue;
    }

    /**
     * Sets the value of the defaultValue property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setDefaultValue(Boolean value) {
        // Null means no default, and the element is then left out when marshalling.
        this.defaultValue = value;
    }

}
