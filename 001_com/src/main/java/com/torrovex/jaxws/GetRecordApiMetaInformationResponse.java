/*
 * Response body for a record meta-information query, returning key/value pairs plus a status,
 * mapped to XML by JAXB through its fields.
 */
package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getRecordApiMetaInformationResult",
    "status"
})
@XmlRootElement(name = "GetRecordApiMetaInformationResponse")
public class GetRecordApiMetaInformationResponse implements Serializable{

    // The list maps to a repeated GetRecordApiMetaInformationResult element, one per pair, with no
    // wrapping element around them.
    @XmlElement(name = "GetRecordApiMetaInformationResult", required = true)
    protected List<KeyValuePairType> getRecordApiMetaInformationResult;
    @XmlElement(required = true)
    protected StatusType status;

    public List<KeyValuePairType> getGetRecordApiMetaInformationResult() {
        // Creates an empty list on first access so the getter never returns null. Callers fill the
        // returned live list, since there is no setter.
        if (getRecordApiMetaInformationResult == null) {
            getRecordApiMetaInformationResult = new ArrayList<KeyValuePairType>();
        }
        return this.getRecordApiMetaInformationResult;
    }

    public StatusType getStatus() {
        return status;
    }

    public void setStatus(StatusType value) {
        this.status = value;
    }

}
