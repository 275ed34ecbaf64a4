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
    "ids",
    "status"
})
@XmlRootElement(name = "GetUserObjectDescBases")
public class GetUserObjectDescBases implements Serializable {

    // The ticket is stored by reference. With field access, JAXB bypasses these accessors.
    @XmlElement(required = true)
    protected byte[] ticket;
    // Unlike GetUserObjectDesc, which takes a single long id, this request takes a batch of ids
    // wrapped in ArrayOfIntegerType.
    @XmlElement(required = true)
    protected ArrayOfIntegerType ids;
    // The status element is required, and it comes last in propOrder.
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
        // No copy is made, so the caller keeps a shared reference to the array.
        this.ticket = value;
    }

    /**
     * Gets the value of the ids property.
     * 
     * @return
     *     possible object is
     *     {@link ArrayOfIntegerType }
     *     
     */
    public ArrayOfIntegerType getIds() {
        return ids;
    }

    /**
     * Sets the value of the ids property.
     * 
     * @param value
     *     allowed object is
     *     {@link ArrayOfIntegerType }
     *     
     */
    public void setIds(ArrayOfIntegerType value) {
        this.ids = value;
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
