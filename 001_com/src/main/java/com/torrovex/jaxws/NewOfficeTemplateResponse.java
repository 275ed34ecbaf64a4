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
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "newOfficeTemplateResult",
    "status"
})
@XmlRootElement(name = "NewOfficeTemplateResponse")
public class NewOfficeTemplateResponse
    implements Serializable
{

    // Element name is capitalised to match the schema; changing it breaks compatibility with the
    // service.
    @XmlElement(name = "NewOfficeTemplateResult", required = true)
    protected OfficeTemplateType newOfficeTemplateResult;
    // Unmarshals to null when the element is missing, since required is not checked by default.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the newOfficeTemplateResult property.
     * 
     * @return
     *     possible object is
     *     {@link OfficeTemplateType }
     *     
     */
    public OfficeTemplateType getNewOfficeTemplateResult() {
        return newOfficeTemplateResult;
    }

    /**
     * Sets the value of the newOfficeTemplateResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link OfficeTemplateType }
     *     
     */
    public void setNewOfficeTemplateResult(OfficeTemplateType value) {
        this.newOfficeTemplateResult = value;
    }

    /**
     * Gets the value of the status property.
     * 
     * @return
     *     possible object is
     *     {@link StatusType }
     *     
     */
    public StatusType getStatus() {
        return status;
    }

    /**
     * Sets the value of the status property.
     * 
     * @param value
     *     allowed object is
     *     {@link StatusType }
     *     
     */
    public void setStatus(StatusType value) {
        this.status = value;
    }

}
