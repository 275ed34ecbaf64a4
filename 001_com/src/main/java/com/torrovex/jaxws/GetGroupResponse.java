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
@XmlType(name = "", propOrder = {"getGroupResult", "status"})
@XmlRootElement(name = "GetGroupResponse")
public class GetGroupResponse implements Serializable {
    // Holds a single GroupType result. The capitalised element name must match the schema.
    @XmlElement(name = "GetGroupResult", required = true)
    protected GroupType getGroupResult;

    // Required status element, written after the result.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the getGroupResult property.
     *
     * @return possible object is
     * {@link GroupType }
     */
    public GroupType getGetGroupResult() {
        // May be null if the response carried no result element.
        return getGroupResult;
    }

    /**
     * Sets the value of the getGroupResult property.
     * allowed object is
     * {@link GroupType }
     */
    public void setGetGroupResult(GroupType value) {
        // Stores the reference and does not copy it.
        this.getGroupResult = value;
    }

    /**
     * Gets the value of the status property.
     *
     * @return possible object is
     * {@link StatusType }
     */
    public StatusType getStatus() {
        // May be null when unmarshalled from XML that has no status.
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
