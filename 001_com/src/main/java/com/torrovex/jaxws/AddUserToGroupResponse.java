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
 *         &lt;element name="AddUserToGroupResult" type="StatusType"/>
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
    "addUserToGroupResult"
})
@XmlRootElement(name = "AddUserToGroupResponse")
public class AddUserToGroupResponse
    implements Serializable
{

    // The element name is case-sensitive and must match the schema.
    @XmlElement(name = "AddUserToGroupResult", required = true)
    protected StatusType addUserToGroupResult;

    /**
     * Gets the value of the addUserToGroupResult property.
     * 
     * @return
     *     possible object is
     *     {@link StatusType }
     *     
     */
    public StatusType getAddUserToGroupResult() {
        return addUserToGroupResult;
    }

    /**
     * Sets the value of the addUserToGroupResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link StatusType }
     *     
     */
    public void setAddUserToGroupResult(StatusType value) {
        // No copy or check; null leaves the element out.
        this.addUserToGroupResult = value;
    }

}
