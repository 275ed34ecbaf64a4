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
    "getUserObjectHistoryChangesResult",
    "status"
})
@XmlRootElement(name = "GetUserObjectHistoryChangesResponse")
public class GetUserObjectHistoryChangesResponse implements Serializable {

    // The field is mapped to the capitalised element name. The list of change records has no
    // setter.
    @XmlElement(name = "GetUserObjectHistoryChangesResult", required = true)
    protected List<UserObjectHistoryChangeType> getUserObjectHistoryChangesResult;
    // The status comes alongside the history changes.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the getUserObjectHistoryChangesResult property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the getUserObjectHistoryChangesResult property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getGetUserObjectHistoryChangesResult().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link UserObjectHistoryChangeType }
     * 
     * 
     */
    public List<UserObjectHistoryChangeType> getGetUserObjectHistoryChangesResult() {
        // The lazy init ensures a non-null empty list when the result is absent.
        if (getUserObjectHistoryChangesResult == null) {
            getUserObjectHistoryChangesResult = new ArrayList<UserObjectHistoryChangeType>();
        }
        // The live list is returned, so any mutation shows up in the marshalled response.
        return this.getUserObjectHistoryChangesResult;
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
