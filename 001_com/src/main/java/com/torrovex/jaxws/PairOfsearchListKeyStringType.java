package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * Keyed string pair: the element text is the value and searchListKey is the attribute.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PairOfsearchListKeyString", propOrder = {
    "value"
})
public class PairOfsearchListKeyStringType
    implements Serializable
{

    @XmlValue
    protected String value;
    // Required attribute. It is not checked when the setter is called.
    @XmlAttribute(name = "searchListKey", required = true)
    protected String searchListKey;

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
     * Gets the value of the searchListKey property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSearchListKey() {
        return searchListKey;
    }

    /**
     * Sets the value of the searchListKey property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSearchListKey(String value) {
        this.searchListKey = value;
    }

}
