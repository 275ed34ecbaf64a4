package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Get current catalog version string
 * Получить версию каталога
 * 
 * <p>Java class for anonymous complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getCurrentCatalogVersionResult",
    "status"
})
@XmlRootElement(name = "GetCurrentCatalogVersionResponse")
public class GetCurrentCatalogVersionResponse
    implements Serializable
{

    /**
     * Версия каталога
     */
    @XmlElement(name = "GetCurrentCatalogVersionResult", required = true)
    protected String getCurrentCatalogVersionResult;
    // status comes after the version string in propOrder.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the getCurrentCatalogVersionResult property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getGetCurrentCatalogVersionResult() {
        // The version string is returned unparsed. It is null when the element was absent, and
        // empty when the element was sent empty.
        return getCurrentCatalogVersionResult;
    }

    /**
     * Sets the value of the getCurrentCatalogVersionResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setGetCurrentCatalogVersionResult(String value) {
        // No format is enforced on the version string here.
        this.getCurrentCatalogVersionResult = value;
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
