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
    "setClassIndexingResult"
})
@XmlRootElement(name = "SetClassIndexingResponse")
public class SetClassIndexingResponse
    implements Serializable
{

    // The capitalised element name must match the schema exactly, or the result unmarshals as
    // null.
    @XmlElement(name = "SetClassIndexingResult", required = true)
    protected StringStatusType setClassIndexingResult;

    /**
     * Gets the value of the setClassIndexingResult property.
     * 
     * @return
     *     possible object is
     *     {@link StringStatusType }
     *     
     */
    public StringStatusType getSetClassIndexingResult() {
        return setClassIndexingResult;
    }

    /**
     * Sets the value of the setClassIndexingResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link StringStatusType }
     *     
     */
    public void setSetClassIndexingResult(StringStatusType value) {
        // Result type is StringStatusType, matching SetClassIcon but not the StatusType used
        // elsewhere.
        this.setClassIndexingResult = value;
    }

}
