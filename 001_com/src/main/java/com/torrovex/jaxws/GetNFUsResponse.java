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
 *         &lt;element name="GetNFUsResult" type="ArrayOfUserDefType"/&gt;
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
    "getNFUsResult",
    "status"
})
@XmlRootElement(name = "GetNFUsResponse")
public class GetNFUsResponse
    implements Serializable
{

    // The result is one wrapper element of type ArrayOfUserDefType, not a repeated list as in
    // GetNFUNamesResponse. Callers therefore go through the wrapper to reach the entries.
    @XmlElement(name = "GetNFUsResult", required = true)
    protected ArrayOfUserDefType getNFUsResult;
    // Comes after the wrapper element, as propOrder requires.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Ruft den Wert der getNFUsResult-Eigenschaft ab.
     *
     * @return
     *     possible object is
     *     {@link ArrayOfUserDefType }
     *
     */
    public ArrayOfUserDefType getGetNFUsResult() {
        // May be null when the element was missing, so there is no wrapper to read entries from.
        return getNFUsResult;
    }

    /**
     * Legt den Wert der getNFUsResult-Eigenschaft fest.
     *
     * @param value
     *     allowed object is
     *     {@link ArrayOfUserDefType }
     *
     */
    public void setGetNFUsResult(ArrayOfUserDefType value) {
        // Stores the wrapper reference with no copy.
        this.getNFUsResult = value;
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
