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
 *         &lt;element name="IsValidClassNameResult" type="{http://www.w3.org/2001/XMLSchema}boolean" form="qualified"/>
 *         &lt;element name="status" type="{http://filero.com}StringStatusType"/>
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
    "isValidClassNameResult",
    "status"
})
@XmlRootElement(name = "IsValidClassNameResponse")
public class IsValidClassNameResponse
    implements Serializable
{

    // A primitive boolean, unlike the nillable Boolean in IsIndexingQueueOnResponse, so a missing
    // element reads as false and cannot be told apart from a real false.
    @XmlElement(name = "IsValidClassNameResult")
    protected boolean isValidClassNameResult;
    // Required status that follows the result in the sequence.
    @XmlElement(required = true)
    protected StringStatusType status;

    /**
     * Gets the value of the isValidClassNameResult property.
     * 
     */
    public boolean isIsValidClassNameResult() {
        return isValidClassNameResult;
    }

    /**
     * Sets the value of the isValidClassNameResult property.
     * 
     */
    public void setIsValidClassNameResult(boolean value) {
        this.isValidClassNameResult = value;
    }

    /**
     * Gets the value of the status property.
     * 
     * @return
     *     possible object is
     *     {@link StringStatusType }
     *     
     */
    public StringStatusType getStatus() {
        return status;
    }

    /**
     * Sets the value of the status property.
     * 
     * @param value
     *     allowed object is
     *     {@link StringStatusType }
     *     
     */
    public void setStatus(StringStatusType value) {
        this.status = value;
    }

}
