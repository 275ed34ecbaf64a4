package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request that switches circulation on or off for a class, with the external ID field and the
 * referenced class.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "ticket",
    "className",
    "active",
    "extIdFieldName",
    "refClassName"
})
@XmlRootElement(name = "SetClassCirculation")
public class SetClassCirculation
    implements Serializable
{

    // The ticket authorises the change and is base64 on the wire.
    @XmlElement(required = true)
    protected byte[] ticket;
    @XmlElement(required = true)
    protected String className;
    // A primitive boolean, so an unset value sends false. That deactivates circulation rather than
    // leaving it unchanged.
    protected boolean active;
    // Both names are required even when deactivating, so a value must still be supplied.
    @XmlElement(required = true)
    protected String extIdFieldName;
    @XmlElement(required = true)
    protected String refClassName;

    /**
     * Gets the value of the ticket property.
     * 
     * @return
     *     possible object is
     *     byte[]
     */
    public byte[] getTicket() {
        // The array is shared with the caller.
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
     * Gets the value of the className property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getClassName() {
        return className;
    }

    /**
     * Sets the value of the className property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setClassName(String value) {
        this.className = value;
    }

    /**
     * Gets the value of the active property.
     * 
     */
    public boolean isActive() {
        return active;
    }

    /**
     * Sets the value of the active property.
     * 
     */
    public void setActive(boolean value) {
        this.active = value;
    }

    /**
     * Gets the value of the extIdFieldName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getExtIdFieldName() {
        return extIdFieldName;
    }

    /**
     * Sets the value of the extIdFieldName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setExtIdFieldName(String value) {
        this.extIdFieldName = value;
    }

    /**
     * Gets the value of the refClassName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRefClassName() {
        return refClassName;
    }

    /**
     * Sets the value of the refClassName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRefClassName(String value) {
        this.refClassName = value;
    }

}
