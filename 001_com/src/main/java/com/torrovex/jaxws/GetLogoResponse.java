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
 *         &lt;element name="GetLogoResult" type="StreamType" nillable="true"/&gt;
 *         &lt;element name="status" type="StringStatusType"/&gt;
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
    "getLogoResult",
    "status"
})
@XmlRootElement(name = "GetLogoResponse")
public class GetLogoResponse
    implements Serializable
{

    // Nillable and required: a null value is written as xsi:nil instead of being omitted. So the
    // receiver sees an explicit empty result rather than a missing element.
    @XmlElement(name = "GetLogoResult", required = true, nillable = true)
    protected StreamType getLogoResult;
    // Uses StringStatusType, matching the request message GetLogo rather than the StatusType used
    // elsewhere.
    @XmlElement(required = true)
    protected StringStatusType status;

    /**
     * Ruft den Wert der getLogoResult-Eigenschaft ab.
     *
     * @return
     *     possible object is
     *     {@link StreamType }
     *
     */
    public StreamType getGetLogoResult() {
        // Null can mean an xsi:nil result, so check before reading stream data.
        return getLogoResult;
    }

    /**
     * Legt den Wert der getLogoResult-Eigenschaft fest.
     *
     * @param value
     *     allowed object is
     *     {@link StreamType }
     *
     */
    public void setGetLogoResult(StreamType value) {
        // Null is accepted and marshals as a nil element.
        this.getLogoResult = value;
    }

    /**
     * Ruft den Wert der status-Eigenschaft ab.
     *
     * @return
     *     possible object is
     *     {@link StringStatusType }
     *
     */
    public StringStatusType getStatus() {
        return status;
    }

    /**
     * Legt den Wert der status-Eigenschaft fest.
     *
     * @param value
     *     allowed object is
     *     {@link StringStatusType }
     *
     */
    public void setStatus(StringStatusType value) {
        this.status = value;
    }

}
