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
 *         &lt;element name="AddOfficeTemplateToArchivesResult" type="StatusType"/>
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
    "addOfficeTemplateToArchivesResult"
})
@XmlRootElement(name = "AddOfficeTemplateToArchivesResponse")
public class AddOfficeTemplateToArchivesResponse
    implements Serializable
{

    // Only the status result is returned; the name attribute ties the camel-case field to the
    // schema element.
    @XmlElement(name = "AddOfficeTemplateToArchivesResult", required = true)
    protected StatusType addOfficeTemplateToArchivesResult;

    /**
     * Gets the value of the addOfficeTemplateToArchivesResult property.
     * 
     * @return
     *     possible object is
     *     {@link StatusType }
     *     
     */
    public StatusType getAddOfficeTemplateToArchivesResult() {
        return addOfficeTemplateToArchivesResult;
    }

    /**
     * Sets the value of the addOfficeTemplateToArchivesResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link StatusType }
     *     
     */
    public void setAddOfficeTemplateToArchivesResult(StatusType value) {
        // Stored as given; null drops the required element.
        this.addOfficeTemplateToArchivesResult = value;
    }

}
