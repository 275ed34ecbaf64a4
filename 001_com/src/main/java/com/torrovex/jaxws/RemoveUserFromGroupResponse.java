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
    "removeUserFromGroupResult"
})
@XmlRootElement(name = "RemoveUserFromGroupResponse")
public class RemoveUserFromGroupResponse
    implements Serializable
{

    // The element is written as RemoveUserFromGroupResult because of the name attribute; renaming
    // the Java field does not affect the XML.
    @XmlElement(name = "RemoveUserFromGroupResult", required = true)
    protected StatusType removeUserFromGroupResult;

    /**
     * Gets the value of the removeUserFromGroupResult property.
     * 
     * @return
     *     possible object is
     *     {@link StatusType }
     *     
     */
    public StatusType getRemoveUserFromGroupResult() {
        // Returns the stored reference; null when the response carried no result element.
        return removeUserFromGroupResult;
    }

    /**
     * Sets the value of the removeUserFromGroupResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link StatusType }
     *     
     */
    public void setRemoveUserFromGroupResult(StatusType value) {
        this.removeUserFromGroupResult = value;
    }

}
