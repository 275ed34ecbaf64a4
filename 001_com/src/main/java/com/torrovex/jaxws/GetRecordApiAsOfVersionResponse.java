/*
 * Response body for the versioned record fetch: a single record result followed by a status, bound
 * to XML through the fields.
 */
package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getRecordApiAsOfVersionResult",
    "status"
})
@XmlRootElement(name = "GetRecordApiAsOfVersionResponse")
public class GetRecordApiAsOfVersionResponse implements Serializable{

    // The element name GetRecordApiAsOfVersionResult is set here, so it differs from the lowercase
    // field name used in Java.
    @XmlElement(name = "GetRecordApiAsOfVersionResult", required = true)
    protected RecordApiType getRecordApiAsOfVersionResult;
    @XmlElement(required = true)
    protected StatusType status;

    public RecordApiType getGetRecordApiAsOfVersionResult() {
        return getRecordApiAsOfVersionResult;
    }


    // Replaces the result reference outright; passing null clears it.
    public void setGetRecordApiAsOfVersionResult(RecordApiType value) {
        this.getRecordApiAsOfVersionResult = value;
    }

  
    public StatusType getStatus() {
        return status;
    }


    public void setStatus(StatusType value) {
        this.status = value;
    }

}
