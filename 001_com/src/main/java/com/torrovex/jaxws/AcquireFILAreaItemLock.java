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
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="ticket" type="{http://www.w3.org/2001/XMLSchema}base64Binary"/>
 *         &lt;element name="filareaItemId" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "ticket",
    "filareaItemId"
})
@XmlRootElement(name = "AcquireFILAreaItemLock")
public class AcquireFILAreaItemLock
    implements Serializable
{

    // required = true makes JAXB treat ticket as mandatory when generating schema, but
    // unmarshalling does not reject a missing element by default, so this field can still be null.
    @XmlElement(required = true)
    protected byte[] ticket;
    // A primitive long is always written and defaults to 0 when the element is absent, so an id of
    // 0 cannot be told apart from a missing one.
    protected long filareaItemId;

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
        this.filareaItemId = value;
    }

}
