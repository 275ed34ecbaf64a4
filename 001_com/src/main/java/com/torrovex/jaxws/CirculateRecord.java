package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="ticket" type="{http://www.w3.org/2001/XMLSchema}base64Binary"/>
 *         &lt;element name="action" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="username" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="recordId" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *         &lt;element name="description" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="noticeId" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "ticket",
    "action",
    "username",
    "recordId",
    "description",
    "noticeId"
})
@XmlRootElement(name = "CirculateRecord")
public class CirculateRecord
    implements Serializable
{

    // The six elements are written in propOrder sequence: ticket, action, username, recordId,
    // description, noticeId. Changing the order of that list changes the XML sequence, which the
    // schema fixes.
    @XmlElement(required = true)
    protected byte[] ticket;
    // The action is a free string and is not checked here against any set of values.
    @XmlElement(required = true)
    protected String action;
    // The schema requires username, but the field can still be null until it is set.
    @XmlElement(required = true)
    protected String username;
    // recordId and noticeId are primitive longs. When their elements are missing they read as 0
    // rather than null, so a 0 cannot be told apart from an explicit zero.
    protected long recordId;
    // The schema requires a description, so an empty string rather than null is what gives an
    // element that is present but blank.
    @XmlElement(required = true)
    protected String description;
    // noticeId is required in the schema, yet defaults to 0 when it is not set.
    protected long noticeId;

    /**
     * Gets the value of the ticket property.
     * 
     * @return
     *     possible object is
     *     byte[]
     */
    public byte[] getTicket() {
        // This returns the stored ticket array, not a copy.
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
        // The ticket is stored by reference.
        this.ticket = value;
    }

    /**
     * Gets the value of the action property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAction() {
        return action;
    }

    /**
     * Sets the value of the action property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAction(String value) {
        // The value is not trimmed or validated.
        this.action = value;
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
     * Gets the value of the recordId property.
     * 
     */
    public long getRecordId() {
        return recordId;
    }

    /**
     * Sets the value of the recordId property.
     * 
     */
    public void setRecordId(long value) {
        this.recordId = value;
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
        // Null here would produce a message that breaks the schema requirement, since the element
        // is required.
        this.description = value;
    }

    /**
     * Gets the value of the noticeId property.
     * 
     */
    public long getNoticeId() {
        return noticeId;
    }

    /**
     * Sets the value of the noticeId property.
     * 
     */
    public void setNoticeId(long value) {
        // This accepts any long, including negative values.
        this.noticeId = value;
    }

}
