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
 *         &lt;element name="GetNFUResult" type="UserDefType"/&gt;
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
    "getNFUResult",
    "status"
})
@XmlRootElement(name = "GetNFUResponse")
public class GetNFUResponse
    implements Serializable
{

    // A single required UserDefType, not nillable. A null value drops the element from the output.
    @XmlElement(name = "GetNFUResult", required = true)
    protected UserDefType getNFUResult;
    // Element name taken from the field name. Keep it in step with propOrder.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Ruft den Wert der getNFUResult-Eigenschaft ab.
     *
     * @return
     *     possible object is
     *     {@link UserDefType }
     *
     */
    public UserDefType getGetNFUResult() {
        // May be null, so check before dereferencing.
        return getNFUResult;
    }

    /**
     * Legt den Wert der getNFUResult-Eigenschaft fest.
     *
     * @param value
     *     allowed object is
     *     {@link UserDefType }
     *
     */
    public void setGetNFUResult(UserDefType value) {
        // Stores the reference as given. The UserDefType object stays shared with the caller.
        this.getNFUResult = value;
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
