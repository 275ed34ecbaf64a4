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
    "newFiPostRecordApiResult",
    "status"
})
@XmlRootElement(name = "NewFiPostRecordApiResponse")
public class NewFiPostRecordApiResponse
    implements Serializable
{

    // The XML element name is capitalised while the Java field is not, so renaming the field alone
    // leaves the wire format unchanged; changing the name here changes what peers must send.
    @XmlElement(name = "NewFiPostRecordApiResult", required = true)
    protected RecordApiType newFiPostRecordApiResult;
    // Marked required, but JAXB by default does not validate on unmarshal, so a response without a
    // status element still yields a null here.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the newFiPostRecordApiResult property.
     * 
     * @return
     *     possible object is
     *     {@link RecordApiType }
     *     
     */
    public RecordApiType getNewFiPostRecordApiResult() {
        return newFiPostRecordApiResult;
    }

    /**
     * Sets the value of the newFiPostRecordApiResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link RecordApiType }
     *     
     */
    public void setNewFiPostRecordApiResult(RecordApiType value) {
        this.newFiPostRecordApiResult = value;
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
