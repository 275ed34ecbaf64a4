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
 *         &lt;element name="AddDocumentPoolEntryToRecordResult" type="StatusType"/>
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
    "addDocumentPoolEntryToRecordResult"
})
@XmlRootElement(name = "AddDocumentPoolEntryToRecordResponse")
public class AddDocumentPoolEntryToRecordResponse
    implements Serializable
{

    // Only the result element is carried; the field name and XML name differ in case, tied by the
    // name attribute.
    @XmlElement(name = "AddDocumentPoolEntryToRecordResult", required = true)
    protected StatusType addDocumentPoolEntryToRecordResult;

    /**
     * Gets the value of the addDocumentPoolEntryToRecordResult property.
     * 
     * @return
     *     possible object is
     *     {@link StatusType }
     *     
     */
    public StatusType getAddDocumentPoolEntryToRecordResult() {
        return addDocumentPoolEntryToRecordResult;
    }

    /**
     * Sets the value of the addDocumentPoolEntryToRecordResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link StatusType }
     *     
     */
    public void setAddDocumentPoolEntryToRecordResult(StatusType value) {
        // Stored as given; a null leaves the required element out.
        this.addDocumentPoolEntryToRecordResult = value;
    }

}
