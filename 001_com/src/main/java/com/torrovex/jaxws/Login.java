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
 *         &lt;element name="username" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="password" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="ticketTimeOut" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *         &lt;element name="secondFactor" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="productKey" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="status" type="{http://filero.com}StatusType"/>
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
    "username",
    "password",
    "ticketTimeOut",
    "secondFactor",
    "productKey",
    "status"
})
@XmlRootElement(name = "Login")
public class Login
    implements Serializable
{

    @XmlElement(required = true)
    protected String username;
    // Kept and serialized as plain text; toString and Java serialization do not mask it.
    @XmlElement(required = true)
    protected String password;
    // Primitive long, so it is always sent and is 0 when never set; this class defines no unit or
    // range for it.
    protected long ticketTimeOut;
    // Required by the schema even when no second factor applies; a null value omits an element the
    // server expects.
    @XmlElement(required = true)
    protected String secondFactor;
    // Required here, unlike ImpersonateToUser, where productKey is optional.
    @XmlElement(required = true)
    protected String productKey;
    // Required status, sent last in the sequence.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the username property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUsername() {
        return username;
    }

    /**
     * Sets the value of the username property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUsername(String value) {
        this.username = value;
    }

    /**
     * Gets the value of the password property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPassword() {
        return password;
    }

    /**
     * Sets the value of the password property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPassword(String value) {
        this.password = value;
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
