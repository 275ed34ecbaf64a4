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
 *         &lt;element name="recordId" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *         &lt;element name="newParentId" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *         &lt;element name="newArchiveNode" type="{http://www.w3.org/2001/XMLSchema}string"/>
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
    "recordId",
    "newParentId",
    "newArchiveNode"
})
@XmlRootElement(name = "MoveRecord")
public class MoveRecord
    implements Serializable
{

    @XmlElement(required = true)
    protected byte[] ticket;
    // Primitive ids default to 0 when the element is missing from the request.
    protected long recordId;
    protected long newParentId;
    // Required string; no validation of the node name happens in this class.
    @XmlElement(required = true)
    protected String newArchiveNode;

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
     * Gets the value of the newParentId property.
     * 
     */
    public long getNewParentId() {
        return newParentId;
    }

    /**
     * Sets the value of the newParentId property.
     * 
     */
    public void setNewParentId(long value) {
        this.newParentId = value;
    }

    /**
     * Gets the value of the newArchiveNode property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getNewArchiveNode() {
        return newArchiveNode;
    }

    /**
     * Sets the value of the newArchiveNode property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setNewArchiveNode(String value) {
        this.newArchiveNode = value;
    }

}
