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
    "newNFUResult",
    "status"
})
@XmlRootElement(name = "NewNFUResponse")
public class NewNFUResponse
    implements Serializable
{

    // Capitalised element name is what the service expects; renaming the Java field does not
    // affect the XML.
    @XmlElement(name = "NewNFUResult", required = true)
    protected UserDefType newNFUResult;
    // A missing status unmarshals to null; callers should check before use.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the newNFUResult property.
     * 
     * @return
     *     possible object is
     *     {@link UserDefType }
     *     
     */
    public UserDefType getNewNFUResult() {
        return newNFUResult;
    }

    /**
     * Sets the value of the newNFUResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link UserDefType }
     *     
     */
    public void setNewNFUResult(UserDefType value) {
        this.newNFUResult = value;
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
