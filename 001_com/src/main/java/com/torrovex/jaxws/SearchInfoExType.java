package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for SearchInfoEx complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SearchInfoEx", propOrder = {
    "searchID",
    "hits",
    "searchExpression",
    "searchTime"
})
public class SearchInfoExType
    extends RegisteredObjectType
    implements Serializable
{

    // searchID and hits are primitives, so a missing value reads as 0 rather than null.
    protected long searchID;
    protected long hits;
    // searchExpression and searchTime are kept as plain Strings with no parsing, so any format
    // sent is passed through unchanged.
    @XmlElement(required = true)
    protected String searchExpression;
    @XmlElement(required = true)
    protected String searchTime;

    /**
     * Gets the value of the searchID property.
     * 
     */
    public long getSearchID() {
        return searchID;
    }

    /**
     * Sets the value of the searchID property.
     * 
     */
    public void setSearchID(long value) {
        this.searchID = value;
    }

    /**
     * Gets the value of the hits property.
     * 
     */
    public long getHits() {
        return hits;
    }

    /**
     * Sets the value of the hits property.
     * 
     */
    public void setHits(long value) {
        this.hits = value;
    }

    /**
     * Gets the value of the searchExpression property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSearchExpression() {
        return searchExpression;
    }

    /**
     * Sets the value of the searchExpression property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSearchExpression(String value) {
        this.searchExpression = value;
    }

    /**
     * Gets the value of the searchTime property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSearchTime() {
        return searchTime;
    }

    /**
     * Sets the value of the searchTime property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSearchTime(String value) {
        this.searchTime = value;
    }

}
