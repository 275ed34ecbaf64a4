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
 *         &lt;element name="searchId" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *         &lt;element name="sortDirection" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="orderBy" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="propertyNameToSortBy" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="ruleSet" type="RuleSetBaseType"/>
 *         &lt;element name="status" type="Status"/>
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
    "searchId",
    "sortDirection",
    "orderBy",
    "propertyNameToSortBy",
    "ruleSet",
    "status"
})
@XmlRootElement(name = "SortSearchAsRecordApis")
public class SortSearchAsRecordApis
    implements Serializable
{

    // The ticket is stored and returned as the same array reference, with no copy, so changes made
    // by the caller after setting show up in the marshalled request.
    @XmlElement(required = true)
    protected byte[] ticket;
    // This is a primitive long, so it always marshals; an unset value goes out as 0 and can't be
    // told apart from a real id of 0.
    protected long searchId;
    // Required in the schema, but the setter takes null without complaint; JAXB just leaves the
    // element out and the request then breaks the sequence.
    @XmlElement(required = true)
    protected String sortDirection;
    @XmlElement(required = true)
    protected String orderBy;
    // Both the sort property name and orderBy are sent; this class holds each one as given and
    // never checks one against the other.
    @XmlElement(required = true)
    protected String propertyNameToSortBy;
    // This element is what sets this request apart from SortSearchTiny; the other six fields match
    // that class in name and order.
    @XmlElement(required = true)
    protected RuleSetBaseType ruleSet;
    // The request carries its own status element, typed with the same Status class the responses
    // use.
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
        // The field shares the caller's array.
        this.ticket = value;
    }

    /**
     * Gets the value of the searchId property.
     * 
     */
    public long getSearchId() {
        return searchId;
    }

    /**
     * Sets the value of the searchId property.
     * 
     */
    public void setSearchId(long value) {
        this.searchId = value;
    }

    /**
     * Gets the value of the sortDirection property.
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
     * Sets the value of the sortDirection property.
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
     * Gets the value of the orderBy property.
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
     * Sets the value of the orderBy property.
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
     * Gets the value of the propertyNameToSortBy property.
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
     * Sets the value of the propertyNameToSortBy property.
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
     * Gets the value of the ruleSet property.
     * 
     * @return
     *     possible object is
     *     {@link RuleSetBaseType }
     *     
     */
    public RuleSetBaseType getRuleSet() {
        return ruleSet;
    }

    /**
     * Sets the value of the ruleSet property.
     * 
     * @param value
     *     allowed object is
     *     {@link RuleSetBaseType }
     *     
     */
    public void setRuleSet(RuleSetBaseType value) {
        this.ruleSet = value;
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
