package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "ticket",
    "filareaItemId",
    "status"
})
@XmlRootElement(name = "GetFILAreaHistoryItems")
public class GetFILAreaHistoryItems
    implements Serializable
{

    // The ticket is carried as raw bytes. JAXB maps byte[] to xs:base64Binary, so it travels
    // base64-encoded on the wire. The setter keeps the caller's array rather than a copy.
    @XmlElement(required = true)
    protected byte[] ticket;
    // A primitive long, so it defaults to 0 and can never be absent. An unset id is sent as 0.
    protected long filareaItemId;
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the ticket property.
     *
     * @return
     *     possible object is
     *     byte[]
     */
    public byte[] getTicket() {
        // Returns the same array, not a copy; changing its contents changes the request.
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
     * Gets the value of the filareaItemId property.
     *
     */
    public long getFilareaItemId() {
        return filareaItemId;
    }

    /**
     * Sets the value of the filareaItemId property.
     *
     */
    public void setFilareaItemId(long value) {
        // Any long is accepted; no range check is made here.
        this.filareaItemId = value;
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
