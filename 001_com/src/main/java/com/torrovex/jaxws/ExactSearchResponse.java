package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type</p>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "exactSearchResult",
    "status"
})
@XmlRootElement(name = "ExactSearchResponse")
public class ExactSearchResponse
    implements Serializable
{

    // Result and status are both required; a null for either omits the element.
    @XmlElement(name = "ExactSearchResult", required = true)
    protected ExactSearchType exactSearchResult;
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the exactSearchResult property.
     * 
     * @return
     *     possible object is
     *     {@link ExactSearchType }
     *     
     */
    public ExactSearchType getExactSearchResult() {
        return exactSearchResult;
    }

    /**
     * Sets the value of the exactSearchResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link ExactSearchType }
     *     
     */
    public void setExactSearchResult(ExactSearchType value) {
        this.exactSearchResult = value;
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
