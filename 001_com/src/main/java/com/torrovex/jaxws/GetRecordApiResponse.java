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
    "getRecordApiResult",
    "status"
})
@XmlRootElement(name = "GetRecordApiResponse")
public class GetRecordApiResponse
    implements Serializable
{

    // The name is explicit so the element keeps its capitalised form whatever the field is called.
    @XmlElement(name = "GetRecordApiResult", required = true)
    protected RecordApiType getRecordApiResult;
    // The response carries its own status next to the result; the result may still be null after
    // unmarshalling if the element was missing.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the getRecordApiResult property.
     * 
     * @return
     *     possible object is
     *     {@link RecordApiType }
     *     
     */
    public RecordApiType getGetRecordApiResult() {
        return getRecordApiResult;
    }

    /**
     * Sets the value of the getRecordApiResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link RecordApiType }
     *     
     */
    public void setGetRecordApiResult(RecordApiType value) {
        this.getRecordApiResult = value;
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
