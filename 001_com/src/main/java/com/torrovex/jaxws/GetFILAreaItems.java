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
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "ticket",
    "principalId",
    "status"
})
@XmlRootElement(name = "GetFILAreaItems")
public class GetFILAreaItems
    implements Serializable
{

    // The ticket goes first in the element order and is sent as base64 of the raw bytes. The
    // stored array is shared with the caller.
    @XmlElement(required = true)
    protected byte[] ticket;
    // Required string. An empty string still produces an element, but null leaves it out despite
    // the required flag.
    @XmlElement(required = true)
    protected String principalId;
    // Status is the last element in the request, after the principal id.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the ticket property.
     *
     * @return
     *     possible object is
     *     byte[]
     */
    public byte[] getTicket() {
        // Hands out the internal array itself, so edits to it alter this request.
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
     * Gets the value of the principalId property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getPrincipalId() {
        return principalId;
    }

    /**
     * Sets the value of the principalId property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setPrincipalId(String value) {
        this.principalId = value;
    }

    /**
     * Gets the value of the status property.
     *
     * @return
     *     possible object is
     *     {@link StatusType }
     *
     */
    public StatusType getStatus() {
        return status;
    }

    /**
     * Sets the value of the status property.
     *
     * @param value
     *     allowed object is
     *     {@link StatusType }
     *
     */
    public void setStatus(StatusType value) {
        this.status = value;
    }

}
