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
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "ticket",
    "langCode",
    "messageId",
    "messageDomain",
    "status"
})
@XmlRootElement(name = "GetFileroTranslation")
public class GetFileroTranslation
    implements Serializable
{

    // First of five required elements. The order ticket, langCode, messageId, messageDomain,
    // status is fixed by propOrder, and reordering the fields would not change it.
    @XmlElement(required = true)
    protected byte[] ticket;
    // Language code, sent as given without any format check.
    @XmlElement(required = true)
    protected String langCode;
    // Together with messageDomain it names the text to translate. Both are sent as given.
    @XmlElement(required = true)
    protected String messageId;
    // Required; a null value still drops the element from the XML, since nothing here enforces the
    // flag.
    @XmlElement(required = true)
    protected String messageDomain;
    // Status comes after all three strings.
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
        // Returns the internal array; edits to it affect the request.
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
     * Gets the value of the langCode property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getLangCode() {
        return langCode;
    }

    /**
     * Sets the value of the langCode property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setLangCode(String value) {
        // Stores the reference unchanged, with no validation.
        this.langCode = value;
    }

    /**
     * Gets the value of the messageId property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getMessageId() {
        return messageId;
    }

    /**
     * Sets the value of the messageId property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setMessageId(String value) {
        // Stores the reference unchanged, with no validation.
        this.messageId = value;
    }

    /**
     * Gets the value of the messageDomain property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getMessageDomain() {
        return messageDomain;
    }

    /**
     * Sets the value of the messageDomain property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setMessageDomain(String value) {
        // Stores the reference unchanged, with no validation.
        this.messageDomain = value;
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
