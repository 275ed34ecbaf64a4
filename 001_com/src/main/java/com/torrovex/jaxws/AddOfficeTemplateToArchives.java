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
 *         &lt;element name="templateId" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *         &lt;element name="archiveNodes" type="ArrayOf_archiveNodes_Item_StringType"/>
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
    "templateId",
    "archiveNodes"
})
@XmlRootElement(name = "AddOfficeTemplateToArchives")
public class AddOfficeTemplateToArchives
    implements Serializable
{

    // The ticket is marked required; the class itself does not enforce it.
    @XmlElement(required = true)
    protected byte[] ticket;
    // Primitive long defaults to 0 when unset.
    protected long templateId;
    // A wrapper type, not a Java list; set to null, the required element is left out instead of
    // sent empty.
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
        // The wrapper is stored by reference, so later edits to it by the caller change what is
        // sent.
        this.archiveNodes = value;
    }

}
