package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Like OpenStream, but with two extra flags. Their position in propOrder must match the schema
 * sequence, between attributeName and status.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "ticket",
    "id",
    "attributeName",
    "isWebLink",
    "isAddAttachment",
    "status"
})
@XmlRootElement(name = "OpenStreamWithGeneratedFileName")
public class OpenStreamWithGeneratedFileName
    implements Serializable
{

    @XmlElement(required = true)
    protected byte[] ticket;
    protected long id;
    @XmlElement(required = true)
    protected String attributeName;
    // Both flags are primitive booleans, so they are always written and default to false when
    // unset. The boolean getters are named isIsWebLink and isIsAddAttachment because the prefix
    // "is" is added to field names that already start with "is".
    protected boolean isWebLink;
    protected boolean isAddAttachment;
    // Status stays last in the sequence, as in every request wrapper here.
    @XmlElement(required = true)
    protected StringStatusType status;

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
     * Gets the value of the attributeName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAttributeName() {
        return attributeName;
    }

    /**
     * Sets the value of the attributeName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAttributeName(String value) {
        this.attributeName = value;
    }

    /**
     * Gets the value of the isWebLink property.
     * 
     */
    public boolean isIsWebLink() {
        return isWebLink;
    }

    /**
     * Sets the value of the isWebLink property.
     * 
     */
    public void setIsWebLink(boolean value) {
        this.isWebLink = value;
    }

    /**
     * Gets the value of the isAddAttachment property.
     * 
     */
    public boolean isIsAddAttachment() {
        return isAddAttachment;
    }

    /**
     * Sets the value of the isAddAttachment property.
     * 
     */
    public void setIsAddAttachment(boolean value) {
        this.isAddAttachment = value;
    }

    /**
     * Gets the value of the status property.
     * 
     * @return
     *     possible object is
     *     {@link StringStatusType }
     *     
     */
    public StringStatusType getStatus() {
        return status;
    }

    /**
     * Sets the value of the status property.
     * 
     * @param value
     *     allowed object is
     *     {@link StringStatusType }
     *     
     */
    public void setStatus(StringStatusType value) {
        this.status = value;
    }

}
