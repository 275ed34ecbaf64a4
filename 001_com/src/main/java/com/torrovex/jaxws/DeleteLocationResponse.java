package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type</p>.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "deleteLocationResult"
})
@XmlRootElement(name = "DeleteLocationResponse")
public class DeleteLocationResponse
    implements Serializable
{

    // The element name is given explicitly, so renaming the field leaves the XML unchanged.
    @XmlElement(name = "DeleteLocationResult", required = true)
    protected StatusType deleteLocationResult;

    /**
     * Gets the value of the deleteLocationResult property.
     * 
     * @return
     *     possible object is
     *     {@link com.torrovex.jaxws.StatusType }
     *     
     */
    public StatusType getDeleteLocationResult() {
        // Null if the element was missing from the response.
        return deleteLocationResult;
    }

    /**
     * Sets the value of the deleteLocationResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link com.torrovex.jaxws.StatusType }
     *     
     */
    public void setDeleteLocationResult(StatusType value) {
        this.deleteLocationResult = value;
    }

}
