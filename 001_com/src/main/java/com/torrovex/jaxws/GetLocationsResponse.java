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
 *         &lt;element name="GetLocationsResult" type="LocationDefType" maxOccurs="unbounded"/&gt;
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
    "getLocationsResult",
    "status"
})
@XmlRootElement(name = "GetLocationsResponse")
public class GetLocationsResponse
    implements Serializable
{

    // Each entry is written as its own GetLocationsResult element. The schema expects at least
    // one, but an empty list writes none.
    @XmlElement(name = "GetLocationsResult", required = true)
    protected List<LocationDefType> getLocationsResult;
    // Comes after all result elements, because propOrder puts it last.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the getLocationsResult property.
     *
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the getLocationsResult property.
     *
     */
    public List<LocationDefType> getGetLocationsResult() {
        // Creates the list on first access, so the result is never null. With no setter, adding to
        // this list is the only way to fill it.
        if (getLocationsResult == null) {
            getLocationsResult = new ArrayList<LocationDefType>();
        }
        // The live list is returned. Changes to it are marshalled.
        return this.getLocationsResult;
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
        // Can be null if the response lacked the element.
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
