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
    "ids",
    "metaInformation",
    "status"
})
@XmlRootElement(name = "GetRecordApisMetaInformation")
public class GetRecordApisMetaInformation
    implements Serializable
{

    // Required by the schema, yet never checked; the array is shared by reference with whoever set
    // it.
    @XmlElement(required = true)
    protected byte[] ticket;
    // The same id wrapper as in the other record requests; a null value is not rejected here.
    @XmlElement(required = true)
    protected ArrayOfIntegerType ids;
    // This request names the meta-information keys as strings, unlike the other record requests,
    // which take a rule set in this position.
    @XmlElement(required = true)
    protected ArrayOfStringType metaInformation;
    // This is placed last by propOrder; reordering propOrder changes the element order on the
    // wire.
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
     * Gets the value of the metaInformation property.
     * 
     * @return
     *     possible object is
     *     {@link ArrayOfStringType }
     *     
     */
    public ArrayOfStringType getMetaInformation() {
        return metaInformation;
    }

    /**
     * Sets the value of the metaInformation property.
     * 
     * @param value
     *     allowed object is
     *     {@link ArrayOfStringType }
     *     
     */
    public void setMetaInformation(ArrayOfStringType value) {
        this.metaInformation = value;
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
