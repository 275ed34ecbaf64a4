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
    "setFieldCaptionResult"
})
@XmlRootElement(name = "SetFieldCaptionResponse")
public class SetFieldCaptionResponse
    implements Serializable
{

    // The capitalised element name must match the schema exactly.
    @XmlElement(name = "SetFieldCaptionResult", required = true)
    protected StatusType setFieldCaptionResult;

    /**
     * Gets the value of the setFieldCaptionResult property.
     * 
     * @return
     *     possible object is
     *     {@link StatusType }
     *     
     */
    public StatusType getSetFieldCaptionResult() {
        return setFieldCaptionResult;
    }

    /**
     * Sets the value of the setFieldCaptionResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link StatusType }
     *     
     */
    public void setSetFieldCaptionResult(StatusType value) {
        // Null leaves out a required element when marshalled.
        this.setFieldCaptionResult = value;
    }

}
