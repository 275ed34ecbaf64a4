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
    "templateName",
    "templateStream",
    "templateFileName",
    "propertyWalkerSource",
    "archiveNodes",
    "saveToDB",
    "status"
})
@XmlRootElement(name = "NewOfficeTemplate")
public class NewOfficeTemplate
    implements Serializable
{

    // Byte arrays map to base64Binary and are passed by reference through the accessors.
    @XmlElement(required = true)
    protected byte[] ticket;
    // Required strings are omitted on marshal when null; only schema validation would reject that.
    @XmlElement(required = true)
    protected String templateName;
    // The template contents are sent inline as base64 in the message, so the whole file is held in
    // memory on both ends.
    @XmlElement(required = true)
    protected byte[] templateStream;
    @XmlElement(required = true)
    protected String templateFileName;
    @XmlElement(required = true)
    protected String propertyWalkerSource;
    // The node list is a wrapper type rather than a List, so an absent element gives null here
    // instead of an empty list.
    @XmlElement(required = true)
    protected ArrayOfarchiveNodesItemStringType archiveNodes;
    // Primitive boolean; absent means false and the value is always marshalled.
    protected boolean saveToDB;
    // Element order follows propOrder: status is always last in the request.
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
     * Gets the value of the templateName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTemplateName() {
        return templateName;
    }

    /**
     * Sets the value of the templateName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTemplateName(String value) {
        this.templateName = value;
    }

    /**
     * Gets the value of the templateStream property.
     * 
     * @return
     *     possible object is
     *     byte[]
     */
    public byte[] getTemplateStream() {
        return templateStream;
    }

    /**
     * Sets the value of the templateStream property.
     * 
     * @param value
     *     allowed object is
     *     byte[]
     */
    public void setTemplateStream(byte[] value) {
        this.templateStream = value;
    }

    /**
     * Gets the value of the templateFileName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTemplateFileName() {
        return templateFileName;
    }

    /**
     * Sets the value of the templateFileName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTemplateFileName(String value) {
        this.templateFileName = value;
    }

    /**
     * Gets the value of the propertyWalkerSource property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPropertyWalkerSource() {
        return propertyWalkerSource;
    }

    /**
     * Sets the value of the propertyWalkerSource property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPropertyWalkerSource(String value) {
        this.propertyWalkerSource = value;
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

    /**
     * Gets the value of the saveToDB property.
     * 
     */
    public boolean isSaveToDB() {
        return saveToDB;
    }

    /**
     * Sets the value of the saveToDB property.
     * 
     */
    public void setSaveToDB(boolean value) {
        this.saveToDB = value;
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
