package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper. The result element name is capitalised explicitly, so the Java field name does
 * not drive the XML name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "openStreamResult",
    "status"
})
@XmlRootElement(name = "OpenStreamResponse")
public class OpenStreamResponse
    implements Serializable
{

    // The element is required by the schema, but nothing here prevents a null value at runtime.
    @XmlElement(name = "OpenStreamResult", required = true)
    protected StreamType openStreamResult;
    // Status is repeated in the response, matching the status element in the request.
    @XmlElement(required = true)
    protected StringStatusType status;

    /**
     * Gets the value of the openStreamResult property.
     * 
     * @return
     *     possible object is
     *     {@link StreamType }
     *     
     */
    public StreamType getOpenStreamResult() {
        return openStreamResult;
    }

    /**
     * Sets the value of the openStreamResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link StreamType }
     *     
     */
    public void setOpenStreamResult(StreamType value) {
        this.openStreamResult = value;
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
