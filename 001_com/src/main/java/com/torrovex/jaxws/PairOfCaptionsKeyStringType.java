package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * A string entry keyed by an XML attribute. The text content becomes value and CaptionsKey becomes
 * an attribute, so the XML looks like <x CaptionsKey="k">text</x>.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PairOfCaptionsKeyString", propOrder = {
    "value"
})
public class PairOfCaptionsKeyStringType
    implements Serializable
{

    // With @XmlValue, the only allowed child content is this text. propOrder can list only this
    // field.
    @XmlValue
    protected String value;
    // The attribute name uses a capital C, unlike the lower-case captionKey in
    // PairOfcaptionKeyStringType.
    @XmlAttribute(name = "CaptionsKey", required = true)
    protected String captionsKey;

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
     * Gets the value of the captionsKey property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCaptionsKey() {
        return captionsKey;
    }

    /**
     * Sets the value of the captionsKey property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCaptionsKey(String value) {
        this.captionsKey = value;
    }

}
