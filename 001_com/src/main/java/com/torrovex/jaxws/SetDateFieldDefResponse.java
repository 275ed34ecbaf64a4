package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * &lt;p&gt;Java class for anonymous complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "setDateFieldDefResult"
})
@XmlRootElement(name = "SetDateFieldDefResponse")
public class SetDateFieldDefResponse
    implements Serializable
{

    // Element name is capitalised unlike the field; keep both in sync with the schema.
    @XmlElement(name = "SetDateFieldDefResult", required = true)
    protected StatusType setDateFieldDefResult;

    /**
     * Gets the value of the setDateFieldDefResult property.
     * 
     * @return
     *     possible object is
     *     {@link StatusType }
     *     
     */
    public StatusType getSetDateFieldDefResult() {
        return setDateFieldDefResult;
    }

    /**
     * Sets the value of the setDateFieldDefResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link StatusType }
     *     
     */
    public void setSetDateFieldDefResult(StatusType value) {
        // Null here leaves out an element the schema requires.
        this.setDateFieldDefResult = value;
    }

}
