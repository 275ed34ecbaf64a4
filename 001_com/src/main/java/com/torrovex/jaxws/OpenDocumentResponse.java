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
    "openDocumentResult",
    "status"
})
@XmlRootElement(name = "OpenDocumentResponse")
public class OpenDocumentResponse
    implements Serializable
{

    // The capitalised element name must match the schema; the field name does not matter on the
    // wire.
    @XmlElement(name = "OpenDocumentResult", required = true)
    protected StreamType openDocumentResult;
    // Null when absent from the response.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the openDocumentResult property.
     * 
     * @return
     *     possible object is
     *     {@link StreamType }
     *     
     */
    public StreamType getOpenDocumentResult() {
        return openDocumentResult;
    }

    /**
     * Sets the value of the openDocumentResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link StreamType }
     *     
     */
    public void setOpenDocumentResult(StreamType value) {
        this.openDocumentResult = value;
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
