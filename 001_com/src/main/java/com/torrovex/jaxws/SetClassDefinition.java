package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request that sends a whole class definition in one structured element, unlike SetClassDef, which
 * sends loose fields.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "ticket",
    "classDefinition"
})
@XmlRootElement(name = "SetClassDefinition")
public class SetClassDefinition
    implements Serializable
{

    // The ticket comes first, as propOrder requires, and is sent as base64.
    @XmlElement(required = true)
    protected byte[] ticket;
    // Required, so a null definition is still marshalled as an element.
    @XmlElement(required = true)
    protected ClassDefinitionType classDefinition;

    /**
     * Gets the value of the ticket property.
     * 
     * @return
     *     possible object is
     *     byte[]
     */
    public byte[] getTicket() {
        // The array is returned without copying.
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
     * Gets the value of the classDefinition property.
     * 
     * @return
     *     possible object is
     *     {@link ClassDefinitionType }
     *     
     */
    public ClassDefinitionType getClassDefinition() {
        return classDefinition;
    }

    /**
     * Sets the value of the classDefinition property.
     * 
     * @param value
     *     allowed object is
     *     {@link ClassDefinitionType }
     *     
     */
    public void setClassDefinition(ClassDefinitionType value) {
        this.classDefinition = value;
    }

}
