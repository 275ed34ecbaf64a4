/*
 * Request wrapper marshalled as its own ReleaseFILAreaItemLock root element. It carries the ticket
 * bytes and then the numeric filareaItemId, in that order.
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
        "filareaItemId"
})
@XmlRootElement(name = "ReleaseFILAreaItemLock")
public class ReleaseFILAreaItemLock
        implements Serializable {

    @XmlElement(required = true)
    protected byte[] ticket;
    // This is a primitive long, so a missing element reads as 0 and a fresh object also sends 0.
    protected long filareaItemId;


    public byte[] getTicket() {
        return ticket;
    }


    public void setTicket(byte[] value) {
        this.ticket = value;
    }


    public long getFilareaItemId() {
        return filareaItemId;
    }


    public void setFilareaItemId(long value) {
        this.filareaItemId = value;
    }

}
