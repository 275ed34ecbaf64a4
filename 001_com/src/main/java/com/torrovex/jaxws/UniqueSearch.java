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
    "status"
})
@XmlRootElement(name = "UniqueSearch")
public class UniqueSearch
    implements Serializable
{

    // Required by the schema, and sent as base64Binary on the wire; JAXB only checks required when
    // schema validation is enabled, so null here marshals without the element.
    @XmlElement(required = true)
    protected byte[] ticket;
    // Serialized second; the propOrder list above fixes element order, so renaming a field means
    // updating that list too or the JAXB context fails to build.
    @XmlElement(required = true)
    protected String type;
    @XmlElement(required = true)
    protected String expr;
    @XmlElement(required = true)
    protected ArrayOfMatchingAttributeType attributesToMatch;
    // A primitive long has no null state, so this element is always written, as 0 when never set,
    // and a missing element unmarshals to 0.
    protected long baseSearchId;
    // Last in the sequence; StatusType is shared with the response classes.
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
        // Returns the stored array itself, so changes made by the caller show up in later
        // marshalling.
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
        // Stores the reference without copying; later changes to the caller's array change what
        // gets sent.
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
        // Returns 0 both when it was explicitly 0 and when the element was missing, because the
        // field is primitive.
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
