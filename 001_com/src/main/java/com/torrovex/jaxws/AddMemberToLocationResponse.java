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
 *         &lt;element name="AddMemberToLocationResult" type="StatusType"/>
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
    "addMemberToLocationResult"
})
@XmlRootElement(name = "AddMemberToLocationResponse")
public class AddMemberToLocationResponse
    implements Serializable
{

    // The capitalised element name comes from the schema and must stay in step with it.
    @XmlElement(name = "AddMemberToLocationResult", required = true)
    protected StatusType addMemberToLocationResult;

    /**
     * Gets the value of the addMemberToLocationResult property.
     * 
     * @return
     *     possible object is
     *     {@link StatusType }
     *     
     */
    public StatusType getAddMemberToLocationResult() {
        return addMemberToLocationResult;
    }

    /**
     * Sets the value of the addMemberToLocationResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link StatusType }
     *     
     */
    public void setAddMemberToLocationResult(StatusType value) {
        // Stored as given without checks.
        this.addMemberToLocationResult = value;
    }

}
