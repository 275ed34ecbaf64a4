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
    "getStreamMetaDataResult",
    "status"
})
@XmlRootElement(name = "GetStreamMetaDataResponse")
public class GetStreamMetaDataResponse
    implements Serializable
{

    // The explicit capitalised element name fixes the XML name apart from the field name.
    @XmlElement(name = "GetStreamMetaDataResult", required = true)
    protected StreamMetaDataType getStreamMetaDataResult;
    // This is required in the schema; the result may be null if the element was missing when
    // unmarshalled.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the getStreamMetaDataResult property.
     * 
     * @return
     *     possible object is
     *     {@link StreamMetaDataType }
     *     
     */
    public StreamMetaDataType getGetStreamMetaDataResult() {
        return getStreamMetaDataResult;
    }

    /**
     * Sets the value of the getStreamMetaDataResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link StreamMetaDataType }
     *     
     */
    public void setGetStreamMetaDataResult(StreamMetaDataType value) {
        this.getStreamMetaDataResult = value;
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
