package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"ticket", "status"})
@XmlRootElement(name = "GetGroups")
public class GetGroups implements Serializable {
    // Raw ticket bytes, sent as base64. It is required by the schema but not checked here.
    @XmlElement(required = true)
    protected byte[] ticket;

    // Marshalled after the ticket, following propOrder.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the ticket property.
     *
     * @return byte[]
     * possible object is
     * byte[]
     */
    public byte[] getTicket() {
        // Returns the same array instance that is held by this object.
        return ticket;
    }

    /**
     * Sets the value of the ticket property.
     * allowed object is
     * byte[]
     */
    public void setTicket(byte[] value) {
        // Not copied, so later changes by the caller show up here.
        this.ticket = value;
    }

    /**
     * Gets the value of the status property.
     *
     * @return possible object is
     * {@link StatusType }
     */
    public StatusType getStatus() {
        return status;
    }

    /**
     * Sets the value of the status property.
     * allowed object is
     * {@link StatusType }
     */
    public void setStatus(StatusType value) {
        this.status = value;
    }
}
