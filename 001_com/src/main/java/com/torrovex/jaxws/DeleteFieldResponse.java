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
    "deleteFieldResult"
})
@XmlRootElement(name = "DeleteFieldResponse")
public class DeleteFieldResponse
    implements Serializable
{

    // The element name is given explicitly as DeleteFieldResult, so the Java field can be renamed
    // freely.
    @XmlElement(name = "DeleteFieldResult", required = true)
    protected StatusType deleteFieldResult;

    /**
     * Gets the value of the deleteFieldResult property.
     * 
     * @return
     *     possible object is
     *     {@link com.torrovex.jaxws.StatusType }
     *     
     */
    public StatusType getDeleteFieldResult() {
        // Null if the element was missing from the XML.
        return deleteFieldResult;
    }

    /**
     * Sets the value of the deleteFieldResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link com.torrovex.jaxws.StatusType }
     *     
     */
    public void setDeleteFieldResult(StatusType value) {
        this.deleteFieldResult = value;
    }

}
