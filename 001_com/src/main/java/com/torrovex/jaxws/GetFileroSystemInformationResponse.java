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
    "getFileroSystemInformationResult",
    "status"
})
@XmlRootElement(name = "GetFileroSystemInformationResponse")
public class GetFileroSystemInformationResponse
    implements Serializable
{

    // Required result holding the system information, placed before status.
    @XmlElement(name = "GetFileroSystemInformationResult", required = true)
    protected FileroSystemInformationType getFileroSystemInformationResult;
    // Status follows the result.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the getFileroSystemInformationResult property.
     *
     * @return
     *     possible object is
     *     {@link FileroSystemInformationType }
     *
     */
    public FileroSystemInformationType getGetFileroSystemInformationResult() {
        // Null if the element was missing or the setter was given null.
        return getFileroSystemInformationResult;
    }

    /**
     * Sets the value of the getFileroSystemInformationResult property.
     *
     * @param value
     *     allowed object is
     *     {@link FileroSystemInformationType }
     *
     */
    public void setGetFileroSystemInformationResult(FileroSystemInformationType value) {
        this.getFileroSystemInformationResult = value;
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
