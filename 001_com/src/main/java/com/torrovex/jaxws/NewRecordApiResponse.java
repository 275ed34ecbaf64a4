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
    "newRecordApiResult",
    "status"
})
@XmlRootElement(name = "NewRecordApiResponse")
public class NewRecordApiResponse
    implements Serializable
{

    // The XmlElement name, not the field name, defines the wire element; same result type as the
    // FI post variant.
    @XmlElement(name = "NewRecordApiResult", required = true)
    protected RecordApiType newRecordApiResult;
    // A response without status yields null here.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the newRecordApiResult property.
     * 
     * @return
     *     possible object is
     *     {@link RecordApiType }
     *     
     */
    public RecordApiType getNewRecordApiResult() {
        return newRecordApiResult;
    }

    /**
     * Sets the value of the newRecordApiResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link RecordApiType }
     *     
     */
    public void setNewRecordApiResult(RecordApiType value) {
        this.newRecordApiResult = value;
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
