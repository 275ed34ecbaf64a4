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
@XmlType(name = "", propOrder = {"ticket", "className", "status"})
@XmlRootElement(name = "GetHandlerClassDefinition")
public class GetHandlerClassDefinition implements Serializable {
    // Ticket bytes, base64-encoded on the wire.
    @XmlElement(required = true)
    protected byte[] ticket;

    // The class name is sent exactly as given, and the setter does not validate it.
    @XmlElement(required = true)
    protected String className;

    // Uses StringStatusType rather than StatusType, unlike most requests here. Clients must set
    // the matching type.
    @XmlElement(required = true)
    protected StringStatusType status;

    /**
     * Gets the value of the ticket property.
     *
     * @return byte[]
     * possible object is
     * byte[]
     */
    public byte[] getTicket() {
        // Exposes the internal array.
        return ticket;
    }

    /**
     * Sets the value of the ticket property.
     * allowed object is
     * byte[]
     */
    public void setTicket(byte[] value) {
        // Keeps the caller's array by reference.
        this.ticket = value;
    }

    /**
     * Gets the value of the className property.
     *
     * @return String
     * possible object is
     * String
     */
    public String getClassName() {
        return className;
    }

    /**
     * Sets the value of the className property.
     * allowed object is
     * String
     */
    public void setClassName(String value) {
        this.className = value;
    }

    /**
     * Gets the value of the status property.
     *
     * @return possible object is
     * {@link StringStatusType }
     */
    public StringStatusType getStatus() {
        return status;
    }

    /**
     * Sets the value of the status property.
     * allowed object is
     * {@link StringStatusType }
     */
    public void setStatus(StringStatusType value) {
        this.status = value;
    }
}
