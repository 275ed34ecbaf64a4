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
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="ActivateDesignStyleResult" type="StringStatusType"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "activateDesignStyleResult"
})
@XmlRootElement(name = "ActivateDesignStyleResponse")
public class ActivateDesignStyleResponse
    implements Serializable
{

    // The result uses StringStatusType, unlike the StatusType results of the other responses here,
    // so callers read a different result shape.
    @XmlElement(name = "ActivateDesignStyleResult", required = true)
    protected StringStatusType activateDesignStyleResult;

    /**
     * Gets the value of the activateDesignStyleResult property.
     * 
     * @return
     *     possible object is
     *     {@link StringStatusType }
     *     
     */
    public StringStatusType getActivateDesignStyleResult() {
        return activateDesignStyleResult;
    }

    /**
     * Sets the value of the activateDesignStyleResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link StringStatusType }
     *     
     */
    public void setActivateDesignStyleResult(StringStatusType value) {
        // Stored as given without validation; null marshals with the required element missing.
        this.activateDesignStyleResult = value;
    }

}
