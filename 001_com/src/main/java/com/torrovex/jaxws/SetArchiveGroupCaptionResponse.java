package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper. Its single child element carries the operation status.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "setArchiveGroupCaptionResult"
})
@XmlRootElement(name = "SetArchiveGroupCaptionResponse")
public class SetArchiveGroupCaptionResponse
    implements Serializable
{

    // The element name is capitalised to match the schema. Renaming the field is harmless, but
    // changing this name breaks unmarshalling of server replies.
    @XmlElement(name = "SetArchiveGroupCaptionResult", required = true)
    protected StatusType setArchiveGroupCaptionResult;

    /**
     * Gets the value of the setArchiveGroupCaptionResult property.
     * 
     * @return
     *     possible object is
     *     {@link StatusType }
     *     
     */
    public StatusType getSetArchiveGroupCaptionResult() {
        // Returns null if the reply held no result element. Callers must check before reading the
        // status.
        return setArchiveGroupCaptionResult;
    }

    /**
     * Sets the value of the setArchiveGroupCaptionResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link StatusType }
     *     
     */
    public void setSetArchiveGroupCaptionResult(StatusType value) {
        this.setArchiveGroupCaptionResult = value;
    }

}
