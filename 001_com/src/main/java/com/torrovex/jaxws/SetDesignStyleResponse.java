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
    "setDesignStyleResult"
})
@XmlRootElement(name = "SetDesignStyleResponse")
public class SetDesignStyleResponse
    implements Serializable
{

    // The capitalised element name must match the schema for the result to unmarshal.
    @XmlElement(name = "SetDesignStyleResult", required = true)
    protected StatusType setDesignStyleResult;

    /**
     * Gets the value of the setDesignStyleResult property.
     * 
     * @return
     *     possible object is
     *     {@link StatusType }
     *     
     */
    public StatusType getSetDesignStyleResult() {
        return setDesignStyleResult;
    }

    /**
     * Sets the value of the setDesignStyleResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link StatusType }
     *     
     */
    public void setSetDesignStyleResult(StatusType value) {
        // Null omits the required element on marshal.
        this.setDesignStyleResult = value;
    }

}
