package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type</p>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "ticket",
    "type",
    "expr",
    "attributesToMatch",
    "baseSearchId",
    "ruleSet",
    "status"
})
@XmlRootElement(name = "ExactSearchAsRecordApis")
public class ExactSearchAsRecordApis
    implements Serializable
{

    // The ticket goes on the wire as base64 text; the array is stored and returned by reference,
    // so later edits by the caller also change this request.
    @XmlElement(required = true)
    protected byte[] ticket;
    @XmlElement(required = true)
    protected String type;
    @XmlElement(required = true)
    protected String expr;
    @XmlElement(required = true)
    protected ArrayOfMatchingAttributeType attributesToMatch;
    // Primitive long, so an absent BaseSearchId unmarshals as 0; a caller cannot tell "not given"
    // from zero.
    protected long baseSearchId;
    // RuleSet is typed by its base class; the concrete subclass is only kept on the wire if the
    // JAXB context knows it, otherwise only the base fields are sent.
    @XmlElement(required = true)
    protected RuleSetBaseType ruleSet;
    // Status is part of the request as well as the response and is required by the schema.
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
     * Gets the value of the expr property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getExpr() {
        return expr;
    }

    /**
     * Sets the value of the expr property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setExpr(String value) {
        this.expr = value;
    }

    /**
     * Gets the value of the attributesToMatch property.
     * 
     * @return
     *     possible object is
     *     {@link ArrayOfMatchingAttributeType }
     *     
     */
    public ArrayOfMatchingAttributeType getAttributesToMatch() {
        return attributesToMatch;
    }

    /**
     * Sets the value of the attributesToMatch property.
     * 
     * @param value
     *     allowed object is
     *     {@link ArrayOfMatchingAttributeType }
     *     
     */
    public void setAttributesToMatch(ArrayOfMatchingAttributeType value) {
        this.attributesToMatch = value;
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
