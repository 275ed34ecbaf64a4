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
 * <p>Java class for anonymous complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "searchExResultIDsResult",
    "status"
})
@XmlRootElement(name = "SearchExResultIDsResponse")
public class SearchExResultIDsResponse
    implements Serializable
{

    // Each String becomes a separate repeated SearchExResultIDsResult element; there is no wrapper
    // element.
    @XmlElement(name = "SearchExResultIDsResult", required = true)
    protected List<String> searchExResultIDsResult;
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the searchExResultIDsResult property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the searchExResultIDsResult property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getSearchExResultIDsResult().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getSearchExResultIDsResult() {
        // Lazy creation means callers never see null here; an absent element gives an empty list.
        if (searchExResultIDsResult == null) {
            searchExResultIDsResult = new ArrayList<String>();
        }
        return this.searchExResultIDsResult;
    }

    /**
     * Gets the value of the status property.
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
     * Sets the value of the status property.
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
