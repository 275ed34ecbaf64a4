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
 *         &lt;element name="id" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *         &lt;element name="newOwner" type="{http://www.w3.org/2001/XMLSchema}string"/>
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
    "id",
    "newOwner"
})
@XmlRootElement(name = "ChangeRecordOwner")
public class ChangeRecordOwner
    implements Serializable
{

    // This request is sent as a ticket, the record id, then newOwner, in that order as fixed by
    // propOrder.
    @XmlElement(required = true)
    protected byte[] ticket;
    // The id has no XmlElement(required) annotation because it is a primitive long, which can
    // never be null. A missing id element therefore reads as 0.
    protected long id;
    // newOwner is required by the schema, but the setter still allows null.
    @XmlElement(required = true)
    protected String newOwner;

    /**
     * Gets the value of the ticket property.
     * 
     * @return
     *     possible object is
     *     byte[]
     */
    public byte[] getTicket() {
        // This returns the stored ticket array itself.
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
        // The ticket array is kept by reference.
        this.ticket = value;
    }

    /**
     * Gets the value of the id property.
     * 
     */
    public long getId() {
        // A result of 0 may mean the id element was absent.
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
     * Gets the value of the newOwner property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getNewOwner() {
        return newOwner;
    }

    /**
     * Sets the value of the newOwner property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setNewOwner(String value) {
        // The owner string is passed through as given, without any check.
        this.newOwner = value;
    }

}
