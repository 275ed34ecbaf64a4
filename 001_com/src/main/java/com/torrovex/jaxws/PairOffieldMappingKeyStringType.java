package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * Keyed string pair: the element text is the value and fieldMappingKey is the attribute.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PairOffieldMappingKeyString", propOrder = {
    "value"
})
public class PairOffieldMappingKeyStringType
    implements Serializable
{

    @XmlValue
    protected String value;
    // Required attribute. JAXB does not enforce "required" during marshalling unless schema
    // validation is turned on.
    @XmlAttribute(name = "fieldMappingKey", required = true)
    protected String fieldMappingKey;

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

    /**
     * Gets the value of the fieldMappingKey property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFieldMappingKey() {
        return fieldMappingKey;
    }

    /**
     * Sets the value of the fieldMappingKey property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFieldMappingKey(String value) {
        this.fieldMappingKey = value;
    }

}
