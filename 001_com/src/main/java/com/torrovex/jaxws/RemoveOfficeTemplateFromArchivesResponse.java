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
    "removeOfficeTemplateFromArchivesResult"
})
@XmlRootElement(name = "RemoveOfficeTemplateFromArchivesResponse")
public class RemoveOfficeTemplateFromArchivesResponse
    implements Serializable
{

    // The capitalised element name differs from the field name, so only the name attribute
    // controls the XML tag. required affects the schema only; the field can still be null when
    // read.
    @XmlElement(name = "RemoveOfficeTemplateFromArchivesResult", required = true)
    protected StatusType removeOfficeTemplateFromArchivesResult;

    /**
     * Gets the value of the removeOfficeTemplateFromArchivesResult property.
     * 
     * @return
     *     possible object is
     *     {@link StatusType }
     *     
     */
    public StatusType getRemoveOfficeTemplateFromArchivesResult() {
        // Gives back the live StatusType reference, not a copy.
        return removeOfficeTemplateFromArchivesResult;
    }

    /**
     * Sets the value of the removeOfficeTemplateFromArchivesResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link StatusType }
     *     
     */
    public void setRemoveOfficeTemplateFromArchivesResult(StatusType value) {
        this.removeOfficeTemplateFromArchivesResult = value;
    }

}
