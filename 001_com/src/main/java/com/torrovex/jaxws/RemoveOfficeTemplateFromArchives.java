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
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "ticket",
    "templateId",
    "archiveNodes"
})
@XmlRootElement(name = "RemoveOfficeTemplateFromArchives")
public class RemoveOfficeTemplateFromArchives
    implements Serializable
{

    // The ticket is kept as raw bytes; JAXB writes byte[] as base64 text in the XML, and setTicket
    // stores the caller's array without copying it.
    @XmlElement(required = true)
    protected byte[] ticket;
    // A primitive long has no null state, so an unset templateId is marshalled as 0 and cannot be
    // told apart from an explicit 0.
    protected long templateId;
    // The order of ticket, templateId and archiveNodes in propOrder fixes the element order on the
    // wire; reordering the fields alone leaves the XML unchanged.
    @XmlElement(required = true)
    protected ArrayOfarchiveNodesItemStringType archiveNodes;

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
     * Gets the value of the templateId property.
     * 
     */
    public long getTemplateId() {
        return templateId;
    }

    /**
     * Sets the value of the templateId property.
     * 
     */
    public void setTemplateId(long value) {
        this.templateId = value;
    }

    /**
     * Gets the value of the archiveNodes property.
     * 
     * @return
     *     possible object is
     *     {@link ArrayOfarchiveNodesItemStringType }
     *     
     */
    public ArrayOfarchiveNodesItemStringType getArchiveNodes() {
        return archiveNodes;
    }

    /**
     * Sets the value of the archiveNodes property.
     * 
     * @param value
     *     allowed object is
     *     {@link ArrayOfarchiveNodesItemStringType }
     *     
     */
    public void setArchiveNodes(ArrayOfarchiveNodesItemStringType value) {
        this.archiveNodes = value;
    }

}
