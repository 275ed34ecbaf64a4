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
    "getCatalogPartResult",
    "status"
})
@XmlRootElement(name = "GetCatalogPartResponse")
public class GetCatalogPartResponse implements Serializable {

    // This holds a single catalog part per response. Fetching further parts takes further requests
    // with a different partNo.
    @XmlElement(name = "GetCatalogPartResult", required = true)
    protected CatalogPartType getCatalogPartResult;
    // Status is marshalled after the result element.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the getCatalogPartResult property.
     * 
     * @return
     *     possible object is
     *     {@link CatalogPartType }
     *     
     */
    public CatalogPartType getGetCatalogPartResult() {
        return getCatalogPartResult;
    }

    /**
     * Sets the value of the getCatalogPartResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link CatalogPartType }
     *     
     */
    public void setGetCatalogPartResult(CatalogPartType value) {
        this.getCatalogPartResult = value;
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
