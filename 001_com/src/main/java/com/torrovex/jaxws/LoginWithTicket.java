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
 *         &lt;element name="ticketTimeOut" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *         &lt;element name="secondFactor" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="productKey" type="{http://www.w3.org/2001/XMLSchema}string"/>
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
    "ticketTimeOut",
    "secondFactor",
    "productKey",
    "status"
})
@XmlRootElement(name = "LoginWithTicket")
public class LoginWithTicket
    implements Serializable
{

    // The ticket is bound as base64 binary content; the array is stored as given, so later changes
    // by the caller show through.
    @XmlElement(required = true)
    protected byte[] ticket;
    // A primitive long, so an absent element unmarshals as 0 and cannot be told apart from an
    // explicit zero timeout.
    protected long ticketTimeOut;
    // Required in the schema, but nothing here enforces it; a null value is simply omitted from
    // the output.
    @XmlElement(required = true)
    protected String secondFactor;
    // Sent as a plain string; no format is checked on this side.
    @XmlElement(required = true)
    protected String productKey;
    // Field order on the wire follows propOrder, so reordering these declarations does not change
    // the XML, but editing propOrder does.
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
     * Gets the value of the ticketTimeOut property.
     * 
     */
    public long getTicketTimeOut() {
        return ticketTimeOut;
    }

    /**
     * Sets the value of the ticketTimeOut property.
     * 
     */
    public void setTicketTimeOut(long value) {
        this.ticketTimeOut = value;
    }

    /**
     * Gets the value of the secondFactor property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSecondFactor() {
        return secondFactor;
    }

    /**
     * Sets the value of the secondFactor property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSecondFactor(String value) {
        this.secondFactor = value;
    }

    /**
     * Gets the value of the productKey property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getProductKey() {
        return productKey;
    }

    /**
     * Sets the value of the productKey property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setProductKey(String value) {
        this.productKey = value;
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
