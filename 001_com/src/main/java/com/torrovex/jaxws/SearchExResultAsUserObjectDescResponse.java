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
    "searchExResultAsUserObjectDescResult",
    "status"
})
@XmlRootElement(name = "SearchExResultAsUserObjectDescResponse")
public class SearchExResultAsUserObjectDescResponse
    implements Serializable
{

    // Each UserObjectDescType becomes its own repeated SearchExResultAsUserObjectDescResult
    // element with no wrapper element around the list.
    @XmlElement(name = "SearchExResultAsUserObjectDescResult", required = true)
    protected List<UserObjectDescType> searchExResultAsUserObjectDescResult;
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the searchExResultAsUserObjectDescResult property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the searchExResultAsUserObjectDescResult property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getSearchExResultAsUserObjectDescResult().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link UserObjectDescType }
     * 
     * 
     */
    public List<UserObjectDescType> getSearchExResultAsUserObjectDescResult() {
        // Created lazily so the getter never returns null; an absent or empty result reads as an
        // empty list.
        if (searchExResultAsUserObjectDescResult == null) {
            // Once created, this list is the same instance returned on every later call, so adding
            // to it changes what is marshalled.
            searchExResultAsUserObjectDescResult = new ArrayList<UserObjectDescType>();
        }
        return this.searchExResultAsUserObjectDescResult;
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
