package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response for SetClassCirculation, carrying a string-bearing status.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "setClassCirculationResult"
})
@XmlRootElement(name = "SetClassCirculationResponse")
public class SetClassCirculationResponse
    implements Serializable
{

    // The element name is case-sensitive. The result type is StringStatusType.
    @XmlElement(name = "SetClassCirculationResult", required = true)
    protected StringStatusType setClassCirculationResult;

    /**
     * Gets the value of the setClassCirculationResult property.
     * 
     * @return
     *     possible object is
     *     {@link StringStatusType }
     *     
     */
    public StringStatusType getSetClassCirculationResult() {
        // Null if the reply omitted the result.
        return setClassCirculationResult;
    }

    /**
     * Sets the value of the setClassCirculationResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link StringStatusType }
     *     
     */
    public void setSetClassCirculationResult(StringStatusType value) {
        this.setClassCirculationResult = value;
    }

}
