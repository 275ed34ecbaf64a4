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
    "openFILAreaDocumentResult",
    "status"
})
@XmlRootElement(name = "OpenFILAreaDocumentResponse")
public class OpenFILAreaDocumentResponse
    implements Serializable
{

    // Element name is capitalised as the schema requires; same result type as
    // OpenDocumentResponse.
    @XmlElement(name = "OpenFILAreaDocumentResult", required = true)
    protected StreamType openFILAreaDocumentResult;
    // A missing status unmarshals to null rather than failing.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the openFILAreaDocumentResult property.
     * 
     * @return
     *     possible object is
     *     {@link StreamType }
     *     
     */
    public StreamType getOpenFILAreaDocumentResult() {
        return openFILAreaDocumentResult;
    }

    /**
     * Sets the value of the openFILAreaDocumentResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link StreamType }
     *     
     */
    public void setOpenFILAreaDocumentResult(StreamType value) {
        this.openFILAreaDocumentResult = value;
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
