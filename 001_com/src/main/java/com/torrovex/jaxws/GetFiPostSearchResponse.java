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
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getFiPostSearchResult",
    "status"
})
@XmlRootElement(name = "GetFiPostSearchResponse")
public class GetFiPostSearchResponse
    implements Serializable
{

    // The search result arrives as a plain string. Any structure inside it is not parsed by this
    // class.
    @XmlElement(name = "GetFiPostSearchResult", required = true)
    protected String getFiPostSearchResult;
    // Status follows the result string.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the getFiPostSearchResult property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getGetFiPostSearchResult() {
        // May be null; an empty element gives an empty string instead.
        return getFiPostSearchResult;
    }

    /**
     * Sets the value of the getFiPostSearchResult property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setGetFiPostSearchResult(String value) {
        this.getFiPostSearchResult = value;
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
