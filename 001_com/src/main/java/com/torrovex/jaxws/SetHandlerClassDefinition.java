/*
 * JAXB request element sending a HandlerClassDefinitionType together with the ticket and a
 * clearEnvironment flag, written in that order with the fields bound directly.
 */
package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "SetHandlerClassDefinition")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "ticket",
    "classDefinition",
    "clearEnvironment"
})
public class SetHandlerClassDefinition implements Serializable {

    // The binary ticket is encoded as base64Binary and is stored and returned by reference.
    @XmlElement(required = true)
    protected byte[] ticket;
    // Its structure comes from HandlerClassDefinitionType, and this class only carries the
    // reference.
    @XmlElement(required = true)
    protected HandlerClassDefinitionType classDefinition;
    // This primitive boolean has no annotation: it is always marshalled, and it is false when the
    // element is missing on unmarshal.
    protected boolean clearEnvironment;

    public byte[] getTicket() {
        return ticket;
    }

    public void setTicket(byte[] value) {
        this.ticket = value;
    }

    public HandlerClassDefinitionType getClassDefinition() {
        return classDefinition;
    }

    public void setClassDefinition(HandlerClassDefinitionType value) {
        this.classDefinition = value;
    }

    public boolean isClearEnvironment() {
        return clearEnvironment;
    }

    public void setClearEnvironment(boolean value) {
        this.clearEnvironment = value;
    }
}
