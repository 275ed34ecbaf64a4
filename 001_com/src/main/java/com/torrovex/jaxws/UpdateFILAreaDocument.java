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
 *         &lt;element name="documentProperties" type="DocumentProperties"/>
 *         &lt;element name="filareaItemId" type="{http://www.w3.org/2001/XMLSchema}long"/>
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
    "documentProperties",
    "filareaItemId"
})
@XmlRootElement(name = "UpdateFILAreaDocument")
public class UpdateFILAreaDocument
    implements Serializable
{

    // Required base64Binary element; this request has no extractedDoc, unlike UpdateDocument.
    @XmlElement(required = true)
    protected byte[] ticket;
    // Document bytes, held in full in memory and base64-encoded when marshalled.
    @XmlElement(required = true)
    protected byte[] doc;
    // Required element that comes before filareaItemId.
    @XmlElement(required = true)
    protected DocumentPropertiesType documentProperties;
    // Primitive long, so it is always written and 0 by default.
    protected long filareaItemId;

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
        // Returns the live array, so caller changes reach the payload.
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
        // Keeps the caller's array reference.
        this.doc = value;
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
     * Gets the value of the filareaItemId property.
     * 
     */
    public long getFilareaItemId() {
        // Returns 0 when never set or when the element was missing.
        return filareaItemId;
    }

    /**
     * Sets the value of the filareaItemId property.
     * 
     */
    public void setFilareaItemId(long value) {
        this.filareaItemId = value;
    }

}
