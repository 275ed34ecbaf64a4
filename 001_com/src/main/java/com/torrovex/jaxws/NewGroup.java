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
    "groupName",
    "description",
    "saveToDB",
    "status"
})
@XmlRootElement(name = "NewGroup")
public class NewGroup
    implements Serializable
{

    // The ticket is carried as a byte array, which JAXB maps to base64Binary; the getter and
    // setter hand over the array reference itself, so callers share it.
    @XmlElement(required = true)
    protected byte[] ticket;
    // Required elements are written even when empty; a null string is simply omitted on marshal
    // unless schema validation is switched on.
    @XmlElement(required = true)
    protected String groupName;
    @XmlElement(required = true)
    protected String description;
    // A primitive boolean is always written, and defaults to false when the element is absent on
    // unmarshal, so "not sent" and "false" cannot be told apart.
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
     * Gets the value of the groupName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getGroupName() {
        return groupName;
    }

    /**
     * Sets the value of the groupName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setGroupName(String value) {
        this.groupName = value;
    }

    /**
     * Gets the value of the description property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the value of the description property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDescription(String value) {
        this.description = value;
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
