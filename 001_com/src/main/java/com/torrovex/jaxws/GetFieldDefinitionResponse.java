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
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getFieldDefinitionResult",
    "status"
})
@XmlRootElement(name = "GetFieldDefinitionResponse")
public class GetFieldDefinitionResponse
    implements Serializable
{

    // Required result holding the field definition, placed before status.
    @XmlElement(name = "GetFieldDefinitionResult", required = true)
    protected FieldDefinitionType getFieldDefinitionResult;
    // Status is required and is the second element.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the getFieldDefinitionResult property.
     *
     * @return
     *     possible object is
     *     {@link FieldDefinitionType }
     *
     */
    public FieldDefinitionType getGetFieldDefinitionResult() {
        // Null when the element was absent or the setter was given null.
        return getFieldDefinitionResult;
    }

    /**
     * Sets the value of the getFieldDefinitionResult property.
     *
     * @param value
     *     allowed object is
     *     {@link FieldDefinitionType }
     *
     */
    public void setGetFieldDefinitionResult(FieldDefinitionType value) {
        this.getFieldDefinitionResult = value;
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
