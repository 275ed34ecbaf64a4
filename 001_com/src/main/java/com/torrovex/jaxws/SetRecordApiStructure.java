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
 *         &lt;element name="structure" type="ArrayOfRecordApiType"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"ticket", "structure"})
@XmlRootElement(name = "SetRecordApiStructure")
public class SetRecordApiStructure implements Serializable {

    // Raw ticket bytes, held by reference and sent base64-encoded.
    @XmlElement(required = true)
    protected byte[] ticket;
    // The structure element is required. A null value yields an empty element rather than xsi:nil.
    @XmlElement(required = true)
    protected ArrayOfRecordApiType structure;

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
     * Gets the value of the structure property.
     *
     * @return possible object is
     * {@link ArrayOfRecordApiType }
     */
    public ArrayOfRecordApiType getStructure() {
        // Returns the wrapper object held here, not a copy.
        return structure;
    }

    /**
     * Sets the value of the structure property.
     *
     * @param value allowed object is
     *              {@link ArrayOfRecordApiType }
     */
    public void setStructure(ArrayOfRecordApiType value) {
        this.structure = value;
    }

}
