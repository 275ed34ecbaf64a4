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
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="UniqueSearchResult" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *         &lt;element name="status" type="Status"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "uniqueSearchResult",
    "status"
})
@XmlRootElement(name = "UniqueSearchResponse")
public class UniqueSearchResponse
    implements Serializable
{

    // Not marked required, but being a primitive long it is always marshalled, as 0 when never
    // set.
    @XmlElement(name = "UniqueSearchResult")
    protected long uniqueSearchResult;
    // Required Status element that comes after the result.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the uniqueSearchResult property.
     * 
     */
    public long getUniqueSearchResult() {
        // A value of 0 cannot be told apart from a missing UniqueSearchResult element.
        return uniqueSearchResult;
    }

    /**
     * Sets the value of the uniqueSearchResult property.
     * 
     */
    public void setUniqueSearchResult(long value) {
        // Overwrites the previous value; no range is checked.
        this.uniqueSearchResult = value;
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
        // May be null after unmarshalling if the element was absent.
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
