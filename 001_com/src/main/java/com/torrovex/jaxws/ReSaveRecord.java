/*
 * Request wrapper for a re-save call. XmlRootElement lets it be marshalled as its own ReSaveRecord
 * document, carrying the ticket bytes followed by the record id.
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
        "id"
})
@XmlRootElement(name = "ReSaveRecord")
public class ReSaveRecord
    implements Serializable
{

    // A byte[] maps to base64 text in XML. getTicket hands back this same array, not a copy.
    @XmlElement(required = true)
    protected byte[] ticket;
    protected long id;

    public byte[] getTicket() {
        return ticket;
    }

    public void setTicket(byte[] value) {
        this.ticket = value;
    }

    public long getId() {
        return id;
    }

    public void setId(long value) {
        this.id = value;
    }

}
