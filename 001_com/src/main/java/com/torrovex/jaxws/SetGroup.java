/*
 * JAXB request element pairing the ticket bytes with a GroupType value, marshalled in that order
 * with both fields bound directly.
 */
package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "SetGroup")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "ticket",
    "group"
})
public class SetGroup implements Serializable {

    @XmlElement(required = true)
    protected byte[] ticket;
    // The group is held by reference, and the getter and setter neither copy nor check it.
    @XmlElement(required = true)
    protected GroupType group;

    public byte[] getTicket() {
        return ticket;
    }

    public void setTicket(byte[] value) {
        this.ticket = value;
    }

    public GroupType getGroup() {
        return group;
    }

    public void setGroup(GroupType value) {
        this.group = value;
    }
}
