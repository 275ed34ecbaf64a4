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
 *         &lt;element name="recordId" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *         &lt;element name="locationIdName" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"ticket", "recordId", "locationIdName"})
@XmlRootElement(name = "SetRecordLocation")
public class SetRecordLocation implements Serializable {

    // Raw ticket bytes, held by reference.
    @XmlElement(required = true)
    protected byte[] ticket;
    // Primitive long, so an unset recordId is sent as 0. An element missing on input also
    // unmarshals to 0.
    protected long recordId;
    // A required string. A null value is still emitted as an empty element.
    @XmlElement(required = true)
    protected String locationIdName;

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
     * Gets the value of the recordId property.
     */
    public long getRecordId() {
        // Returns 0 when the value was never set, which cannot be told apart from an explicit id
        // of 0.
        return recordId;
    }

    /**
     * Sets the value of the recordId property.
     */
    public void setRecordId(long value) {
        this.recordId = value;
    }

    /**
     * Gets the value of the locationIdName property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getLocationIdName() {
        return locationIdName;
    }

    /**
     * Sets the value of the locationIdName property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setLocationIdName(String value) {
        this.locationIdName = value;
    }

}
