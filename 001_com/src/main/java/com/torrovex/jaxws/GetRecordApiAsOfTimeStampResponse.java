package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response for GetRecordApiAsOfTimeStamp. Unlike GetParentRecordApiResponse, the result here is
 * not nillable, so a null result is left out rather than written as nil.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getRecordApiAsOfTimeStampResult",
    "status"
})
@XmlRootElement(name = "GetRecordApiAsOfTimeStampResponse")
public class GetRecordApiAsOfTimeStampResponse implements Serializable{

    // Not nillable, so a null value leaves this element out entirely.
    @XmlElement(name = "GetRecordApiAsOfTimeStampResult", required = true)
    protected RecordApiType getRecordApiAsOfTimeStampResult;
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Obtiene el valor de la propiedad getRecordApiAsOfTimeStampResult.
     * 
     * @return
     *     possible object is
     *     {@link RecordApiType }
     *     
     */
    public RecordApiType getGetRecordApiAsOfTimeStampResult() {
        // May be null if the element was absent from the parsed XML.
        return getRecordApiAsOfTimeStampResult;
    }

    /**
     * Define el valor de la propiedad getRecordApiAsOfTimeStampResult.
     * 
     * @param value
     *     allowed object is
     *     {@link RecordApiType }
     *     
     */
    public void setGetRecordApiAsOfTimeStampResult(RecordApiType value) {
        // Null leaves out the element when marshalling.
        this.getRecordApiAsOfTimeStampResult = value;
    }

    /**
     * Obtiene el valor de la propiedad status.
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
     * Define el valor de la propiedad status.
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
