package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java-Klasse für anonymous complex type.
 *
 * <p>Das folgende Schemafragment gibt den erwarteten Content an, der in dieser Klasse enthalten ist.
 *
 * <pre>
 * &lt;complexType&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="ticket" type="{http://www.w3.org/2001/XMLSchema}base64Binary"/&gt;
 *         &lt;element name="archiveNode" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="status" type="StatusType"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "ticket",
    "archiveNode",
    "status"
})
@XmlRootElement(name = "GetOfficeTemplates")
public class GetOfficeTemplates
    implements Serializable
{

    // Base64-encoded ticket. The array is shared through its accessors.
    @XmlElement(required = true)
    protected byte[] ticket;
    // A required string placed between ticket and status. A null is left out of the output, and an
    // empty string is written as an empty element. Either way it is passed through here unchecked.
    @XmlElement(required = true)
    protected String archiveNode;
    // Last in propOrder, after archiveNode.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Ruft den Wert der ticket-Eigenschaft ab.
     *
     * @return
     *     possible object is
     *     byte[]
     */
    public byte[] getTicket() {
        // Returns the stored array, not a copy.
        return ticket;
    }

    /**
     * Legt den Wert der ticket-Eigenschaft fest.
     *
     * @param value
     *     allowed object is
     *     byte[]
     */
    public void setTicket(byte[] value) {
        // Keeps the caller's array reference.
        this.ticket = value;
    }

    /**
     * Ruft den Wert der archiveNode-Eigenschaft ab.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getArchiveNode() {
        // May be null when the element was missing.
        return archiveNode;
    }

    /**
     * Legt den Wert der archiveNode-Eigenschaft fest.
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
     * Ruft den Wert der status-Eigenschaft ab.
     *
     * @return
     *     possible object is
     *     {@link StatusType }
     *
     */
    public StatusType getStatus() {
        // Null if absent on input.
        return status;
    }

    /**
     * Legt den Wert der status-Eigenschaft fest.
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
