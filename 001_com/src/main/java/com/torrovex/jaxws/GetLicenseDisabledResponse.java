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
 *         &lt;element name="GetLicenseDisabledResult" type="{http://www.w3.org/2001/XMLSchema}boolean" nillable="true"/&gt;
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
    "getLicenseDisabledResult",
    "status"
})
@XmlRootElement(name = "GetLicenseDisabledResponse")
public class GetLicenseDisabledResponse
    implements Serializable
{

    // Nillable with a Boolean wrapper, so three states reach the wire: true, false, and null,
    // which is written as an element marked xsi:nil rather than being left out. With field access,
    // JAXB reads this field directly. The name attribute keeps the capitalised element name even
    // if the field is renamed.
    @XmlElement(name = "GetLicenseDisabledResult", required = true, type = Boolean.class, nillable = true)
    protected Boolean getLicenseDisabledResult;
    // No name attribute, so the element name comes from the field name. Renaming this field
    // changes the XML, and the matching entry in propOrder must change with it.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Ruft den Wert der getLicenseDisabledResult-Eigenschaft ab.
     *
     * @return
     *     possible object is
     *     {@link Boolean }
     *
     */
    public Boolean isGetLicenseDisabledResult() {
        // May return null for a nil element, so callers must not unbox it straight into a boolean.
        return getLicenseDisabledResult;
    }

    /**
     * Legt den Wert der getLicenseDisabledResult-Eigenschaft fest.
     *
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *
     */
    public void setGetLicenseDisabledResult(Boolean value) {
        this.getLicenseDisabledResult = value;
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
