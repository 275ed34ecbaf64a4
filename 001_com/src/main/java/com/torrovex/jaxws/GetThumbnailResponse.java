package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getThumbnailResult",
    "status"
})
@XmlRootElement(name = "GetThumbnailResponse")
public class GetThumbnailResponse implements Serializable {

    // The explicit name maps this field to the capitalised element GetThumbnailResult, so the XML
    // element name differs from the Java field name.
    @XmlElement(name = "GetThumbnailResult", required = true)
    protected StreamType getThumbnailResult;
    // The status is returned next to the result. A caller should read it before trusting
    // getThumbnailResult, which may be null if the element was absent.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the getThumbnailResult property.
     * 
     * @return
     *     possible object is
     *     {@link StreamType }
     *     
     */
    public StreamType getGetThumbnailResult() {
        return getThumbnailResult;
    }

    /**
     * Sets the value of the getThumbnailResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link StreamType }
     *     
     */
    public void setGetThumbnailResult(StreamType value) {
        this.getThumbnailResult = value;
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
