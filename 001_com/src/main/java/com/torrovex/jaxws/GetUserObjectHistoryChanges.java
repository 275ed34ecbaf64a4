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
@XmlType(name = "", propOrder = {
    "ticket",
    "id",
    "version",
    "onlySingleVersion",
    "status"
})
@XmlRootElement(name = "GetUserObjectHistoryChanges")
public class GetUserObjectHistoryChanges implements Serializable {

    // The ticket is stored by reference, and JAXB accesses the fields directly.
    @XmlElement(required = true)
    protected byte[] ticket;
    // Both id and version are primitives that default to 0, so an unset value cannot be
    // distinguished from 0.
    protected long id;
    protected long version;
    // A primitive boolean defaults to false when the element is missing, so a missing flag reads
    // as false.
    protected boolean onlySingleVersion;
    // The status is required and comes after onlySingleVersion in propOrder.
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
        // The caller's array is shared.
        this.ticket = value;
    }

    /**
     * Gets the value of the id property.
     * 
     */
    public long getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     * 
     */
    public void setId(long value) {
        this.id = value;
    }

    /**
     * Gets the value of the version property.
     * 
     */
    public long getVersion() {
        return version;
    }

    /**
     * Sets the value of the version property.
     * 
     */
    public void setVersion(long value) {
        this.version = value;
    }

    /**
     * Gets the value of the onlySingleVersion property.
     * 
     */
    public boolean isOnlySingleVersion() {
        // JAXB uses the "is" prefix for this getter because the field is a primitive boolean.
        return onlySingleVersion;
    }

    /**
     * Sets the value of the onlySingleVersion property.
     * 
     */
    public void setOnlySingleVersion(boolean value) {
        this.onlySingleVersion = value;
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
