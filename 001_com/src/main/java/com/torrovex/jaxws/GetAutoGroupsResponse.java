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
    "getAutoGroupsResult",
    "status"
})
@XmlRootElement(name = "GetAutoGroupsResponse")
public class GetAutoGroupsResponse implements Serializable {

    // The groups arrive wrapped in an ArrayOfAutoGroupType element, not as a repeated list, so a
    // setter is provided.
    @XmlElement(name = "GetAutoGroupsResult", required = true)
    protected ArrayOfAutoGroupType getAutoGroupsResult;
    // Status is optional here and is simply omitted when it is null.
    protected StatusType status;

    /**
     * Gets the value of the getAutoGroupsResult property.
     * 
     * @return
     *     possible object is
     *     {@link ArrayOfAutoGroupType }
     *     
     */
    public ArrayOfAutoGroupType getGetAutoGroupsResult() {
        return getAutoGroupsResult;
    }

    /**
     * Sets the value of the getAutoGroupsResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link ArrayOfAutoGroupType }
     *     
     */
    public void setGetAutoGroupsResult(ArrayOfAutoGroupType value) {
        this.getAutoGroupsResult = value;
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
