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
 *         &lt;element name="GetLocationMembersResult" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded"/&gt;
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
    "getLocationMembersResult",
    "status"
})
@XmlRootElement(name = "GetLocationMembersResponse")
public class GetLocationMembersResponse
    implements Serializable
{

    // Schema says maxOccurs unbounded with the default minimum of one. Each list entry becomes one
    // repeated GetLocationMembersResult element, and an empty list writes none.
    @XmlElement(name = "GetLocationMembersResult", required = true)
    protected List<String> getLocationMembersResult;
    // Follows the repeated result elements, as propOrder requires.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the getLocationMembersResult property.
     *
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the getLocationMembersResult property.
     *
     */
    public List<String> getGetLocationMembersResult() {
        // Lazy creation means the getter never returns null. Callers fill the list through this
        // getter, since there is no setter.
        if (getLocationMembersResult == null) {
            getLocationMembersResult = new ArrayList<String>();
        }
        // Returns the live list, so edits to it change this object.
        return this.getLocationMembersResult;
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
