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
    "filareaItemId",
    "status"
})
@XmlRootElement(name = "OpenFILAreaDocument")
public class OpenFILAreaDocument
    implements Serializable
{

    // Ticket bytes are passed by reference.
    @XmlElement(required = true)
    protected byte[] ticket;
    // Primitive long; absent means 0 and 0 is always sent.
    protected long filareaItemId;
    // Null on unmarshal if the element is missing.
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
     * Gets the value of the filareaItemId property.
     * 
     */
    public long getFilareaItemId() {
        return filareaItemId;
    }

    /**
     * Sets the value of the filareaItemId property.
     * 
     */
    public void setFilareaItemId(long value) {
        this.filareaItemId = value;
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
