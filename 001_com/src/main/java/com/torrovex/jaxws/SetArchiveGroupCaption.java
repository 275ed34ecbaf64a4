package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB request wrapper for the SetArchiveGroupCaption operation. Field access means JAXB binds the
 * fields directly, and the accessors below are not consulted. propOrder fixes the order of the
 * child elements on the wire. A request with them in another order fails schema validation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "ticket",
    "archiveGroup",
    "caption",
    "language"
})
@XmlRootElement(name = "SetArchiveGroupCaption")
public class SetArchiveGroupCaption
    implements Serializable
{

    // The ticket is sent on every call. As a byte array it is marshalled as base64 text by
    // default. Required means JAXB writes the element even when the field is null.
    @XmlElement(required = true)
    protected byte[] ticket;
    // The archive group is passed as a plain string key. Nothing here checks that it exists or has
    // the right format.
    @XmlElement(required = true)
    protected String archiveGroup;
    @XmlElement(required = true)
    protected String caption;
    // The language travels beside the caption, so one group can hold a caption per language.
    @XmlElement(required = true)
    protected String language;

    /**
     * Gets the value of the ticket property.
     * 
     * @return
     *     possible object is
     *     byte[]
     */
    public byte[] getTicket() {
        // Returns the array itself, not a copy. Changing it afterwards changes what gets
        // marshalled.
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
     * Gets the value of the archiveGroup property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getArchiveGroup() {
        return archiveGroup;
    }

    /**
     * Sets the value of the archiveGroup property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setArchiveGroup(String value) {
        this.archiveGroup = value;
    }

    /**
     * Gets the value of the caption property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCaption() {
        return caption;
    }

    /**
     * Sets the value of the caption property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCaption(String value) {
        this.caption = value;
    }

    /**
     * Gets the value of the language property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLanguage() {
        return language;
    }

    /**
     * Sets the value of the language property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLanguage(String value) {
        this.language = value;
    }

}
