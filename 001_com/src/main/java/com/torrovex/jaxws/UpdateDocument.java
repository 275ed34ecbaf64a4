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
 *         &lt;element name="doc" type="{http://www.w3.org/2001/XMLSchema}base64Binary"/>
 *         &lt;element name="extractedDoc" type="{http://www.w3.org/2001/XMLSchema}base64Binary"/>
 *         &lt;element name="documentProperties" type="DocumentProperties"/>
 *         &lt;element name="id" type="{http://www.w3.org/2001/XMLSchema}long"/>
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
    "id"
})
@XmlRootElement(name = "UpdateDocument")
public class UpdateDocument
    implements Serializable
{

    // Required base64Binary element; FIELD access binds this field directly.
    @XmlElement(required = true)
    protected byte[] ticket;
    // Raw document bytes, encoded as base64 on the wire; the whole array is held in memory.
    @XmlElement(required = true)
    protected byte[] doc;
    // Also required; order after doc is fixed by propOrder.
    @XmlElement(required = true)
    protected byte[] extractedDoc;
    // Required element that comes before id in the sequence.
    @XmlElement(required = true)
    protected DocumentPropertiesType documentProperties;
    // Primitive long, always marshalled and 0 by default.
    protected long id;

    /**
     * Gets the value of the ticket property.
     * 
     * @return
     *     possible object is
     *     byte[]
     */
    public byte[] getTicket() {
        // Returns the stored array without copying.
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
     *     byte[]
     */
    public byte[] getDoc() {
        // Returns the same array instance that is marshalled.
        return doc;
    }

    /**
     * Sets the value of the doc property.
     * 
     * @param value
     *     allowed object is
     *     byte[]
     */
    public void setDoc(byte[] value) {
        // Not copied; changing the array afterwards changes the payload.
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
        // Stored by reference and not copied.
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
     * Gets the value of the id property.
     * 
     */
    public long getId() {
        // Returns 0 if never set or if the element was missing.
        return id;
    }

    /**
     * Sets the value of the id property.
     * 
     */
    public void setId(long value) {
        this.id = value;
    }

}
