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
    "getArchiveNodeIdPathResult",
    "status"
})
@XmlRootElement(name = "GetArchiveNodeIdPathResponse")
public class GetArchiveNodeIdPathResponse implements Serializable {

    // The path comes back as a single string, not as a list of ids, so any splitting of it is left
    // to the caller.
    @XmlElement(name = "GetArchiveNodeIdPathResult", required = true)
    protected String getArchiveNodeIdPathResult;
    // Status is marshalled after the path element.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the getArchiveNodeIdPathResult property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getGetArchiveNodeIdPathResult() {
        return getArchiveNodeIdPathResult;
    }

    /**
     * Sets the value of the getArchiveNodeIdPathResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setGetArchiveNodeIdPathResult(String value) {
        this.getArchiveNodeIdPathResult = value;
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
