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
 *         &lt;element name="CirculateRecordResult" type="Status"/>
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
    "circulateRecordResult"
})
@XmlRootElement(name = "CirculateRecordResponse")
public class CirculateRecordResponse
    implements Serializable
{

    // This is the response root for CirculateRecord, with its single required Status result.
    @XmlElement(name = "CirculateRecordResult", required = true)
    protected StatusType circulateRecordResult;

    /**
     * Gets the value of the circulateRecordResult property.
     * 
     * @return
     *     possible object is
     *     {@link StatusType }
     *     
     */
    public StatusType getCirculateRecordResult() {
        // Check for null before reading the status.
        return circulateRecordResult;
    }

    /**
     * Sets the value of the circulateRecordResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link StatusType }
     *     
     */
    public void setCirculateRecordResult(StatusType value) {
        // The status object is stored by reference.
        this.circulateRecordResult = value;
    }

}
