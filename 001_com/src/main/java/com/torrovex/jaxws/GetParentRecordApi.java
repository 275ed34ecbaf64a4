package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper for GetParentRecordApi. With FIELD access, JAXB binds the fields directly and
 * does not use the getters or setters, so renaming a field changes the XML unless an element name
 * is given.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "ticket",
    "id",
    "className",
    "ruleSet",
    "status"
})
@XmlRootElement(name = "GetParentRecordApi")
public class GetParentRecordApi implements Serializable{

    // JAXB writes byte[] as base64 text. The getter and setter share this same array reference, so
    // later changes to the caller's array show up in the request.
    @XmlElement(required = true)
    protected byte[] ticket;
    // A primitive long is always written and needs no required flag. If it is never set it goes
    // out as 0.
    protected long id;
    // Being marked required only shapes the schema. JAXB still accepts null here when marshalling
    // and leaves the element out.
    @XmlElement(required = true)
    protected String className;
    @XmlElement(required = true)
    protected RuleSetBaseType ruleSet;
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Obtiene el valor de la propiedad ticket.
     * 
     * @return
     *     possible object is
     *     byte[]
     */
    public byte[] getTicket() {
        // Returns the stored array itself, not a copy.
        return ticket;
    }

    /**
     * Define el valor de la propiedad ticket.
     * 
     * @param value
     *     allowed object is
     *     byte[]
     */
    public void setTicket(byte[] value) {
        // Stores the reference without copying it. Null leaves out the ticket element.
        this.ticket = value;
    }

    /**
     * Obtiene el valor de la propiedad id.
     * 
     */
    public long getId() {
        return id;
    }

    /**
     * Define el valor de la propiedad id.
     * 
     */
    public void setId(long value) {
        this.id = value;
    }

    /**
     * Obtiene el valor de la propiedad className.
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
     * Define el valor de la propiedad className.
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
     * Obtiene el valor de la propiedad ruleSet.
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
     * Define el valor de la propiedad ruleSet.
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
     * Obtiene el valor de la propiedad status.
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
     * Define el valor de la propiedad status.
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
