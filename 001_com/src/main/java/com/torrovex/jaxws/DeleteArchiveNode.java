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
    "archiveNode"
})
@XmlRootElement(name = "DeleteArchiveNode")
public class DeleteArchiveNode
    implements Serializable
{

    // JAXB encodes byte[] as base64 text in the XML; required only shapes the schema, it is not
    // checked when the field is set.
    @XmlElement(required = true)
    protected byte[] ticket;
    // Marshalled after ticket, as propOrder fixes; renaming the field changes the element name,
    // since no name is given.
    @XmlElement(required = true)
    protected String archiveNode;

    /**
     * Gets the value of the ticket property.
     * 
     * @return
     *     possible object is
     *     byte[]
     */
    public byte[] getTicket() {
        // Returns the stored array itself, so changes by the caller show up in this request.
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
     * Gets the value of the archiveNode property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getArchiveNode() {
        return archiveNode;
    }

    /**
     * Sets the value of the archiveNode property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setArchiveNode(String value) {
        this.archiveNode = value;
    }

}
