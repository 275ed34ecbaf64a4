package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *                 <remarks>
 *                     <h2><b>Used for renaming a User or to set E-Mail, encoded password and deactivated state.</b></h2>
 *                 </remarks>
 *             
 * 
 * <p>Java-Klasse f√ºr anonymous complex type.
 * 
 * <p>Das folgende Schemafragment gibt den erwarteten Content an, der in dieser Klasse enthalten ist.
 * 
 * <pre>
 * &lt;complexType&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="ticket" type="{http://www.w3.org/2001/XMLSchema}base64Binary"/&gt;
 *         &lt;element name="userDef" type="UserDefType"/&gt;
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
    "userDef"
})
@XmlRootElement(name = "SetUser")
public class SetUser
    implements Serializable
{

    // Sent before userDef, as propOrder lists it. The array is stored by reference, not copied.
    @XmlElement(required = true)
    protected byte[] ticket;
    // A nested complex type, required in the schema. A null is simply left out when validation is
    // off, and the request then no longer matches the schema.
    @XmlElement(required = true)
    protected UserDefType userDef;

    /**
     * Ruft den Wert der ticket-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     byte[]
     */
    public byte[] getTicket() {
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
        this.ticket = value;
    }

    /**
     * Ruft den Wert der userDef-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link UserDefType }
     *     
     */
    public UserDefType getUserDef() {
        return userDef;
    }

    /**
     * Legt den Wert der userDef-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link UserDefType }
     *     
     */
    public void setUserDef(UserDefType value) {
        // Stores the reference, so any later change to the passed object shows up in this request.
        this.userDef = value;
    }

}
