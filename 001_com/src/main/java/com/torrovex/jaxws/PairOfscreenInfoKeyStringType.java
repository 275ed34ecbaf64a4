package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * Keyed string pair: the element text is the value and screenInfoKey is the attribute.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PairOfscreenInfoKeyString", propOrder = {
    "value"
})
public class PairOfscreenInfoKeyStringType
    implements Serializable
{

    @XmlValue
    protected String value;
    // Required attribute. A null value is written with the attribute left out, not rejected.
    @XmlAttribute(name = "screenInfoKey", required = true)
    protected String screenInfoKey;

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
     * Gets the value of the screenInfoKey property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getScreenInfoKey() {
        return screenInfoKey;
    }

    /**
     * Sets the value of the screenInfoKey property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setScreenInfoKey(String value) {
        this.screenInfoKey = value;
    }

}
