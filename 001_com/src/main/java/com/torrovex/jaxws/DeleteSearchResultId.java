package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type</p>.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "ticket",
    "searchId"
})
@XmlRootElement(name = "DeleteSearchResultId")
public class DeleteSearchResultId
    implements Serializable
{

    // Base64 on the wire; stored by reference.
    @XmlElement(required = true)
    protected byte[] ticket;
    // A primitive long, always marshalled; it is 0 when unset.
    protected long searchId;

    /**
     * Gets the value of the ticket property.
     * 
     * @return
     *     possible object is
     *     byte[]
     */
    public byte[] getTicket() {
        return ticket;
    }

    /**
     * Sets the value of the ticket property.
     * 
     * @param value
     *     allowed object is
     *     byte[]
     */
    public void setTicket(byte[] value) {
        this.ticket = value;
    }

    /**
     * Gets the value of the searchId property.
     * 
     */
    public long getSearchId() {
        // Returns 0 if the element was absent.
        return searchId;
    }

    /**
     * Sets the value of the searchId property.
     * 
     */
    public void setSearchId(long value) {
        this.searchId = value;
    }

}
