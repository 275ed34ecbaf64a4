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
    "deleteNFUResult"
})
@XmlRootElement(name = "DeleteNFUResponse")
public class DeleteNFUResponse
    implements Serializable
{

    // The element name is fixed by the annotation, so the field can be renamed without affecting
    // the XML.
    @XmlElement(name = "DeleteNFUResult", required = true)
    protected StatusType deleteNFUResult;

    /**
     * Gets the value of the deleteNFUResult property.
     * 
     * @return
     *     possible object is
     *     {@link com.torrovex.jaxws.StatusType }
     *     
     */
    public StatusType getDeleteNFUResult() {
        // Null when the response lacks DeleteNFUResult.
        return deleteNFUResult;
    }

    /**
     * Sets the value of the deleteNFUResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link com.torrovex.jaxws.StatusType }
     *     
     */
    public void setDeleteNFUResult(StatusType value) {
        this.deleteNFUResult = value;
    }

}
