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
    "id",
    "attributeName",
    "isAttachment",
    "httpReferer",
    "status"
})
@XmlRootElement(name = "GetStreamLinkServerFile")
public class GetStreamLinkServerFile
    implements Serializable
{

    // Required by the schema, yet never checked; the array is shared by reference.
    @XmlElement(required = true)
    protected byte[] ticket;
    // A primitive long that defaults to 0 and is always marshalled.
    protected long id;
    // Required, but a null value is not rejected here; it is paired with the id to pick the
    // attribute.
    @XmlElement(required = true)
    protected String attributeName;
    // A primitive boolean, so it defaults to false and is always sent; the getter is named
    // isIsAttachment after the field.
    protected boolean isAttachment;
    // Required by the schema and sent as-is, with no checking or changes in this class.
    @XmlElement(required = true)
    protected String httpReferer;
    // This is last of the six elements in propOrder.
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
     * Gets the value of the isAttachment property.
     * 
     */
    public boolean isIsAttachment() {
        return isAttachment;
    }

    /**
     * Sets the value of the isAttachment property.
     * 
     */
    public void setIsAttachment(boolean value) {
        this.isAttachment = value;
    }

    /**
     * Gets the value of the httpReferer property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getHttpReferer() {
        return httpReferer;
    }

    /**
     * Sets the value of the httpReferer property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setHttpReferer(String value) {
        this.httpReferer = value;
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
