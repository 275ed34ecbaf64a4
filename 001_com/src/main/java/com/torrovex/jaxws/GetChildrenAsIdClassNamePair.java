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
    "includeClasses",
    "skipSorting",
    "status"
})
@XmlRootElement(name = "GetChildrenAsIdClassNamePair")
public class GetChildrenAsIdClassNamePair implements Serializable {

    // The ticket bytes are base64-encoded, and the array is stored by reference.
    @XmlElement(required = true)
    protected byte[] ticket;
    // Because id is a primitive long it is always sent, and it is 0 when never set.
    protected long id;
    // This has no XmlElement annotation, so it is optional and a null value leaves it out. Its
    // type is a different wrapper from the ArrayOfStringType used by GetChildrenAsRecordApi.
    protected ArrayOfincludeClassesItemStringType includeClasses;
    // As a primitive, skipSorting is always written and defaults to false.
    protected boolean skipSorting;
    // The order is ticket, id, includeClasses, skipSorting, status, as fixed by propOrder.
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
     * Gets the value of the includeClasses property.
     * 
     * @return
     *     possible object is
     *     {@link ArrayOfincludeClassesItemStringType }
     *     
     */
    public ArrayOfincludeClassesItemStringType getIncludeClasses() {
        return includeClasses;
    }

    /**
     * Sets the value of the includeClasses property.
     * 
     * @param value
     *     allowed object is
     *     {@link ArrayOfincludeClassesItemStringType }
     *     
     */
    public void setIncludeClasses(ArrayOfincludeClassesItemStringType value) {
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
