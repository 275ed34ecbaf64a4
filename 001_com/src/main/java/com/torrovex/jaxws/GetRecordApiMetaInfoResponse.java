package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response carrying a single RecordApiMetaInfoType result, which is distinct from the key/value
 * list returned by GetRecordApiMetaInformation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getRecordApiMetaInfoResult",
    "status"
})
@XmlRootElement(name = "GetRecordApiMetaInfoResponse")
public class GetRecordApiMetaInfoResponse implements Serializable{

    // Not nillable, so a null value leaves the element out.
    @XmlElement(name = "GetRecordApiMetaInfoResult", required = true)
    protected RecordApiMetaInfoType getRecordApiMetaInfoResult;
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Obtiene el valor de la propiedad getRecordApiMetaInfoResult.
     * 
     * @return
     *     possible object is
     *     {@link RecordApiMetaInfoType }
     *     
     */
    public RecordApiMetaInfoType getGetRecordApiMetaInfoResult() {
        // May be null when the element was absent.
        return getRecordApiMetaInfoResult;
    }

    /**
     * Define el valor de la propiedad getRecordApiMetaInfoResult.
     * 
     * @param value
     *     allowed object is
     *     {@link RecordApiMetaInfoType }
     *     
     */
    public void setGetRecordApiMetaInfoResult(RecordApiMetaInfoType value) {
        this.getRecordApiMetaInfoResult = value;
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
