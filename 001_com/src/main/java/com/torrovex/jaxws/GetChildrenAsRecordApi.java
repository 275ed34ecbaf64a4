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
    "ruleSet",
    "status"
})
@XmlRootElement(name = "GetChildrenAsRecordApi")
public class GetChildrenAsRecordApi implements Serializable {

    // The ticket is base64 in the XML, and the array reference is shared.
    @XmlElement(required = true)
    protected byte[] ticket;
    // The primitive id is always sent and is 0 when it is unset.
    protected long id;
    // Unlike GetChildrenAsIdClassNamePair, includeClasses is required here and uses
    // ArrayOfStringType. Null still simply omits it when marshalling.
    @XmlElement(required = true)
    protected ArrayOfStringType includeClasses;
    // As a primitive, skipSorting is always written and defaults to false.
    protected boolean skipSorting;
    // The ruleSet field is declared with the base type, so subclass instances can be assigned to
    // it, and whatever instance is set here is the one that gets marshalled.
    @XmlElement(required = true)
    protected RuleSetBaseType ruleSet;
    // The propOrder sequence is ticket, id, includeClasses, skipSorting, ruleSet, status. Field
    // declaration order does not decide the XML order.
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
