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
 *         &lt;element name="MoveRecordResult" type="StatusType"/>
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
    "moveRecordResult"
})
@XmlRootElement(name = "MoveRecordResponse")
public class MoveRecordResponse
    implements Serializable
{

    // Explicit capitalised element name; changing the field name leaves the wire format unchanged.
    @XmlElement(name = "MoveRecordResult", required = true)
    protected StatusType moveRecordResult;

    /**
     * Gets the value of the moveRecordResult property.
     * 
     * @return
     *     possible object is
     *     {@link StatusType }
     *     
     */
    public StatusType getMoveRecordResult() {
        // Null when the element was absent from the response.
        return moveRecordResult;
    }

    /**
     * Sets the value of the moveRecordResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link StatusType }
     *     
     */
    public void setMoveRecordResult(StatusType value) {
        this.moveRecordResult = value;
    }

}
