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
    "newGroupResult",
    "status"
})
@XmlRootElement(name = "NewGroupResponse")
public class NewGroupResponse
    implements Serializable
{

    // The capitalised element name must match the service schema exactly; propOrder fixes this
    // element before status in the output.
    @XmlElement(name = "NewGroupResult", required = true)
    protected GroupType newGroupResult;
    // Required in the schema only; a missing status element unmarshals to null rather than raising
    // an error by default.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the newGroupResult property.
     * 
     * @return
     *     possible object is
     *     {@link GroupType }
     *     
     */
    public GroupType getNewGroupResult() {
        return newGroupResult;
    }

    /**
     * Sets the value of the newGroupResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link GroupType }
     *     
     */
    public void setNewGroupResult(GroupType value) {
        this.newGroupResult = value;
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
