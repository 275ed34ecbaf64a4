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
 *         &lt;element name="UpdateDocumentResult" type="Status"/>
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
    "updateDocumentResult"
})
@XmlRootElement(name = "UpdateDocumentResponse")
public class UpdateDocumentResponse
    implements Serializable
{

    // The XML element name is capitalized and differs from the field name; the name attribute
    // keeps the mapping.
    @XmlElement(name = "UpdateDocumentResult", required = true)
    protected StatusType updateDocumentResult;

    /**
     * Gets the value of the updateDocumentResult property.
     * 
     * @return
     *     possible object is
     *     {@link StatusType }
     *     
     */
    public StatusType getUpdateDocumentResult() {
        // Null if the response body lacked the result element.
        return updateDocumentResult;
    }

    /**
     * Sets the value of the updateDocumentResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link StatusType }
     *     
     */
    public void setUpdateDocumentResult(StatusType value) {
        // Stored as given and not copied.
        this.updateDocumentResult = value;
    }

}
