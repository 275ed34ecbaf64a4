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
    "deleteRangeResult"
})
@XmlRootElement(name = "DeleteRangeResponse")
public class DeleteRangeResponse
    implements Serializable
{

    // The element name is fixed by the annotation, independent of the Java field name.
    @XmlElement(name = "DeleteRangeResult", required = true)
    protected StatusType deleteRangeResult;

    /**
     * Gets the value of the deleteRangeResult property.
     * 
     * @return
     *     possible object is
     *     {@link com.torrovex.jaxws.StatusType }
     *     
     */
    public StatusType getDeleteRangeResult() {
        // Null if DeleteRangeResult was absent from the XML.
        return deleteRangeResult;
    }

    /**
     * Sets the value of the deleteRangeResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link com.torrovex.jaxws.StatusType }
     *     
     */
    public void setDeleteRangeResult(StatusType value) {
        this.deleteRangeResult = value;
    }

}
