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
 *         &lt;element name="AddDocumentResult" type="StatusType"/>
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
    "addDocumentResult"
})
@XmlRootElement(name = "AddDocumentResponse")
public class AddDocumentResponse
    implements Serializable
{

    // The XML element name must match the schema exactly, since binding is done on the capitalised
    // name.
    @XmlElement(name = "AddDocumentResult", required = true)
    protected StatusType addDocumentResult;

    /**
     * Gets the value of the addDocumentResult property.
     * 
     * @return
     *     possible object is
     *     {@link StatusType }
     *     
     */
    public StatusType getAddDocumentResult() {
        return addDocumentResult;
    }

    /**
     * Sets the value of the addDocumentResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link StatusType }
     *     
     */
    public void setAddDocumentResult(StatusType value) {
        // Stored as given without a copy or null check.
        this.addDocumentResult = value;
    }

}
