package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type</p>.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "deleteOfficeTemplateResult"
})
@XmlRootElement(name = "DeleteOfficeTemplateResponse")
public class DeleteOfficeTemplateResponse
    implements Serializable
{

    // The element name is fixed by the annotation as DeleteOfficeTemplateResult, so the Java field
    // can be renamed freely.
    @XmlElement(name = "DeleteOfficeTemplateResult", required = true)
    protected StatusType deleteOfficeTemplateResult;

    /**
     * Gets the value of the deleteOfficeTemplateResult property.
     * 
     * @return
     *     possible object is
     *     {@link com.torrovex.jaxws.StatusType }
     *     
     */
    public StatusType getDeleteOfficeTemplateResult() {
        // Null when the response lacks this element.
        return deleteOfficeTemplateResult;
    }

    /**
     * Sets the value of the deleteOfficeTemplateResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link com.torrovex.jaxws.StatusType }
     *     
     */
    public void setDeleteOfficeTemplateResult(StatusType value) {
        this.deleteOfficeTemplateResult = value;
    }

}
