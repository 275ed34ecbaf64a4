package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Clase Java para anonymous complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getParentRecordApiResult",
    "status"
})
@XmlRootElement(name = "GetParentRecordApiResponse")
public class GetParentRecordApiResponse implements Serializable{

    // With nillable set, a null result is written as an empty element with xsi:nil="true" rather
    // than left out. Readers must therefore expect null on a successful parse.
    @XmlElement(name = "GetParentRecordApiResult", required = true, nillable = true)
    protected RecordApiType getParentRecordApiResult;
    // Status comes after the result, as propOrder requires.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Obtiene el valor de la propiedad getParentRecordApiResult.
     * 
     * @return
     *     possible object is
     *     {@link RecordApiType }
     *     
     */
    public RecordApiType getGetParentRecordApiResult() {
        // May be null when the element was nil.
        return getParentRecordApiResult;
    }

    /**
     * Define el valor de la propiedad getParentRecordApiResult.
     * 
     * @param value
     *     allowed object is
     *     {@link RecordApiType }
     *     
     */
    public void setGetParentRecordApiResult(RecordApiType value) {
        // Passing null makes the element go out as nil rather than be dropped.
        this.getParentRecordApiResult = value;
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
