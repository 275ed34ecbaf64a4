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
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="ticket" type="BinaryDataArray"/>
 *         &lt;element name="archiveNodeName" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="type" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="parentArchiveNode" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="saveToDB" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="status" type="StatusType"/>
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
    "archiveNodeName",
    "type",
    "parentArchiveNode",
    "saveToDB",
    "status"
})
@XmlRootElement(name = "NewArchiveNode")
public class NewArchiveNode
    implements Serializable
{

    // Required binary ticket, kept by reference.
    @XmlElement(required = true)
    protected byte[] ticket;
    @XmlElement(required = true)
    protected String archiveNodeName;
    // Field named type maps to the element type; the schema gives no fixed set of values.
    @XmlElement(required = true)
    protected String type;
    @XmlElement(required = true)
    protected String parentArchiveNode;
    // Primitive boolean, so absent reads as false.
    protected boolean saveToDB;
    // Required in the schema but a null status is left out when marshalling.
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
     * Gets the value of the archiveNodeName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getArchiveNodeName() {
        return archiveNodeName;
    }

    /**
     * Sets the value of the archiveNodeName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setArchiveNodeName(String value) {
        this.archiveNodeName = value;
    }

    /**
     * Gets the value of the type property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getType() {
        return type;
    }

    /**
     * Sets the value of the type property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setType(String value) {
        this.type = value;
    }

    /**
     * Gets the value of the parentArchiveNode property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getParentArchiveNode() {
        return parentArchiveNode;
    }

    /**
     * Sets the value of the parentArchiveNode property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setParentArchiveNode(String value) {
        this.parentArchiveNode = value;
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
