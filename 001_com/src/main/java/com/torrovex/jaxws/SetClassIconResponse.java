package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * &lt;p&gt;Java class for anonymous complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "setClassIconResult"
})
@XmlRootElement(name = "SetClassIconResponse")
public class SetClassIconResponse
    implements Serializable
{

    // The element name keeps its capital S, which differs from the Java field name, so renaming
    // the field alone leaves the wire format unchanged.
    @XmlElement(name = "SetClassIconResult", required = true)
    protected StringStatusType setClassIconResult;

    /**
     * Gets the value of the setClassIconResult property.
     * 
     * @return
     *     possible object is
     *     {@link StringStatusType }
     *     
     */
    public StringStatusType getSetClassIconResult() {
        return setClassIconResult;
    }

    /**
     * Sets the value of the setClassIconResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link StringStatusType }
     *     
     */
    public void setSetClassIconResult(StringStatusType value) {
        // Holds a StringStatusType rather than StatusType, so callers can read a string result
        // besides the status.
        this.setClassIconResult = value;
    }

}
