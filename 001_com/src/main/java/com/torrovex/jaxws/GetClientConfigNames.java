package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Получить список имен конфигпрации на клиенте
 * 
 * <p>Java class for anonymous complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "ticket",
    "subDir",
    "fileMask",
    "status"
})
@XmlRootElement(name = "GetClientConfigNames")
public class GetClientConfigNames
    implements Serializable
{

    // Like the other strings in this request, the ticket is required in the schema only, and
    // nothing here checks for null.
    @XmlElement(required = true)
    protected byte[] ticket;
    // subDir is passed on as given, with no path checks in this class.
    @XmlElement(required = true)
    protected String subDir;
    // fileMask is passed on as given. Its matching syntax is not defined here.
    @XmlElement(required = true)
    protected String fileMask;
    // Field order on the wire is ticket, subDir, fileMask, status.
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
        // The stored array is returned without a copy.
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
        // The reference is kept without a copy, so later changes to the array alter the request.
        this.ticket = value;
    }

    /**
     * Gets the value of the subDir property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSubDir() {
        return subDir;
    }

    /**
     * Sets the value of the subDir property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSubDir(String value) {
        this.subDir = value;
    }

    /**
     * Gets the value of the fileMask property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFileMask() {
        return fileMask;
    }

    /**
     * Sets the value of the fileMask property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFileMask(String value) {
        this.fileMask = value;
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
