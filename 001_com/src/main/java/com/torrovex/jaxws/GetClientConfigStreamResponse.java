package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Получить стрим с конфигурацией на клиенте
 * 
 * <p>Java class for anonymous complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getClientConfigStreamResult",
    "status"
})
@XmlRootElement(name = "GetClientConfigStreamResponse")
public class GetClientConfigStreamResponse
    implements Serializable
{

    /**
     * Стрим с конфигурацией
     */
    @XmlElement(name = "GetClientConfigStreamResult", required = true)
    protected StreamType getClientConfigStreamResult;
    // status is written after the stream result.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the getClientConfigStreamResult property.
     * 
     * @return
     *     possible object is
     *     {@link StreamType }
     *     
     */
    public StreamType getGetClientConfigStreamResult() {
        // This may return null when no result element was received.
        return getClientConfigStreamResult;
    }

    /**
     * Sets the value of the getClientConfigStreamResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link StreamType }
     *     
     */
    public void setGetClientConfigStreamResult(StreamType value) {
        // The StreamType reference is stored without a copy.
        this.getClientConfigStreamResult = value;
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
