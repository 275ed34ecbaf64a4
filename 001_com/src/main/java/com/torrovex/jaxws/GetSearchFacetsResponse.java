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
    "getSearchFacetsResult",
    "status"
})
@XmlRootElement(name = "GetSearchFacetsResponse")
public class GetSearchFacetsResponse
    implements Serializable
{

    // This is a repeated string element with an explicit capitalised name; the field name does not
    // affect the XML.
    @XmlElement(name = "GetSearchFacetsResult", required = true)
    protected List<String> getSearchFacetsResult;
    // Required in the schema, but never checked here.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the getSearchFacetsResult property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the getSearchFacetsResult property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getGetSearchFacetsResult().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getGetSearchFacetsResult() {
        // The list is created on first access, so it is never null and may be empty.
        if (getSearchFacetsResult == null) {
            // There is no setter, so all changes go through this live list.
            getSearchFacetsResult = new ArrayList<String>();
        }
        return this.getSearchFacetsResult;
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
