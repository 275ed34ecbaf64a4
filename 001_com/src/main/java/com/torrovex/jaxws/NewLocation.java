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
    "name",
    "parentLocationId",
    "saveToDB",
    "status"
})
@XmlRootElement(name = "NewLocation")
public class NewLocation
    implements Serializable
{

    // Byte array held by reference; modifying the array after setting it changes what is later
    // marshalled.
    @XmlElement(required = true)
    protected byte[] ticket;
    // Element order on the wire follows propOrder, not field order, so reordering fields here has
    // no effect on the XML.
    @XmlElement(required = true)
    protected String name;
    // A primitive long, so an absent element reads as 0 and 0 is always sent; no null is available
    // to mean "no parent".
    protected long parentLocationId;
    // Primitive flag; absent on the wire means false.
    protected boolean saveToDB;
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
        this.ticket = value;
    }

    /**
     * Gets the value of the name property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the parentLocationId property.
     * 
     */
    public long getParentLocationId() {
        return parentLocationId;
    }

    /**
     * Sets the value of the parentLocationId property.
     * 
     */
    public void setParentLocationId(long value) {
        this.parentLocationId = value;
    }

    /**
     * Gets the value of the saveToDB property.
     * 
     */
    public boolean isSaveToDB() {
        return saveToDB;
    }

    /**
     * Sets the value of the saveToDB property.
     * 
     */
    public void setSaveToDB(boolean value) {
        this.saveToDB = value;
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
