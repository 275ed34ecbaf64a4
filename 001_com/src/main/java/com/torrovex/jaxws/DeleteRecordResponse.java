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
    "deleteRecordResult"
})
@XmlRootElement(name = "DeleteRecordResponse")
public class DeleteRecordResponse
    implements Serializable
{

    // The element name is fixed by the annotation as DeleteRecordResult.
    @XmlElement(name = "DeleteRecordResult", required = true)
    protected StatusType deleteRecordResult;

    /**
     * Gets the value of the deleteRecordResult property.
     * 
     * @return
     *     possible object is
     *     {@link com.torrovex.jaxws.StatusType }
     *     
     */
    public StatusType getDeleteRecordResult() {
        // Null if the response lacks the result element.
        return deleteRecordResult;
    }

    /**
     * Sets the value of the deleteRecordResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link com.torrovex.jaxws.StatusType }
     *     
     */
    public void setDeleteRecordResult(StatusType value) {
        this.deleteRecordResult = value;
    }

}
