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
    "getUserObjectDescBasesResult",
    "status"
})
@XmlRootElement(name = "GetUserObjectDescBasesResponse")
public class GetUserObjectDescBasesResponse implements Serializable {

    // The field name is mapped to GetUserObjectDescBasesResult. There is no setter, so callers
    // mutate the list returned by the getter.
    @XmlElement(name = "GetUserObjectDescBasesResult", required = true)
    protected List<UserObjectDescBaseType> getUserObjectDescBasesResult;
    // The status accompanies the list of descriptor bases.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the getUserObjectDescBasesResult property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the getUserObjectDescBasesResult property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getGetUserObjectDescBasesResult().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link UserObjectDescBaseType }
     * 
     * 
     */
    public List<UserObjectDescBaseType> getGetUserObjectDescBasesResult() {
        // The lazy init means an absent result element yields an empty list, never null.
        if (getUserObjectDescBasesResult == null) {
            getUserObjectDescBasesResult = new ArrayList<UserObjectDescBaseType>();
        }
        // This returns the backing list itself, not a snapshot.
        return this.getUserObjectDescBasesResult;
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
