package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper for GetRecordApiMetaInformation. It sends the requested entries as an
 * ArrayOfStringType and has no ruleSet.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "ticket",
    "id",
    "metaInformation",
    "status"
})
@XmlRootElement(name = "GetRecordApiMetaInformation")
public class GetRecordApiMetaInformation implements Serializable{

    // JAXB writes this as base64 text, and the reference is shared with the caller.
    @XmlElement(required = true)
    protected byte[] ticket;
    // Always written, and unset means 0.
    protected long id;
    // Sent as one wrapper element. Null leaves it out, which is not the same as sending an empty
    // wrapper.
    @XmlElement(required = true)
    protected ArrayOfStringType metaInformation;
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Obtiene el valor de la propiedad ticket.
     * 
     * @return
     *     possible object is
     *     byte[]
     */
    public byte[] getTicket() {
        return ticket;
    }

    /**
     * Define el valor de la propiedad ticket.
     * 
     * @param value
     *     allowed object is
     *     byte[]
     */
    public void setTicket(byte[] value) {
        this.ticket = value;
    }

    /**
     * Obtiene el valor de la propiedad id.
     * 
     */
    public long getId() {
        return id;
    }

    /**
     * Define el valor de la propiedad id.
     * 
     */
    public void setId(long value) {
        this.id = value;
    }

    /**
     * Obtiene el valor de la propiedad metaInformation.
     * 
     * @return
     *     possible object is
     *     {@link ArrayOfStringType }
     *     
     */
    public ArrayOfStringType getMetaInformation() {
        // Returns the stored object itself, not a copy.
        return metaInformation;
    }

    /**
     * Define el valor de la propiedad metaInformation.
     * 
     * @param value
     *     allowed object is
     *     {@link ArrayOfStringType }
     *     
     */
    public void setMetaInformation(ArrayOfStringType value) {
        this.metaInformation = value;
    }

    /**
     * Obtiene el valor de la propiedad status.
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
     * Define el valor de la propiedad status.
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
