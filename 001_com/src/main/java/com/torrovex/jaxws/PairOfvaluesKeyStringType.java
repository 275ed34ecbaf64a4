package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * Keyed string pair: the element text is the value and valuesKey is the attribute.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PairOfvaluesKeyString", propOrder = {
    "value"
})
public class PairOfvaluesKeyStringType
    implements Serializable
{

    @XmlValue
    protected String value;
    // Required attribute. It is not checked when the setter is called.
    @XmlAttribute(name = "valuesKey", required = true)
    protected String valuesKey;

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
     * Gets the value of the valuesKey property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getValuesKey() {
        return valuesKey;
    }

    /**
     * Sets the value of the valuesKey property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setValuesKey(String value) {
        this.valuesKey = value;
    }

}
