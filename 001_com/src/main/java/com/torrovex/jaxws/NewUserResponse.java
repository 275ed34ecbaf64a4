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
    "newUserResult",
    "status"
})
@XmlRootElement(name = "NewUserResponse")
public class NewUserResponse
    implements Serializable
{

    // Capitalised element name required by the schema; same result type as NewNFUResponse.
    @XmlElement(name = "NewUserResult", required = true)
    protected UserDefType newUserResult;
    // Null when absent, because required is not enforced on unmarshal by default.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the newUserResult property.
     * 
     * @return
     *     possible object is
     *     {@link UserDefType }
     *     
     */
    public UserDefType getNewUserResult() {
        return newUserResult;
    }

    /**
     * Sets the value of the newUserResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link UserDefType }
     *     
     */
    public void setNewUserResult(UserDefType value) {
        this.newUserResult = value;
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
