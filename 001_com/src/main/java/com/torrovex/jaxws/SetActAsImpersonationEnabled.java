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
    "username",
    "actAsImpersonationEnabled"
})
@XmlRootElement(name = "SetActAsImpersonationEnabled")
public class SetActAsImpersonationEnabled
    implements Serializable
{

    // Ticket is sent as base64 and stored by reference.
    @XmlElement(required = true)
    protected byte[] ticket;
    @XmlElement(required = true)
    protected String username;
    // A primitive boolean is always sent; leaving it unset sends false.
    protected boolean actAsImpersonationEnabled;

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
     * Gets the value of the username property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUsername() {
        return username;
    }

    /**
     * Sets the value of the username property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUsername(String value) {
        this.username = value;
    }

    /**
     * Gets the value of the actAsImpersonationEnabled property.
     * 
     */
    public boolean isActAsImpersonationEnabled() {
        // The is prefix is the boolean getter convention; the element name remains
        // actAsImpersonationEnabled.
        return actAsImpersonationEnabled;
    }

    /**
     * Sets the value of the actAsImpersonationEnabled property.
     * 
     */
    public void setActAsImpersonationEnabled(boolean value) {
        this.actAsImpersonationEnabled = value;
    }

}
