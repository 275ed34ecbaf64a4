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
    "getUserResult",
    "status"
})
@XmlRootElement(name = "GetUserResponse")
public class GetUserResponse implements Serializable {

    // This holds a single UserDefType under GetUserResult, and it is null if the element was
    // absent.
    @XmlElement(name = "GetUserResult", required = true)
    protected UserDefType getUserResult;
    // The status is sent next to the user definition.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the getUserResult property.
     * 
     * @return
     *     possible object is
     *     {@link UserDefType }
     *     
     */
    public UserDefType getGetUserResult() {
        return getUserResult;
    }

    /**
     * Sets the value of the getUserResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link UserDefType }
     *     
     */
    public void setGetUserResult(UserDefType value) {
        this.getUserResult = value;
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
