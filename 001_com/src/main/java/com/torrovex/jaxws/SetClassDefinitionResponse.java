package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response for SetClassDefinition, holding a string-bearing status.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "setClassDefinitionResult"
})
@XmlRootElement(name = "SetClassDefinitionResponse")
public class SetClassDefinitionResponse
    implements Serializable
{

    // The capitalised element name ties this field to the schema reply element.
    @XmlElement(name = "SetClassDefinitionResult", required = true)
    protected StringStatusType setClassDefinitionResult;

    /**
     * Gets the value of the setClassDefinitionResult property.
     * 
     * @return
     *     possible object is
     *     {@link StringStatusType }
     *     
     */
    public StringStatusType getSetClassDefinitionResult() {
        // Returns null if the reply had no result element.
        return setClassDefinitionResult;
    }

    /**
     * Sets the value of the setClassDefinitionResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link StringStatusType }
     *     
     */
    public void setSetClassDefinitionResult(StringStatusType value) {
        this.setClassDefinitionResult = value;
    }

}
