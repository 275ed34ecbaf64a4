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
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getACResultResult",
    "status"
})
@XmlRootElement(name = "GetACResultResponse")
public class GetACResultResponse
    implements Serializable
{

    // The element name is capitalised, and the list may be empty; there is no setter.
    @XmlElement(name = "GetACResultResult", required = true)
    protected List<KeyValuePairType> getACResultResult;
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the getACResultResult property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the getACResultResult property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getGetACResultResult().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link KeyValuePairType }
     * 
     * 
     */
    public List<KeyValuePairType> getGetACResultResult() {
        // The list is created lazily on first access, so this getter never returns null and an
        // absent element reads as an empty list.
        if (getACResultResult == null) {
            getACResultResult = new ArrayList<KeyValuePairType>();
        }
        // This is the live list, so any change to it changes what is marshalled.
        return this.getACResultResult;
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
        // The status is kept apart from the result list, and nothing here checks one against the
        // other.
        this.status = value;
    }

}
