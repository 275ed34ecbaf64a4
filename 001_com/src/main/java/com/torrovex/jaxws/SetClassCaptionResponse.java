package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response for SetClassCaption. Unlike the archive operations, it returns a status that also
 * carries a string.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "setClassCaptionResult"
})
@XmlRootElement(name = "SetClassCaptionResponse")
public class SetClassCaptionResponse
    implements Serializable
{

    // A StringStatusType, not a StatusType. Code that handles replies for several operations must
    // not assume one result type for all of them.
    @XmlElement(name = "SetClassCaptionResult", required = true)
    protected StringStatusType setClassCaptionResult;

    /**
     * Gets the value of the setClassCaptionResult property.
     * 
     * @return
     *     possible object is
     *     {@link StringStatusType }
     *     
     */
    public StringStatusType getSetClassCaptionResult() {
        // Returns null when the result element is missing.
        return setClassCaptionResult;
    }

    /**
     * Sets the value of the setClassCaptionResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link StringStatusType }
     *     
     */
    public void setSetClassCaptionResult(StringStatusType value) {
        this.setClassCaptionResult = value;
    }

}
