package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="ticket" type="{http://www.w3.org/2001/XMLSchema}base64Binary"/>
 *         &lt;element name="rec" type="RecordApiType"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"ticket", "rec"})
@XmlRootElement(name = "SetRecordApi")
public class SetRecordApi implements Serializable {

    // The ticket is stored as raw decoded bytes, held by reference.
    @XmlElement(required = true)
    protected byte[] ticket;
    // rec is a required element. Null is marshalled as an empty element, because it is not
    // nillable.
    @XmlElement(required = true)
    protected RecordApiType rec;

    /**
     * Gets the value of the ticket property.
     *
     * @return possible object is
     * {@link byte[]}
     */
    public byte[] getTicket() {
        return ticket;
    }

    /**
     * Sets the value of the ticket property.
     *
     * @param value allowed object is
     *              {@link byte[]}
     */
    public void setTicket(byte[] value) {
        this.ticket = value;
    }

    /**
     * Gets the value of the rec property.
     *
     * @return possible object is
     * {@link RecordApiType }
     */
    public RecordApiType getRec() {
        // Returns the same RecordApiType instance that is held here, so edits made through it
        // change this request.
        return rec;
    }

    /**
     * Sets the value of the rec property.
     *
     * @param value allowed object is
     *              {@link RecordApiType }
     */
    public void setRec(RecordApiType value) {
        this.rec = value;
    }

}
