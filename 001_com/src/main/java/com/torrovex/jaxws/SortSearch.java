package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *                 <remarks>
 *                     <h2><b>Rearranges an existing search by a given property.</b></h2>
 *                 </remarks>
 *             
 * 
 * <p>Java-Klasse f√ºr anonymous complex type.
 * 
 * <p>Das folgende Schemafragment gibt den erwarteten Content an, der in dieser Klasse enthalten ist.
 * 
 * <pre>
 * &lt;complexType&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="ticket" type="{http://www.w3.org/2001/XMLSchema}base64Binary"/&gt;
 *         &lt;element name="searchId" type="{http://www.w3.org/2001/XMLSchema}long"/&gt;
 *         &lt;element name="sortDirection" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="orderBy" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="propertyNameToSortBy" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="status" type="StatusType"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "ticket",
    "searchId",
    "sortDirection",
    "orderBy",
    "propertyNameToSortBy",
    "status"
})
@XmlRootElement(name = "SortSearch")
public class SortSearch
    implements Serializable
{

    @XmlElement(required = true)
    protected byte[] ticket;
    // A primitive long that defaults to 0 and is always sent. An unset id goes out as 0 and cannot
    // be told apart from an explicit 0.
    protected long searchId;
    @XmlElement(required = true)
    protected String sortDirection;
    @XmlElement(required = true)
    protected String orderBy;
    @XmlElement(required = true)
    protected String propertyNameToSortBy;
    // A StatusType appears in the request itself, not only in a response. Like the other required
    // fields, a null here is left out unless validation is on.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Ruft den Wert der ticket-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     byte[]
     */
    public byte[] getTicket() {
        // Returns the stored array without copying it.
        return ticket;
    }

    /**
     * Legt den Wert der ticket-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     byte[]
     */
    public void setTicket(byte[] value) {
        this.ticket = value;
    }

    /**
     * A reference id for an existing search.
     * 
     */
    public long getSearchId() {
        // Returns 0 when the id was never set.
        return searchId;
    }

    /**
     * Legt den Wert der searchId-Eigenschaft fest.
     * 
     */
    public void setSearchId(long value) {
        this.searchId = value;
    }

    /**
     * Ruft den Wert der sortDirection-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSortDirection() {
        return sortDirection;
    }

    /**
     * Legt den Wert der sortDirection-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSortDirection(String value) {
        this.sortDirection = value;
    }

    /**
     * Ruft den Wert der orderBy-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getOrderBy() {
        return orderBy;
    }

    /**
     * Legt den Wert der orderBy-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setOrderBy(String value) {
        this.orderBy = value;
    }

    /**
     * The property name of a class field definition to sort by.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPropertyNameToSortBy() {
        return propertyNameToSortBy;
    }

    /**
     * Legt den Wert der propertyNameToSortBy-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPropertyNameToSortBy(String value) {
        this.propertyNameToSortBy = value;
    }

    /**
     * Ruft den Wert der status-Eigenschaft ab.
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
     * Legt den Wert der status-Eigenschaft fest.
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
