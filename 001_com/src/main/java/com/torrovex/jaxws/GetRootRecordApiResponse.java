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
    "getRootRecordApiResult",
    "status"
})
@XmlRootElement(name = "GetRootRecordApiResponse")
public class GetRootRecordApiResponse
    implements Serializable
{

    // Unlike the other results, this one is nillable, so a null value is written as an element
    // marked nil instead of being left out.
    @XmlElement(name = "GetRootRecordApiResult", nillable = true, required = true)
    protected RecordApiType getRootRecordApiResult;
    // This is sent next to a result that may be nil; null here is not checked.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the getRootRecordApiResult property.
     * 
     * @return
     *     possible object is
     *     {@link RecordApiType }
     *     
     */
    public RecordApiType getGetRootRecordApiResult() {
        return getRootRecordApiResult;
    }

    /**
     * Sets the value of the getRootRecordApiResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link RecordApiType }
     *     
     */
    public void setGetRootRecordApiResult(RecordApiType value) {
        this.getRootRecordApiResult = value;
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
