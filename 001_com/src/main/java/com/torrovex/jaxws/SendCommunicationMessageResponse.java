package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "sendCommunicationMessageResult"
})
@XmlRootElement(name = "SendCommunicationMessageResponse")
public class SendCommunicationMessageResponse
    implements Serializable
{

    // The result uses StringStatusType instead of the StatusType used by most responses here, so
    // callers must read it with that type.
    @XmlElement(name = "SendCommunicationMessageResult", required = true)
    protected StringStatusType sendCommunicationMessageResult;

    /**
     * Gets the value of the sendCommunicationMessageResult property.
     * 
     * @return
     *     possible object is
     *     {@link StringStatusType }
     *     
     */
    public StringStatusType getSendCommunicationMessageResult() {
        // Returns the stored reference, or null when the element was absent.
        return sendCommunicationMessageResult;
    }

    /**
     * Sets the value of the sendCommunicationMessageResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link StringStatusType }
     *     
     */
    public void setSendCommunicationMessageResult(StringStatusType value) {
        this.sendCommunicationMessageResult = value;
    }

}
