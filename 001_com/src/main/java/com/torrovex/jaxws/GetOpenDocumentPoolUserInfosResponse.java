package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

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
 *         &lt;element name="GetOpenDocumentPoolUserInfosResult" type="KeyValuePairWMetaType" maxOccurs="unbounded"/&gt;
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
    "getOpenDocumentPoolUserInfosResult",
    "status"
})
@XmlRootElement(name = "GetOpenDocumentPoolUserInfosResponse")
public class GetOpenDocumentPoolUserInfosResponse
    implements Serializable
{

    // Each KeyValuePairWMetaType entry is written as a separate repeated
    // GetOpenDocumentPoolUserInfosResult element. The schema requires at least one, yet an empty
    // list writes none.
    @XmlElement(name = "GetOpenDocumentPoolUserInfosResult", required = true)
    protected List<KeyValuePairWMetaType> getOpenDocumentPoolUserInfosResult;
    // Follows every result entry, because propOrder puts it last.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the getOpenDocumentPoolUserInfosResult property.
     *
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the getOpenDocumentPoolUserInfosResult property.
     *
     */
    public List<KeyValuePairWMetaType> getGetOpenDocumentPoolUserInfosResult() {
        // Created on first access, so callers never see null here. With no setter, entries are
        // added through this getter.
        if (getOpenDocumentPoolUserInfosResult == null) {
            getOpenDocumentPoolUserInfosResult = new ArrayList<KeyValuePairWMetaType>();
        }
        // Returns the live list, so changes to it go into the marshalled response.
        return this.getOpenDocumentPoolUserInfosResult;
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
        // May be null if the element was missing.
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
