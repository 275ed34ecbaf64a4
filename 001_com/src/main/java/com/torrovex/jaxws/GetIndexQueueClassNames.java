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
@XmlType(name = "", propOrder = {"ticket", "queueName", "status"})
@XmlRootElement(name = "GetIndexQueueClassNames")
public class GetIndexQueueClassNames implements Serializable {
    // The ticket is sent as base64 bytes and comes first in propOrder.
    @XmlElement(required = true)
    protected byte[] ticket;

    // Required queue name. Null and empty values are not checked here.
    @XmlElement(required = true)
    protected String queueName;

    // Written after queueName.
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
        // Returns the internal array, not a copy.
        return ticket;
    }

    /**
     * Sets the value of the ticket property.
     * allowed object is
     * byte[]
     */
    public void setTicket(byte[] value) {
        // Stores the caller's array without copying it.
        this.ticket = value;
    }

    /**
     * Gets the value of the queueName property.
     *
     * @return String
     * possible object is
     * String
     */
    public String getQueueName() {
        return queueName;
    }

    /**
     * Sets the value of the queueName property.
     * allowed object is
     * String
     */
    public void setQueueName(String value) {
        this.queueName = value;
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
