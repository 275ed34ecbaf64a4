package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * <p>Java class for Message complex type: one message of a message domain, its text keyed by the message ID.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Message", propOrder = {
    "value"
})
public class MessageType
    implements Serializable
{

    // The text content of the Message element, not a child element. The message ID travels
    // separately in the Id attribute.
    @XmlValue
    protected String value;
    // The attribute is named Id with a capital I. It is required only in the schema, so the field
    // may be null after unmarshalling.
    @XmlAttribute(name = "Id", required = true)
    protected String id;

    /**
     * Gets the value of the value property.
     * 
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the value of the value property.
     * 
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Gets the value of the id property.
     * 
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     * 
     */
    public void setId(String value) {
        this.id = value;
    }

}
