package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Get client stream by id
 * Получить клиентский поток по id
 * 
 * <p>Java class for anonymous complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getClientStreamResult",
    "status"
})
@XmlRootElement(name = "GetClientStreamResponse")
public class GetClientStreamResponse
    implements Serializable
{

    /**
     * Клиентский поток
     */
    @XmlElement(name = "GetClientStreamResult", required = true)
    protected StreamType getClientStreamResult;
    // status follows the stream result on the wire.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the getClientStreamResult property.
     * 
     * @return
     *     possible object is
     *     {@link StreamType }
     *     
     */
    public StreamType getGetClientStreamResult() {
        // This may return null if the response had no result element.
        return getClientStreamResult;
    }

    /**
     * Sets the value of the getClientStreamResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link StreamType }
     *     
     */
    public void setGetClientStreamResult(StreamType value) {
        this.getClientStreamResult = value;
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
