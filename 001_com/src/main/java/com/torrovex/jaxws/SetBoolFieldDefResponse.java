package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response for SetBoolFieldDef, holding one status element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "setBoolFieldDefResult"
})
@XmlRootElement(name = "SetBoolFieldDefResponse")
public class SetBoolFieldDefResponse
    implements Serializable
{

    // The element name must match the schema reply exactly, including case.
    @XmlElement(name = "SetBoolFieldDefResult", required = true)
    protected StatusType setBoolFieldDefResult;

    /**
     * Gets the value of the setBoolFieldDefResult property.
     * 
     * @return
     *     possible object is
     *     {@link StatusType }
     *     
     */
    public StatusType getSetBoolFieldDefResult() {
        // Null if the reply omitted the result element.
        return setBoolFieldDefResult;
    }

    /**
     * Sets the value of the setBoolFieldDefResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link StatusType }
     *     
     */
    public void setSetBoolFieldDefResult(StatusType value) {
        this.setBoolFieldDefResult = value;
    }

}
