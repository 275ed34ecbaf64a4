package com.torrovex.jaxws;

import java.io.Serializable;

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
    "searchExResult",
    "status"
})
@XmlRootElement(name = "SearchExResponse")
public class SearchExResponse
    implements Serializable
{

    // SearchExResult comes before status on the wire as set by propOrder; both are required in the
    // schema, yet either may be null in Java.
    @XmlElement(name = "SearchExResult", required = true)
    protected SearchInfoExType searchExResult;
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the searchExResult property.
     * 
     * @return
     *     possible object is
     *     {@link SearchInfoExType }
     *     
     */
    public SearchInfoExType getSearchExResult() {
        // Returns the SearchInfoExType reference as unmarshalled, or null when absent.
        return searchExResult;
    }

    /**
     * Sets the value of the searchExResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link SearchInfoExType }
     *     
     */
    public void setSearchExResult(SearchInfoExType value) {
        this.searchExResult = value;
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
