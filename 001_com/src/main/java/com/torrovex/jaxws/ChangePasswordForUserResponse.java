package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="ChangePasswordForUserResult" type="Status"/>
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
    "changePasswordForUserResult"
})
@XmlRootElement(name = "ChangePasswordForUserResponse")
public class ChangePasswordForUserResponse
    implements Serializable
{

    // This is the response wrapper for ChangePasswordForUser. The result element is required and
    // typed Status, and the explicit name keeps its capitalised wire form.
    @XmlElement(name = "ChangePasswordForUserResult", required = true)
    protected StatusType changePasswordForUserResult;

    /**
     * Gets the value of the changePasswordForUserResult property.
     * 
     * @return
     *     possible object is
     *     {@link StatusType }
     *     
     */
    public StatusType getChangePasswordForUserResult() {
        // A caller should check for null before reading the status.
        return changePasswordForUserResult;
    }

    /**
     * Sets the value of the changePasswordForUserResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link StatusType }
     *     
     */
    public void setChangePasswordForUserResult(StatusType value) {
        // The status object is stored by reference.
        this.changePasswordForUserResult = value;
    }

}
