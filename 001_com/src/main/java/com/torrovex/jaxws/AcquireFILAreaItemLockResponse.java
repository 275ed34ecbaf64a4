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
 *         &lt;element name="AcquireFILAreaItemLockResult" type="StatusType"/>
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
    "acquireFILAreaItemLockResult"
})
@XmlRootElement(name = "AcquireFILAreaItemLockResponse")
public class AcquireFILAreaItemLockResponse
    implements Serializable
{

    // The element name is capitalised to match the schema, while the Java field is camel case;
    // renaming either breaks binding unless the name attribute follows.
    @XmlElement(name = "AcquireFILAreaItemLockResult", required = true)
    protected StatusType acquireFILAreaItemLockResult;

    /**
     * Gets the value of the acquireFILAreaItemLockResult property.
     * 
     * @return
     *     possible object is
     *     {@link StatusType }
     *     
     */
    public StatusType getAcquireFILAreaItemLockResult() {
        return acquireFILAreaItemLockResult;
    }

    /**
     * Sets the value of the acquireFILAreaItemLockResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link StatusType }
     *     
     */
    public void setAcquireFILAreaItemLockResult(StatusType value) {
        // No copy or check is made, so a null value marshals with the required element omitted.
        this.acquireFILAreaItemLockResult = value;
    }

}
