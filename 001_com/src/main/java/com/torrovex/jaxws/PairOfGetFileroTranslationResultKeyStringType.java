package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * Keyed string pair whose key attribute is GetFileroTranslationResultKey and whose element text is
 * the value.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PairOfGetFileroTranslationResultKeyString", propOrder = {
    "value"
})
public class PairOfGetFileroTranslationResultKeyStringType
    implements Serializable
{

    @XmlValue
    protected String value;
    // Because the field name starts with "get", the accessors come out doubled as
    // getGetFileroTranslationResultKey and setGetFileroTranslationResultKey.
    @XmlAttribute(name = "GetFileroTranslationResultKey", required = true)
    protected String getFileroTranslationResultKey;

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
     * Gets the value of the getFileroTranslationResultKey property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getGetFileroTranslationResultKey() {
        return getFileroTranslationResultKey;
    }

    /**
     * Sets the value of the getFileroTranslationResultKey property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setGetFileroTranslationResultKey(String value) {
        this.getFileroTranslationResultKey = value;
    }

}
