package com.torrovex.jaxws;

import java.io.Serializable;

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
    "getUserObjectDescResult",
    "status"
})
@XmlRootElement(name = "GetUserObjectDescResponse")
public class GetUserObjectDescResponse implements Serializable {

    // This holds a single UserObjectDescType rather than a list. It may be null if the element was
    // absent.
    @XmlElement(name = "GetUserObjectDescResult", required = true)
    protected UserObjectDescType getUserObjectDescResult;
    // The status is sent alongside the single descriptor.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the getUserObjectDescResult property.
     * 
     * @return
     *     possible object is
     *     {@link UserObjectDescType }
     *     
     */
    public UserObjectDescType getGetUserObjectDescResult() {
        return getUserObjectDescResult;
    }

    /**
     * Sets the value of the getUserObjectDescResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link UserObjectDescType }
     *     
     */
    public void setGetUserObjectDescResult(UserObjectDescType value) {
        this.getUserObjectDescResult = value;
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
