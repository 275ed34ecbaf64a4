/*
 * Response wrapper for the re-save call, marshalled as a ReSaveRecordResponse root element that
 * holds one status result.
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
        "reSaveRecordResult"
})
@XmlRootElement(name = "ReSaveRecordResponse")
public class ReSaveRecordResponse
        implements Serializable
{

    // The element name is set explicitly to the capitalised ReSaveRecordResult. The field name
    // alone would give a lowercase element.
    @XmlElement(name = "ReSaveRecordResult", required = true)
    protected StatusType reSaveRecordResult;

    public StatusType getReSaveRecordResult() {
        return reSaveRecordResult;
    }

    public void setReSaveRecordResult(StatusType value) {
        this.reSaveRecordResult = value;
    }

}
