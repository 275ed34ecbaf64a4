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
@XmlType(name = "", propOrder = {"getGroupsResult", "status"})
@XmlRootElement(name = "GetGroupsResponse")
public class GetGroupsResponse implements Serializable {
    // The result is wrapped in ArrayOfGroupType rather than a List, so there is no lazy creation.
    // The getter can return null.
    @XmlElement(name = "GetGroupsResult", required = true)
    protected ArrayOfGroupType getGroupsResult;

    // Required status element, always placed after the result.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the getGroupsResult property.
     *
     * @return possible object is
     * {@link ArrayOfGroupType }
     */
    public ArrayOfGroupType getGetGroupsResult() {
        // Null when the result element was absent.
        return getGroupsResult;
    }

    /**
     * Sets the value of the getGroupsResult property.
     * allowed object is
     * {@link ArrayOfGroupType }
     */
    public void setGetGroupsResult(ArrayOfGroupType value) {
        // Stores the caller's object as is.
        this.getGroupsResult = value;
    }

    /**
     * Gets the value of the status property.
     *
     * @return possible object is
     * {@link StatusType }
     */
    public StatusType getStatus() {
        return status;
    }

    /**
     * Sets the value of the status property.
     * allowed object is
     * {@link StatusType }
     */
    public void setStatus(StatusType value) {
        this.status = value;
    }
}
