package com.torrovex.jaxws;

import java.io.Serializable;

import javax.activation.DataHandler;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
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
 *         &lt;element name="doc" type="{http://www.w3.org/2001/XMLSchema}base64Binary"/>
 *         &lt;element name="extractedDoc" type="{http://www.w3.org/2001/XMLSchema}base64Binary"/>
 *         &lt;element name="documentProperties" type="DocumentPropertiesType"/>
 *         &lt;element name="parentId" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *         &lt;element name="targetArchiveNodeOrUsername" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="ignoreAttachments" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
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
    "doc",
    "extractedDoc",
    "documentProperties",
    "parentId",
    "targetArchiveNodeOrUsername",
    "ignoreAttachments"
})
@XmlRootElement(name = "AddDocument")
public class AddDocument
    implements Serializable
{

    // Every request in this package carries the ticket first, and propOrder fixes that position in
    // the XML sequence.
    @XmlElement(required = true)
    protected byte[] ticket;
    // Mapped as base64Binary through a DataHandler so the content can be streamed or sent as an
    // attachment instead of being held in one byte array like extractedDoc.
    @XmlElement(required = true)
    @XmlSchemaType(name = "base64Binary")
    protected DataHandler doc;
    // Held as a plain byte array, so the whole extracted content sits in memory and is base64
    // encoded inline.
    @XmlElement(required = true)
    protected byte[] extractedDoc;
    @XmlElement(required = true)
    protected DocumentPropertiesType documentProperties;
    // Primitive long, so an unset parent goes out as 0 rather than being omitted.
    protected long parentId;
    // One string carries either an archive node or a username, as the name says; the class does
    // not tell which.
    @XmlElement(required = true)
    protected String targetArchiveNodeOrUsername;
    // Defaults to false when unset or absent, so attachments are processed unless this is set.
    protected boolean ignoreAttachments;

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
     * Gets the value of the doc property.
     * 
     * @return
     *     possible object is
     *     {@link DataHandler }
     *     
     */
    public DataHandler getDoc() {
        return doc;
    }

    /**
     * Sets the value of the doc property.
     * 
     * @param value
     *     allowed object is
     *     {@link DataHandler }
     *     
     */
    public void setDoc(DataHandler value) {
        // The handler is stored, not read; its data source is consumed only when the message is
        // marshalled.
        this.doc = value;
    }

    /**
     * Gets the value of the extractedDoc property.
     * 
     * @return
     *     possible object is
     *     byte[]
     */
    public byte[] getExtractedDoc() {
        return extractedDoc;
    }

    /**
     * Sets the value of the extractedDoc property.
     * 
     * @param value
     *     allowed object is
     *     byte[]
     */
    public void setExtractedDoc(byte[] value) {
        this.extractedDoc = value;
    }

    /**
     * Gets the value of the documentProperties property.
     * 
     * @return
     *     possible object is
     *     {@link DocumentPropertiesType }
     *     
     */
    public DocumentPropertiesType getDocumentProperties() {
        return documentProperties;
    }

    /**
     * Sets the value of the documentProperties property.
     * 
     * @param value
     *     allowed object is
     *     {@link DocumentPropertiesType }
     *     
     */
    public void setDocumentProperties(DocumentPropertiesType value) {
        this.documentProperties = value;
    }

    /**
     * Gets the value of the parentId property.
     * 
     */
    public long getParentId() {
        return parentId;
    }

    /**
     * Sets the value of the parentId property.
     * 
     */
    public void setParentId(long value) {
        this.parentId = value;
    }

    /**
     * Gets the value of the targetArchiveNodeOrUsername property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTargetArchiveNodeOrUsername() {
        return targetArchiveNodeOrUsername;
    }

    /**
     * Sets the value of the targetArchiveNodeOrUsername property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTargetArchiveNodeOrUsername(String value) {
        this.targetArchiveNodeOrUsername = value;
    }

    /**
     * Gets the value of the ignoreAttachments property.
     * 
     */
    public boolean isIgnoreAttachments() {
        return ignoreAttachments;
    }

    /**
     * Sets the value of the ignoreAttachments property.
     * 
     */
    public void setIgnoreAttachments(boolean value) {
        this.ignoreAttachments = value;
    }

}
