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
 *         &lt;element name="GetNFUNamesResult" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded"/&gt;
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
    "getNFUNamesResult",
    "status"
})
@XmlRootElement(name = "GetNFUNamesResponse")
public class GetNFUNamesResponse
    implements Serializable
{

    // One repeated GetNFUNamesResult element per string. The schema wants at least one, but an
    // empty list writes none.
    @XmlElement(name = "GetNFUNamesResult", required = true)
    protected List<String> getNFUNamesResult;
    // Follows every result element, as propOrder requires.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the getNFUNamesResult property.
     *
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the getNFUNamesResult property.
     *
     */
    public List<String> getGetNFUNamesResult() {
        // Created lazily, so this getter never returns null. With no setter, the list is filled by
        // adding through this getter.
        if (getNFUNamesResult == null) {
            getNFUNamesResult = new ArrayList<String>();
        }
        // The live list is returned, so changes to it appear when this object is marshalled.
        return this.getNFUNamesResult;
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
        // Can be null when the response omitted the element.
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
