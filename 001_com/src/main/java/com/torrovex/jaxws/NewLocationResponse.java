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
    "newLocationResult",
    "status"
})
@XmlRootElement(name = "NewLocationResponse")
public class NewLocationResponse
    implements Serializable
{

    // Element name differs in case from the field; the XmlElement name, not the field name,
    // controls the wire element.
    @XmlElement(name = "NewLocationResult", required = true)
    protected LocationDefType newLocationResult;
    // Null if the response omits status, since JAXB does not enforce required on unmarshal by
    // default.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the newLocationResult property.
     * 
     * @return
     *     possible object is
     *     {@link LocationDefType }
     *     
     */
    public LocationDefType getNewLocationResult() {
        return newLocationResult;
    }

    /**
     * Sets the value of the newLocationResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link LocationDefType }
     *     
     */
    public void setNewLocationResult(LocationDefType value) {
        this.newLocationResult = value;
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
