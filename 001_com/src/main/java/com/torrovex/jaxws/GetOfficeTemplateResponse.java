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
 *         &lt;element name="GetOfficeTemplateResult" type="OfficeTemplateType"/&gt;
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
    "getOfficeTemplateResult",
    "status"
})
@XmlRootElement(name = "GetOfficeTemplateResponse")
public class GetOfficeTemplateResponse
    implements Serializable
{

    // A single required OfficeTemplateType, not nillable. A null value is left out of the XML
    // instead of written as nil.
    @XmlElement(name = "GetOfficeTemplateResult", required = true)
    protected OfficeTemplateType getOfficeTemplateResult;
    // Follows the result element, as propOrder fixes the sequence.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Ruft den Wert der getOfficeTemplateResult-Eigenschaft ab.
     *
     * @return
     *     possible object is
     *     {@link OfficeTemplateType }
     *
     */
    public OfficeTemplateType getGetOfficeTemplateResult() {
        // Can be null if the response lacked the element.
        return getOfficeTemplateResult;
    }

    /**
     * Legt den Wert der getOfficeTemplateResult-Eigenschaft fest.
     *
     * @param value
     *     allowed object is
     *     {@link OfficeTemplateType }
     *
     */
    public void setGetOfficeTemplateResult(OfficeTemplateType value) {
        // Stores the reference given. The template object is shared with the caller.
        this.getOfficeTemplateResult = value;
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
