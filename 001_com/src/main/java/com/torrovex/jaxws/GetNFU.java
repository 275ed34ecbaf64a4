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
 *         &lt;element name="loginname" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="userId" type="{http://www.w3.org/2001/XMLSchema}long"/&gt;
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
    "loginname",
    "userId",
    "status"
})
@XmlRootElement(name = "GetNFU")
public class GetNFU
    implements Serializable
{

    // Base64-encoded ticket, first in the element sequence fixed by propOrder.
    @XmlElement(required = true)
    protected byte[] ticket;
    // A required string. A null is left out of the output rather than rejected, and an empty
    // string is written as an empty element.
    @XmlElement(required = true)
    protected String loginname;
    // A primitive long, so it is always written. An absent element reads back as 0, so it cannot
    // be told apart from an id of 0.
    protected long userId;
    // Last in propOrder, after loginname and userId. Reordering the fields does not change the XML
    // order, but renaming a field breaks propOrder.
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
        // Returns the stored array itself.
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
        // Stores the reference given, with no copy.
        this.ticket = value;
    }

    /**
     * Ruft den Wert der loginname-Eigenschaft ab.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getLoginname() {
        // May be null when the element was absent.
        return loginname;
    }

    /**
     * Legt den Wert der loginname-Eigenschaft fest.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setLoginname(String value) {
        this.loginname = value;
    }

    /**
     * Ruft den Wert der userId-Eigenschaft ab.
     *
     */
    public long getUserId() {
        // 0 when unset or absent in the message.
        return userId;
    }

    /**
     * Legt den Wert der userId-Eigenschaft fest.
     *
     */
    public void setUserId(long value) {
        this.userId = value;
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
