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
    "partNo",
    "includeClasses",
    "includeArchives",
    "status"
})
@XmlRootElement(name = "GetCatalogPart")
public class GetCatalogPart implements Serializable {

    // The ticket is base64 in the XML, and the array is passed through without a copy.
    @XmlElement(required = true)
    protected byte[] ticket;
    // As a primitive long, partNo is always written to the XML. An unset value is sent as 0 rather
    // than being left out.
    protected long partNo;
    // The two include flags are primitives, so each one is always sent and each defaults to false.
    protected boolean includeClasses;
    protected boolean includeArchives;
    // The sequence is ticket, partNo, includeClasses, includeArchives, status. Reordering these
    // fields without changing propOrder does not change the XML.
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
     * Gets the value of the partNo property.
     * 
     */
    public long getPartNo() {
        return partNo;
    }

    /**
     * Sets the value of the partNo property.
     * 
     */
    public void setPartNo(long value) {
        this.partNo = value;
    }

    /**
     * Gets the value of the includeClasses property.
     * 
     */
    public boolean isIncludeClasses() {
        return includeClasses;
    }

    /**
     * Sets the value of the includeClasses property.
     * 
     */
    public void setIncludeClasses(boolean value) {
        this.includeClasses = value;
    }

    /**
     * Gets the value of the includeArchives property.
     * 
     */
    public boolean isIncludeArchives() {
        return includeArchives;
    }

    /**
     * Sets the value of the includeArchives property.
     * 
     */
    public void setIncludeArchives(boolean value) {
        this.includeArchives = value;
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
