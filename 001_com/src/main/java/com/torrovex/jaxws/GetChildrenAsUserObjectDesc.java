package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Get edit forms using property groups of children
 * Получить дочерние объекты с представлениеями полей пользователя определенными по группам свойств
 * 
 * <p>Java class for anonymous complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "ticket",
    "id",
    "includeClasses",
    "skipSorting",
    "status"
})
@XmlRootElement(name = "GetChildrenAsUserObjectDesc")
public class GetChildrenAsUserObjectDesc
    implements Serializable
{

    // The ticket is a byte array, so JAXB writes it as base64 text by default. The required flag
    // only marks the element as mandatory in a generated schema. Nothing in this class checks that
    // the ticket is present.
    @XmlElement(required = true)
    protected byte[] ticket;
    /**
     * Внутренний код объекта, для которого пытаемся получить дочерние объекты
     */
    protected long id;
    // A null includeClasses is not replaced with an empty value here. The element is simply left
    // out when marshalled.
    @XmlElement(required = true)
    protected ArrayOfStringType includeClasses;
    // skipSorting is a primitive, so a missing element unmarshals as false. False cannot be told
    // apart from an explicit false sent by the caller.
    protected boolean skipSorting;
    // Field order on the wire follows propOrder, with status last. Renaming a field means updating
    // propOrder as well, or the JAXB context fails to build.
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
        // The internal array is returned as is, with no copy. Changes made by the caller show up
        // in this object.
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
        // The array reference is stored without a copy, so the caller must not reuse the buffer
        // afterwards.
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
        // id is a primitive long, so an absent element leaves it at 0.
        this.id = value;
    }

    /**
     * Gets the value of the includeClasses property.
     * 
     * @return
     *     possible object is
     *     {@link ArrayOfStringType }
     *     
     */
    public ArrayOfStringType getIncludeClasses() {
        return includeClasses;
    }

    /**
     * Sets the value of the includeClasses property.
     * 
     * @param value
     *     allowed object is
     *     {@link ArrayOfStringType }
     *     
     */
    public void setIncludeClasses(ArrayOfStringType value) {
        this.includeClasses = value;
    }

    /**
     * Gets the value of the skipSorting property.
     * 
     */
    public boolean isSkipSorting() {
        return skipSorting;
    }

    /**
     * Sets the value of the skipSorting property.
     * 
     */
    public void setSkipSorting(boolean value) {
        this.skipSorting = value;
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
