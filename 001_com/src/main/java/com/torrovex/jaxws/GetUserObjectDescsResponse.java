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
    "getUserObjectDescsResult",
    "status"
})
@XmlRootElement(name = "GetUserObjectDescsResponse")
public class GetUserObjectDescsResponse implements Serializable {

    // This field maps to the GetUserObjectDescsResult element. It holds the same element type as
    // the single-descriptor response, but as a list.
    @XmlElement(name = "GetUserObjectDescsResult", required = true)
    protected List<UserObjectDescType> getUserObjectDescsResult;
    // The status accompanies the descriptor list.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the getUserObjectDescsResult property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the getUserObjectDescsResult property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getGetUserObjectDescsResult().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link UserObjectDescType }
     * 
     * 
     */
    public List<UserObjectDescType> getGetUserObjectDescsResult() {
        // The list is created on first access, so the result is never null, even with no elements.
        if (getUserObjectDescsResult == null) {
            getUserObjectDescsResult = new ArrayList<UserObjectDescType>();
        }
        // This is the live list, so edits made here are marshalled.
        return this.getUserObjectDescsResult;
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
