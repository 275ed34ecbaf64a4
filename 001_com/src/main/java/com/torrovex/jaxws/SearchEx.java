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
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "ticket",
    "type",
    "searchExpr",
    "baseSearchId",
    "getAll",
    "tiny",
    "status"
})
@XmlRootElement(name = "SearchEx")
public class SearchEx
    implements Serializable
{

    // Ticket bytes go over the wire as base64; the array is kept by reference.
    @XmlElement(required = true)
    protected byte[] ticket;
    @XmlElement(required = true)
    protected String type;
    @XmlElement(required = true)
    protected String searchExpr;
    // baseSearchId, getAll and tiny are primitives, so unset values marshal as 0 and false and are
    // never omitted from the request.
    protected long baseSearchId;
    protected boolean getAll;
    protected boolean tiny;
    // The element order ticket, type, searchExpr, baseSearchId, getAll, tiny, status is fixed by
    // propOrder; a request is built by setting fields, not by their order.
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
     * Gets the value of the type property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getType() {
        return type;
    }

    /**
     * Sets the value of the type property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setType(String value) {
        this.type = value;
    }

    /**
     * Gets the value of the searchExpr property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSearchExpr() {
        return searchExpr;
    }

    /**
     * Sets the value of the searchExpr property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSearchExpr(String value) {
        this.searchExpr = value;
    }

    /**
     * Gets the value of the baseSearchId property.
     * 
     */
    public long getBaseSearchId() {
        return baseSearchId;
    }

    /**
     * Sets the value of the baseSearchId property.
     * 
     */
    public void setBaseSearchId(long value) {
        this.baseSearchId = value;
    }

    /**
     * Gets the value of the getAll property.
     * 
     */
    public boolean isGetAll() {
        // The getter is named isGetAll because boolean properties use the is prefix; the property
        // and element name stay getAll.
        return getAll;
    }

    /**
     * Sets the value of the getAll property.
     * 
     */
    public void setGetAll(boolean value) {
        this.getAll = value;
    }

    /**
     * Gets the value of the tiny property.
     * 
     */
    public boolean isTiny() {
        return tiny;
    }

    /**
     * Sets the value of the tiny property.
     * 
     */
    public void setTiny(boolean value) {
        this.tiny = value;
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
