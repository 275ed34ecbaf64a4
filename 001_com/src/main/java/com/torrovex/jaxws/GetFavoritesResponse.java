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
    "getFavoritesResult",
    "status"
})
@XmlRootElement(name = "GetFavoritesResponse")
public class GetFavoritesResponse
    implements Serializable
{

    // The result is required, but status below is not. This is the one response shown where status
    // may be absent.
    @XmlElement(name = "GetFavoritesResult", required = true)
    protected ArrayOfFavDataType getFavoritesResult;
    // No required flag, so the status element may be missing from the message, and then this field
    // stays null.
    protected StatusType status;

    /**
     * Gets the value of the getFavoritesResult property.
     *
     * @return
     *     possible object is
     *     {@link ArrayOfFavDataType }
     *
     */
    public ArrayOfFavDataType getGetFavoritesResult() {
        // Null if the response carried no result element.
        return getFavoritesResult;
    }

    /**
     * Sets the value of the getFavoritesResult property.
     *
     * @param value
     *     allowed object is
     *     {@link ArrayOfFavDataType }
     *
     */
    public void setGetFavoritesResult(ArrayOfFavDataType value) {
        this.getFavoritesResult = value;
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
