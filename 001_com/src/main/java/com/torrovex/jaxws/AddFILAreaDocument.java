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
 *         &lt;element name="documentProperties" type="DocumentPropertiesType"/>
 *         &lt;element name="principalId" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="autoLock" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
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
    "principalId",
    "autoLock"
})
@XmlRootElement(name = "AddFILAreaDocument")
public class AddFILAreaDocument
    implements Serializable
{

    // Ticket and doc are both byte arrays held by reference, unlike AddDocument, which streams doc
    // through a DataHandler.
    @XmlElement(required = true)
    protected byte[] ticket;
    // The whole document is kept in memory and base64 encoded inline, so large files raise memory
    // use in proportion to their size.
    @XmlElement(required = true)
    protected byte[] doc;
    // Required element; a null value is marshalled by leaving the element out.
    @XmlElement(required = true)
    protected DocumentPropertiesType documentProperties;
    // Sent as a string, unlike the numeric ids used elsewhere in this package.
    @XmlElement(required = true)
    protected String principalId;
    // Primitive boolean, so it is false unless set, and an absent element also reads as false.
    protected boolean autoLock;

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
     *     byte[]
     */
    public byte[] getDoc() {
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
        // The array is stored as given; later changes to it by the caller show up in the message.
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
     * Gets the value of the principalId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPrincipalId() {
        return principalId;
    }

    /**
     * Sets the value of the principalId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPrincipalId(String value) {
        this.principalId = value;
    }

    /**
     * Gets the value of the autoLock property.
     * 
     */
    public boolean isAutoLock() {
        return autoLock;
    }

    /**
     * Sets the value of the autoLock property.
     * 
     */
    public void setAutoLock(boolean value) {
        this.autoLock = value;
    }

}
