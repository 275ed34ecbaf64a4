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
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getUserObjectHistoryEntriesResult",
    "status"
})
@XmlRootElement(name = "GetUserObjectHistoryEntriesResponse")
public class GetUserObjectHistoryEntriesResponse implements Serializable {

    // This maps to GetUserObjectHistoryEntriesResult. JAXB fills the field directly, since there
    // is no setter.
    @XmlElement(name = "GetUserObjectHistoryEntriesResult", required = true)
    protected List<UserObjectHistoryEntryType> getUserObjectHistoryEntriesResult;
    // The status is returned with the history entries.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the getUserObjectHistoryEntriesResult property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the getUserObjectHistoryEntriesResult property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getGetUserObjectHistoryEntriesResult().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link UserObjectHistoryEntryType }
     * 
     * 
     */
    public List<UserObjectHistoryEntryType> getGetUserObjectHistoryEntriesResult() {
        // The list is created lazily, so an absent element yields an empty list rather than null.
        if (getUserObjectHistoryEntriesResult == null) {
            getUserObjectHistoryEntriesResult = new ArrayList<UserObjectHistoryEntryType>();
        }
        // This is the live backing list, so changes are reflected in this object.
        return this.getUserObjectHistoryEntriesResult;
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
