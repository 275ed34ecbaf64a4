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
 *         &lt;element name="UpdateFILAreaDocumentResult" type="Status"/>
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
    "updateFILAreaDocumentResult"
})
@XmlRootElement(name = "UpdateFILAreaDocumentResponse")
public class UpdateFILAreaDocumentResponse
    implements Serializable
{

    // The explicit name keeps the capitalized XML element mapped to this camelCase field.
    @XmlElement(name = "UpdateFILAreaDocumentResult", required = true)
    protected StatusType updateFILAreaDocumentResult;

    /**
     * Gets the value of the updateFILAreaDocumentResult property.
     * 
     * @return
     *     possible object is
     *     {@link StatusType }
     *     
     */
    public StatusType getUpdateFILAreaDocumentResult() {
        // Null if the response lacked the result element.
        return updateFILAreaDocumentResult;
    }

    /**
     * Sets the value of the updateFILAreaDocumentResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link StatusType }
     *     
     */
    public void setUpdateFILAreaDocumentResult(StatusType value) {
        // Stored by reference and not copied.
        this.updateFILAreaDocumentResult = value;
    }

}
