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
    "className",
    "archiveNode",
    "saveToDB",
    "parentId",
    "status"
})
@XmlRootElement(name = "NewRecordApi")
public class NewRecordApi
    implements Serializable
{

    // Ticket bytes are shared by reference between caller and this object.
    @XmlElement(required = true)
    protected byte[] ticket;
    // propOrder places saveToDB before parentId on the wire, unlike the order a reader might
    // expect from the getters.
    @XmlElement(required = true)
    protected String className;
    // Null strings are dropped on marshal despite required, unless schema validation is enabled.
    @XmlElement(required = true)
    protected String archiveNode;
    // Primitive flag; an absent element unmarshals as false.
    protected boolean saveToDB;
    // Primitive long: absent means 0, and 0 is always sent, so 0 cannot be distinguished from "not
    // given".
    protected long parentId;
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
     * Gets the value of the className property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getClassName() {
        return className;
    }

    /**
     * Sets the value of the className property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setClassName(String value) {
        this.className = value;
    }

    /**
     * Gets the value of the archiveNode property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getArchiveNode() {
        return archiveNode;
    }

    /**
     * Sets the value of the archiveNode property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setArchiveNode(String value) {
        this.archiveNode = value;
    }

    /**
     * Gets the value of the saveToDB property.
     * 
     */
    public boolean isSaveToDB() {
        return saveToDB;
    }

    /**
     * Sets the value of the saveToDB property.
     * 
     */
    public void setSaveToDB(boolean value) {
        this.saveToDB = value;
    }

    /**
     * Gets the value of the parentId property.
     * 
     */
    public long getParentId() {
        return parentId;
    }

    /**
     * Sets the value of the parentId property.
     * 
     */
    public void setParentId(long value) {
        this.parentId = value;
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
