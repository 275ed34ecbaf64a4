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
    "getFileroLoginInformationResult",
    "status"
})
@XmlRootElement(name = "GetFileroLoginInformationResponse")
public class GetFileroLoginInformationResponse
    implements Serializable
{

    // Required result holding the login information, placed before status.
    @XmlElement(name = "GetFileroLoginInformationResult", required = true)
    protected FileroLoginInformationType getFileroLoginInformationResult;
    // Status follows the result.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the getFileroLoginInformationResult property.
     *
     * @return
     *     possible object is
     *     {@link FileroLoginInformationType }
     *
     */
    public FileroLoginInformationType getGetFileroLoginInformationResult() {
        // Null if the element was missing or the setter was given null.
        return getFileroLoginInformationResult;
    }

    /**
     * Sets the value of the getFileroLoginInformationResult property.
     *
     * @param value
     *     allowed object is
     *     {@link FileroLoginInformationType }
     *
     */
    public void setGetFileroLoginInformationResult(FileroLoginInformationType value) {
        this.getFileroLoginInformationResult = value;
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
