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
 *         &lt;element name="MoveToFILAreaResult" type="StatusType"/>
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
    "moveToFILAreaResult"
})
@XmlRootElement(name = "MoveToFILAreaResponse")
public class MoveToFILAreaResponse
    implements Serializable
{

    // Explicit name maps to the capitalised MoveToFILAreaResult element.
    @XmlElement(name = "MoveToFILAreaResult", required = true)
    protected StatusType moveToFILAreaResult;

    /**
     * Gets the value of the moveToFILAreaResult property.
     * 
     * @return
     *     possible object is
     *     {@link StatusType }
     *     
     */
    public StatusType getMoveToFILAreaResult() {
        // Returns null if the response lacked the result element.
        return moveToFILAreaResult;
    }

    /**
     * Sets the value of the moveToFILAreaResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link StatusType }
     *     
     */
    public void setMoveToFILAreaResult(StatusType value) {
        this.moveToFILAreaResult = value;
    }

}
