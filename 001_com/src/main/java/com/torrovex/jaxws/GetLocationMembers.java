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
 *         &lt;element name="locationId" type="{http://www.w3.org/2001/XMLSchema}long"/&gt;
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
    "locationId",
    "status"
})
@XmlRootElement(name = "GetLocationMembers")
public class GetLocationMembers
    implements Serializable
{

    // Base64-encoded in the XML. The array reference is shared through the getter and setter.
    @XmlElement(required = true)
    protected byte[] ticket;
    // A primitive long with no XmlElement: it is always written, and an absent element unmarshals
    // as 0. That makes "missing" and 0 impossible to tell apart.
    protected long locationId;
    // Listed last in propOrder, so it follows locationId in the output. The names in propOrder
    // must match the field names exactly.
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
        // Returns the live array, not a copy.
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
        // Keeps the caller's array. Later edits to it change what gets sent.
        this.ticket = value;
    }

    /**
     * Ruft den Wert der locationId-Eigenschaft ab.
     *
     */
    public long getLocationId() {
        // 0 when the element was absent or never set.
        return locationId;
    }

    /**
     * Legt den Wert der locationId-Eigenschaft fest.
     *
     */
    public void setLocationId(long value) {
        this.locationId = value;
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
