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
    "ticket",
    "message"
})
@XmlRootElement(name = "SendCommunicationMessage")
public class SendCommunicationMessage
    implements Serializable
{

    // Ticket is marshalled as base64 and held by reference.
    @XmlElement(required = true)
    protected byte[] ticket;
    // The message is declared as CommunicationBaseApiType, so any subclass known to the JAXB
    // context may be sent in its place.
    @XmlElement(required = true)
    protected CommunicationBaseApiType message;

    /**
     * Gets the value of the ticket property.
     * 
     * @return
     *     possible object is
     *     byte[]
     */
    public byte[] getTicket() {
        return ticket;
    }

    /**
     * Sets the value of the ticket property.
     * 
     * @param value
     *     allowed object is
     *     byte[]
     */
    public void setTicket(byte[] value) {
        this.ticket = value;
    }

    /**
     * Gets the value of the message property.
     * 
     * @return
     *     possible object is
     *     {@link CommunicationBaseApiType }
     *     
     */
    public CommunicationBaseApiType getMessage() {
        return message;
    }

    /**
     * Sets the value of the message property.
     * 
     * @param value
     *     allowed object is
     *     {@link CommunicationBaseApiType }
     *     
     */
    public void setMessage(CommunicationBaseApiType value) {
        this.message = value;
    }

}
