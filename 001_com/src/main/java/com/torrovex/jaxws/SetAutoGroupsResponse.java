package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response for SetAutoGroups, holding a single status element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "setAutoGroupsResult"
})
@XmlRootElement(name = "SetAutoGroupsResponse")
public class SetAutoGroupsResponse
    implements Serializable
{

    // The element name is case-sensitive and must match the schema.
    @XmlElement(name = "SetAutoGroupsResult", required = true)
    protected StatusType setAutoGroupsResult;

    /**
     * Gets the value of the setAutoGroupsResult property.
     * 
     * @return
     *     possible object is
     *     {@link StatusType }
     *     
     */
    public StatusType getSetAutoGroupsResult() {
        // Returns null if the reply lacked the result element.
        return setAutoGroupsResult;
    }

    /**
     * Sets the value of the setAutoGroupsResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link StatusType }
     *     
     */
    public void setSetAutoGroupsResult(StatusType value) {
        this.setAutoGroupsResult = value;
    }

}
