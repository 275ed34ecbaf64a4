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
 *         &lt;element name="GetLocaleSettingResult" type="LocaleSettingType"/&gt;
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
    "getLocaleSettingResult",
    "status"
})
@XmlRootElement(name = "GetLocaleSettingResponse")
public class GetLocaleSettingResponse
    implements Serializable
{

    // Required but not nillable. A null here is left out of the output instead of being written as
    // xsi:nil, which breaks the required sequence the schema states.
    @XmlElement(name = "GetLocaleSettingResult", required = true)
    protected LocaleSettingType getLocaleSettingResult;
    // Field access means the element name comes from this field's name, and propOrder must keep
    // naming it exactly.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Ruft den Wert der getLocaleSettingResult-Eigenschaft ab.
     *
     * @return
     *     possible object is
     *     {@link LocaleSettingType }
     *
     */
    public LocaleSettingType getGetLocaleSettingResult() {
        // May be null when the message lacked the element, so check before use.
        return getLocaleSettingResult;
    }

    /**
     * Legt den Wert der getLocaleSettingResult-Eigenschaft fest.
     *
     * @param value
     *     allowed object is
     *     {@link LocaleSettingType }
     *
     */
    public void setGetLocaleSettingResult(LocaleSettingType value) {
        // Stores the reference as given. The LocaleSettingType object is shared with the caller.
        this.getLocaleSettingResult = value;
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
