package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * Keyed string pair using the lower-case captionKey attribute. It is a separate schema type from
 * PairOfCaptionsKeyString and is not interchangeable with it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PairOfcaptionKeyString", propOrder = {
    "value"
})
public class PairOfcaptionKeyStringType
    implements Serializable
{

    @XmlValue
    protected String value;
    // The key is required by the schema, but a null key is not rejected on the Java side.
    @XmlAttribute(name = "captionKey", required = true)
    protected String captionKey;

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
     * Gets the value of the captionKey property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCaptionKey() {
        return captionKey;
    }

    /**
     * Sets the value of the captionKey property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCaptionKey(String value) {
        this.captionKey = value;
    }

}
