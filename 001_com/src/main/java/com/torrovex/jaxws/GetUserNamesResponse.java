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
    "getUserNamesResult",
    "status"
})
@XmlRootElement(name = "GetUserNamesResponse")
public class GetUserNamesResponse implements Serializable {

    // The element GetUserNamesResult repeats once per name. With no setter, JAXB writes directly
    // into this field.
    @XmlElement(name = "GetUserNamesResult", required = true)
    protected List<String> getUserNamesResult;
    // The status travels alongside the name list in the response.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the getUserNamesResult property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the getUserNamesResult property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getGetUserNamesResult().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getGetUserNamesResult() {
        // A null field becomes an empty ArrayList on first access, so callers never see null.
        if (getUserNamesResult == null) {
            getUserNamesResult = new ArrayList<String>();
        }
        // This is the live list, so changes made through it are part of this response.
        return this.getUserNamesResult;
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
