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
 *         &lt;element name="ChangeRecordOwnerResult" type="Status"/>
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
    "changeRecordOwnerResult"
})
@XmlRootElement(name = "ChangeRecordOwnerResponse")
public class ChangeRecordOwnerResponse
    implements Serializable
{

    // This is the response root for ChangeRecordOwner. The single required result element is
    // carried under its capitalised name.
    @XmlElement(name = "ChangeRecordOwnerResult", required = true)
    protected StatusType changeRecordOwnerResult;

    /**
     * Gets the value of the changeRecordOwnerResult property.
     * 
     * @return
     *     possible object is
     *     {@link StatusType }
     *     
     */
    public StatusType getChangeRecordOwnerResult() {
        // A caller should check for null before reading the status.
        return changeRecordOwnerResult;
    }

    /**
     * Sets the value of the changeRecordOwnerResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link StatusType }
     *     
     */
    public void setChangeRecordOwnerResult(StatusType value) {
        // The status object is stored by reference.
        this.changeRecordOwnerResult = value;
    }

}
