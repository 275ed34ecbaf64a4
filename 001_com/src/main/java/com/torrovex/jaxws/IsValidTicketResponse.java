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
 *         &lt;element name="IsValidTicketResult" type="{http://www.w3.org/2001/XMLSchema}boolean" form="qualified"/>
 *         &lt;element name="status" type="{http://filero.com}StatusType"/>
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
    "isValidTicketResult",
    "status"
})
@XmlRootElement(name = "IsValidTicketResponse")
public class IsValidTicketResponse
    implements Serializable
{

    // A primitive boolean, so an absent result element leaves the default false, the same as an
    // invalid answer.
    @XmlElement(name = "IsValidTicketResult")
    protected boolean isValidTicketResult;
    // Required status that follows the result.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the isValidTicketResult property.
     * 
     */
    public boolean isIsValidTicketResult() {
        return isValidTicketResult;
    }

    /**
     * Sets the value of the isValidTicketResult property.
     * 
     */
    public void setIsValidTicketResult(boolean value) {
        this.isValidTicketResult = value;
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
