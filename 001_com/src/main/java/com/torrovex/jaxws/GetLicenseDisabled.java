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
@XmlType(name = "", propOrder = {"ticket", "username", "status"})
@XmlRootElement(name = "GetLicenseDisabled")
public class GetLicenseDisabled implements Serializable {
    // The ticket is base64 on the wire and comes first in propOrder.
    @XmlElement(required = true)
    protected byte[] ticket;

    // Required user name. The setter accepts null without complaint.
    @XmlElement(required = true)
    protected String username;

    // Written after the username element.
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
        // Exposes the internal array directly.
        return ticket;
    }

    /**
     * Sets the value of the ticket property.
     * allowed object is
     * byte[]
     */
    public void setTicket(byte[] value) {
        // Keeps the caller's array without copying it.
        this.ticket = value;
    }

    /**
     * Gets the value of the username property.
     *
     * @return String
     * possible object is
     * String
     */
    public String getUsername() {
        // May be null when unmarshalled from XML that lacks the element.
        return username;
    }

    /**
     * Sets the value of the username property.
     * allowed object is
     * String
     */
    public void setUsername(String value) {
        this.username = value;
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
