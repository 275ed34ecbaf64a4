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
    "getArchiveNodeDescResult",
    "status"
})
@XmlRootElement(name = "GetArchiveNodeDescResponse")
public class GetArchiveNodeDescResponse implements Serializable {

    // This holds a single description object, not a list, so it comes with a plain setter, and
    // null leaves the element out.
    @XmlElement(name = "GetArchiveNodeDescResult", required = true)
    protected ArchiveDescType getArchiveNodeDescResult;
    // Status is marshalled after the result element.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the getArchiveNodeDescResult property.
     * 
     * @return
     *     possible object is
     *     {@link ArchiveDescType }
     *     
     */
    public ArchiveDescType getGetArchiveNodeDescResult() {
        // This returns the bound object itself, so changes made to it are marshalled with this
        // response.
        return getArchiveNodeDescResult;
    }

    /**
     * Sets the value of the getArchiveNodeDescResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link ArchiveDescType }
     *     
     */
    public void setGetArchiveNodeDescResult(ArchiveDescType value) {
        this.getArchiveNodeDescResult = value;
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
