package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/*
 * <p>Java class for anonymous complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"ticket", "onlyActiveLanguages", "status"})
@XmlRootElement(name = "GetLanguages")
public class GetLanguages implements Serializable {

    // Ticket bytes, base64-encoded in the XML.
    @XmlElement(required = true)
    protected byte[] ticket;

    // A primitive boolean, so it is always marshalled. When unset it is sent as false.
    protected boolean onlyActiveLanguages;

    // Marshalled last, after onlyActiveLanguages.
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
        // Returns the internal array.
        return ticket;
    }

    /**
     * Sets the value of the ticket property.
     * allowed object is
     * byte[]
     */
    public void setTicket(byte[] value) {
        // Stores the caller's array by reference.
        this.ticket = value;
    }

    /**
     * Gets the value of the onlyActiveLanguages property.
     */
    public boolean isOnlyActiveLanguages() {
        // The getter uses the "is" prefix because the field is a primitive boolean.
        return onlyActiveLanguages;
    }

    /**
     * Sets the value of the onlyActiveLanguages property.
     */
    public void setOnlyActiveLanguages(boolean value) {
        this.onlyActiveLanguages = value;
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
