package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response for SetClassDef, holding a string-bearing status.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "setClassDefResult"
})
@XmlRootElement(name = "SetClassDefResponse")
public class SetClassDefResponse
    implements Serializable
{

    // The element name must match the schema reply, including case.
    @XmlElement(name = "SetClassDefResult", required = true)
    protected StringStatusType setClassDefResult;

    /**
     * Gets the value of the setClassDefResult property.
     * 
     * @return
     *     possible object is
     *     {@link StringStatusType }
     *     
     */
    public StringStatusType getSetClassDefResult() {
        // Null when the reply omitted the result element.
        return setClassDefResult;
    }

    /**
     * Sets the value of the setClassDefResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link StringStatusType }
     *     
     */
    public void setSetClassDefResult(StringStatusType value) {
        this.setClassDefResult = value;
    }

}
