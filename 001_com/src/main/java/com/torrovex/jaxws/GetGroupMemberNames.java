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
@XmlType(name = "", propOrder = {"ticket", "groupName", "status"})
@XmlRootElement(name = "GetGroupMemberNames")
public class GetGroupMemberNames implements Serializable {
    // Encoded as base64 by JAXB. Field order on the wire follows propOrder: ticket, groupName,
    // status.
    @XmlElement(required = true)
    protected byte[] ticket;

    // Required by the schema. The setter performs no null or empty check.
    @XmlElement(required = true)
    protected String groupName;

    // Request types also carry a status element, and it is marshalled last.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the ticket property.
     *
     * @return byte[]
     * possible object is
     * byte[]
     */
    public byte[] getTicket() {
        return ticket;
    }

    /**
     * Sets the value of the ticket property.
     * allowed object is
     * byte[]
     */
    public void setTicket(byte[] value) {
        // Stores the caller's array by reference.
        this.ticket = value;
    }

    /**
     * Gets the value of the groupName property.
     *
     * @return String
     * possible object is
     * String
     */
    public String getGroupName() {
        return groupName;
    }

    /**
     * Sets the value of the groupName property.
     * allowed object is
     * String
     */
    public void setGroupName(String value) {
        this.groupName = value;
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
