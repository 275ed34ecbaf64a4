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
@XmlType(name = "", propOrder = {"getHandlerClassDefinitionResult", "status"})
@XmlRootElement(name = "GetHandlerClassDefinitionResponse")
public class GetHandlerClassDefinitionResponse implements Serializable {

    // A single HandlerClassDefinitionType result. The capitalised element name is part of the wire
    // contract.
    @XmlElement(name = "GetHandlerClassDefinitionResult", required = true)
    protected HandlerClassDefinitionType getHandlerClassDefinitionResult;

    // StringStatusType, which matches the request. The status type must stay the same across both
    // messages.
    @XmlElement(required = true)
    protected StringStatusType status;

    /**
     * Gets the value of the getHandlerClassDefinitionResult property.
     *
     * @return possible object is
     * {@link HandlerClassDefinitionType }
     */
    public HandlerClassDefinitionType getGetHandlerClassDefinitionResult() {
        // May be null if the element was missing.
        return getHandlerClassDefinitionResult;
    }

    /**
     * Sets the value of the getHandlerClassDefinitionResult property.
     * allowed object is
     * {@link HandlerClassDefinitionType }
     */
    public void setGetHandlerClassDefinitionResult(HandlerClassDefinitionType value) {
        // Stores the reference without copying it.
        this.getHandlerClassDefinitionResult = value;
    }

    /**
     * Gets the value of the status property.
     *
     * @return possible object is
     * {@link StringStatusType }
     */
    public StringStatusType getStatus() {
        // Null when the status element was absent from the XML.
        return status;
    }

    /**
     * Sets the value of the status property.
     * allowed object is
     * {@link StringStatusType }
     */
    public void setStatus(StringStatusType value) {
        this.status = value;
    }

}
