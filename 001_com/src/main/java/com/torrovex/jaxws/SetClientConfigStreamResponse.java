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
    "setClientConfigStreamResult"
})
@XmlRootElement(name = "SetClientConfigStreamResponse")
public class SetClientConfigStreamResponse
    implements Serializable
{

    // Returns StatusType, unlike the class requests, which return StringStatusType.
    @XmlElement(name = "SetClientConfigStreamResult", required = true)
    protected StatusType setClientConfigStreamResult;

    /**
     * Gets the value of the setClientConfigStreamResult property.
     * 
     * @return
     *     possible object is
     *     {@link StatusType }
     *     
     */
    public StatusType getSetClientConfigStreamResult() {
        return setClientConfigStreamResult;
    }

    /**
     * Sets the value of the setClientConfigStreamResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link StatusType }
     *     
     */
    public void setSetClientConfigStreamResult(StatusType value) {
        // Null here omits the required element when marshalled.
        this.setClientConfigStreamResult = value;
    }

}
