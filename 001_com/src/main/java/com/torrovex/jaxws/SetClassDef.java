package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request that creates or updates a class definition by name. It has seven elements in a fixed
 * order, and changing propOrder changes the wire format.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "ticket",
    "className",
    "identifier",
    "description",
    "disableSaveAndCreate",
    "disableSaveAndCopy",
    "handlerSuperClassName"
})
@XmlRootElement(name = "SetClassDef")
public class SetClassDef
    implements Serializable
{

    // Every call needs the ticket. It is marshalled as base64.
    @XmlElement(required = true)
    protected byte[] ticket;
    // The class name and the identifier are separate required strings, and neither is validated
    // here.
    @XmlElement(required = true)
    protected String className;
    @XmlElement(required = true)
    protected String identifier;
    @XmlElement(required = true)
    protected String description;
    // Both disable flags are primitive and default to false. Omitting them sends false, which
    // enables save-and-create and save-and-copy.
    protected boolean disableSaveAndCreate;
    protected boolean disableSaveAndCopy;
    // The handler superclass is a plain string name. It is required, so it is always sent, even
    // when it is null.
    @XmlElement(required = true)
    protected String handlerSuperClassName;

    /**
     * Gets the value of the ticket property.
     * 
     * @return
     *     possible object is
     *     byte[]
     */
    public byte[] getTicket() {
        // Returns the live array.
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
     * Gets the value of the className property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getClassName() {
        return className;
    }

    /**
     * Sets the value of the className property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setClassName(String value) {
        this.className = value;
    }

    /**
     * Gets the value of the identifier property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getIdentifier() {
        return identifier;
    }

    /**
     * Sets the value of the identifier property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setIdentifier(String value) {
        this.identifier = value;
    }

    /**
     * Gets the value of the description property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the value of the description property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDescription(String value) {
        this.description = value;
    }

    /**
     * Gets the value of the disableSaveAndCreate property.
     * 
     */
    public boolean isDisableSaveAndCreate() {
        return disableSaveAndCreate;
    }

    /**
     * Sets the value of the disableSaveAndCreate property.
     * 
     */
    public void setDisableSaveAndCreate(boolean value) {
        this.disableSaveAndCreate = value;
    }

    /**
     * Gets the value of the disableSaveAndCopy property.
     * 
     */
    public boolean isDisableSaveAndCopy() {
        return disableSaveAndCopy;
    }

    /**
     * Sets the value of the disableSaveAndCopy property.
     * 
     */
    public void setDisableSaveAndCopy(boolean value) {
        this.disableSaveAndCopy = value;
    }

    /**
     * Gets the value of the handlerSuperClassName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getHandlerSuperClassName() {
        return handlerSuperClassName;
    }

    /**
     * Sets the value of the handlerSuperClassName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setHandlerSuperClassName(String value) {
        this.handlerSuperClassName = value;
    }

}
