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
    "deleteSearchResultIdResult"
})
@XmlRootElement(name = "DeleteSearchResultIdResponse")
public class DeleteSearchResultIdResponse
    implements Serializable
{

    // The element name is fixed by the annotation, so the field can be renamed without affecting
    // the XML.
    @XmlElement(name = "DeleteSearchResultIdResult", required = true)
    protected StatusType deleteSearchResultIdResult;

    /**
     * Gets the value of the deleteSearchResultIdResult property.
     * 
     * @return
     *     possible object is
     *     {@link com.torrovex.jaxws.StatusType }
     *     
     */
    public StatusType getDeleteSearchResultIdResult() {
        // Null when DeleteSearchResultIdResult is missing.
        return deleteSearchResultIdResult;
    }

    /**
     * Sets the value of the deleteSearchResultIdResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link com.torrovex.jaxws.StatusType }
     *     
     */
    public void setDeleteSearchResultIdResult(StatusType value) {
        this.deleteSearchResultIdResult = value;
    }

}
