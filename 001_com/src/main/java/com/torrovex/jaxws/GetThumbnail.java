package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "ticket",
    "id",
    "attributeName",
    "pages",
    "maxWidth",
    "maxHeigth",
    "mode",
    "status"
})
@XmlRootElement(name = "GetThumbnail")
public class GetThumbnail implements Serializable {

    // The ticket is carried as raw bytes. With XmlAccessType.FIELD, JAXB binds these fields
    // directly, and the propOrder above fixes the element order on the wire. Renaming a field
    // changes its XML element name.
    @XmlElement(required = true)
    protected byte[] ticket;
    // This is a primitive long, so it is never null. If the id element is absent, it stays 0 and
    // cannot be told apart from an explicit 0.
    protected long id;
    @XmlElement(required = true)
    protected String attributeName;
    @XmlElement(required = true)
    protected String pages;
    // The maxWidth and maxHeigth primitives default to 0 when unset. The spelling maxHeigth is the
    // XML element name, so correcting it would break binding.
    protected long maxWidth;
    protected long maxHeigth;
    // Both mode and pages are required strings. JAXB does not check their content, so any text
    // passes through as given.
    @XmlElement(required = true)
    protected String mode;
    // Every request in this package carries a status element alongside its parameters, and it is
    // marked required just like the inputs.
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
        // The array reference is stored as given, so later changes by the
        // caller to the array show through in this object.
        this.ticket = value;
    }

    /**
     * Gets the value of the id property.
     * 
     */
    public long getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     * 
     */
    public void setId(long value) {
        this.id = value;
    }

    /**
     * Gets the value of the attributeName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAttributeName() {
        return attributeName;
    }

    /**
     * Sets the value of the attributeName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAttributeName(String value) {
        this.attributeName = value;
    }

    /**
     * Gets the value of the pages property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPages() {
        return pages;
    }

    /**
     * Sets the value of the pages property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPages(String value) {
        this.pages = value;
    }

    /**
     * Gets the value of the maxWidth property.
     * 
     */
    public long getMaxWidth() {
        return maxWidth;
    }

    /**
     * Sets the value of the maxWidth property.
     * 
     */
    public void setMaxWidth(long value) {
        this.maxWidth = value;
    }

    /**
     * Gets the value of the maxHeigth property.
     * 
     */
    public long getMaxHeigth() {
        return maxHeigth;
    }

    /**
     * Sets the value of the maxHeigth property.
     * 
     */
    public void setMaxHeigth(long value) {
        this.maxHeigth = value;
    }

    /**
     * Gets the value of the mode property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMode() {
        return mode;
    }

    /**
     * Sets the value of the mode property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setMode(String value) {
        this.mode = value;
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
