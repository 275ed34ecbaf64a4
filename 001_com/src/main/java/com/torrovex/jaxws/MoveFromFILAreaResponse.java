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
 *         &lt;element name="MoveFromFILAreaResult" type="StatusType"/>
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
    "moveFromFILAreaResult"
})
@XmlRootElement(name = "MoveFromFILAreaResponse")
public class MoveFromFILAreaResponse
    implements Serializable
{

    // The single result element is capitalised explicitly to match MoveFromFILAreaResult in the
    // schema.
    @XmlElement(name = "MoveFromFILAreaResult", required = true)
    protected StatusType moveFromFILAreaResult;

    /**
     * Gets the value of the moveFromFILAreaResult property.
     * 
     * @return
     *     possible object is
     *     {@link StatusType }
     *     
     */
    public StatusType getMoveFromFILAreaResult() {
        // Can be null if the response did not contain the result element.
        return moveFromFILAreaResult;
    }

    /**
     * Sets the value of the moveFromFILAreaResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link StatusType }
     *     
     */
    public void setMoveFromFILAreaResult(StatusType value) {
        this.moveFromFILAreaResult = value;
    }

}
