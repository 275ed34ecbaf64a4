package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * &lt;p&gt;Java class for anonymous complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "ticket",
    "className",
    "fieldDefinition",
    "fieldPosition"
})
@XmlRootElement(name = "SetFieldDefinition")
public class SetFieldDefinition
    implements Serializable
{

    // Ticket bytes are kept by reference, not copied.
    @XmlElement(required = true)
    protected byte[] ticket;
    @XmlElement(required = true)
    protected String className;
    // The nested definition object is held by reference, so later changes to it show up in this
    // request.
    @XmlElement(required = true)
    protected FieldDefinitionType fieldDefinition;
    // A primitive long, so it is always sent and defaults to 0 if never set; no range check is
    // made here.
    protected long fieldPosition;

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
     * Gets the value of the fieldDefinition property.
     * 
     * @return
     *     possible object is
     *     {@link FieldDefinitionType }
     *     
     */
    public FieldDefinitionType getFieldDefinition() {
        return fieldDefinition;
    }

    /**
     * Sets the value of the fieldDefinition property.
     * 
     * @param value
     *     allowed object is
     *     {@link FieldDefinitionType }
     *     
     */
    public void setFieldDefinition(FieldDefinitionType value) {
        this.fieldDefinition = value;
    }

    /**
     * Gets the value of the fieldPosition property.
     * 
     */
    public long getFieldPosition() {
        return fieldPosition;
    }

    /**
     * Sets the value of the fieldPosition property.
     * 
     */
    public void setFieldPosition(long value) {
        // Any long is accepted, including negative values.
        this.fieldPosition = value;
    }

}
