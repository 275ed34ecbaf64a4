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
@XmlType(name = "", propOrder = {"ticket", "groupName", "groupId", "status"})
@XmlRootElement(name = "GetGroup")
public class GetGroup implements Serializable {
    // The ticket is carried as raw bytes. JAXB encodes a byte[] as base64 in the XML.
    @XmlElement(required = true)
    protected byte[] ticket;

    // A required element in the schema. A null value is not rejected when it is set.
    @XmlElement(required = true)
    protected String groupName;

    // A primitive long, so it can never be null. When it is not set, it is sent as 0 and is not
    // omitted.
    protected long groupId;

    // Last in propOrder, so the status element follows groupId on the wire.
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
        // Returns the array itself, so changing its bytes changes this request.
        return ticket;
    }

    /**
     * Sets the value of the ticket property.
     * allowed object is
     * byte[]
     */
    public void setTicket(byte[] value) {
        // Keeps the caller's array without copying it.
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
     * Gets the value of the groupId property.
     */
    public long getGroupId() {
        return groupId;
    }

    /**
     * Sets the value of the groupId property.
     */
    public void setGroupId(long value) {
        this.groupId = value;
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
