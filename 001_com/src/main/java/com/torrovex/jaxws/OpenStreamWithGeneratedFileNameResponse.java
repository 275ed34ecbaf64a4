package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response for OpenStreamWithGeneratedFileName. It returns the same StreamType as OpenStream,
 * under its own capitalised result element name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "openStreamWithGeneratedFileNameResult",
    "status"
})
@XmlRootElement(name = "OpenStreamWithGeneratedFileNameResponse")
public class OpenStreamWithGeneratedFileNameResponse
    implements Serializable
{

    // The explicit name keeps the capitalised XML element. Without it JAXB would derive a
    // lower-case name from the field.
    @XmlElement(name = "OpenStreamWithGeneratedFileNameResult", required = true)
    protected StreamType openStreamWithGeneratedFileNameResult;
    @XmlElement(required = true)
    protected StringStatusType status;

    /**
     * Gets the value of the openStreamWithGeneratedFileNameResult property.
     * 
     * @return
     *     possible object is
     *     {@link StreamType }
     *     
     */
    public StreamType getOpenStreamWithGeneratedFileNameResult() {
        return openStreamWithGeneratedFileNameResult;
    }

    /**
     * Sets the value of the openStreamWithGeneratedFileNameResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link StreamType }
     *     
     */
    public void setOpenStreamWithGeneratedFileNameResult(StreamType value) {
        this.openStreamWithGeneratedFileNameResult = value;
    }

    /**
     * Gets the value of the status property.
     * 
     * @return
     *     possible object is
     *     {@link StringStatusType }
     *     
     */
    public StringStatusType getStatus() {
        return status;
    }

    /**
     * Sets the value of the status property.
     * 
     * @param value
     *     allowed object is
     *     {@link StringStatusType }
     *     
     */
    public void setStatus(StringStatusType value) {
        this.status = value;
    }

}
