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
    "nfuName"
})
@XmlRootElement(name = "DeleteNFU")
public class DeleteNFU
    implements Serializable
{

    // Base64 encoded; the array is not copied.
    @XmlElement(required = true)
    protected byte[] ticket;
    // The element name comes from the field name, so renaming the field changes the XML.
    @XmlElement(required = true)
    protected String nfuName;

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
     * Gets the value of the nfuName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getNfuName() {
        // Null if nfuName was missing from the XML.
        return nfuName;
    }

    /**
     * Sets the value of the nfuName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setNfuName(String value) {
        this.nfuName = value;
    }

}
