/*
 * Request wrapper marshalled as a RemoveMemberFromLocation root element. It carries the ticket
 * bytes, a numeric location id and a user name in that fixed order.
 */
package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "ticket",
        "locationId",
        "username"
})
@XmlRootElement(name = "RemoveMemberFromLocation")
public class RemoveMemberFromLocation
        implements Serializable {

    // The array is stored and returned as the same reference, so changes the caller makes to it
    // after setTicket show up in the next marshal.
    @XmlElement(required = true)
    protected byte[] ticket;
    // This is a primitive long, so it defaults to 0 when unset or missing.
    protected long locationId;
    @XmlElement(required = true)
    protected String username;


    public byte[] getTicket() {
        return ticket;
    }


    public void setTicket(byte[] value) {
        this.ticket = value;
    }


    public long getLocationId() {
        return locationId;
    }


    public void setLocationId(long value) {
        this.locationId = value;
    }


    public String getUsername() {
        return username;
    }


    public void setUsername(String value) {
        this.username = value;
    }

}
