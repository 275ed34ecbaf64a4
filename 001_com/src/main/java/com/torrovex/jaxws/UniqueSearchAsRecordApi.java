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
 *         &lt;element name="type" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="expr" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="attributesToMatch" type="ArrayOfMatchingAttribute"/>
 *         &lt;element name="baseSearchId" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *         &lt;element name="ruleSet" type="RuleSetBase"/>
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
    "type",
    "expr",
    "attributesToMatch",
    "baseSearchId",
    "ruleSet",
    "status"
})
@XmlRootElement(name = "UniqueSearchAsRecordApi")
public class UniqueSearchAsRecordApi
    implements Serializable
{

    // Required base64Binary element; with FIELD access, JAXB uses this field rather than the
    // accessor methods.
    @XmlElement(required = true)
    protected byte[] ticket;
    @XmlElement(required = true)
    protected String type;
    @XmlElement(required = true)
    protected String expr;
    @XmlElement(required = true)
    protected ArrayOfMatchingAttributeType attributesToMatch;
    // Primitive, so it always marshals and defaults to 0; it cannot express an absent value.
    protected long baseSearchId;
    // Differs from UniqueSearch only in this element, which must stay between baseSearchId and
    // status to match the propOrder sequence.
    @XmlElement(required = true)
    protected RuleSetBaseType ruleSet;
    // Required Status element, written last in the sequence.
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
        // Returns the live array without copying.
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
        // Keeps the caller's array reference; it is not copied.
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
        // Null unless set or unmarshalled; the required flag is not enforced when marshalling
        // without a schema.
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
        // Stored as given; JAXB marshals the runtime subtype only if it is known to the context.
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
