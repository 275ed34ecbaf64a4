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
    "deleteFILAreaItemResult"
})
@XmlRootElement(name = "DeleteFILAreaItemResponse")
public class DeleteFILAreaItemResponse
    implements Serializable
{

    // The element name is given explicitly, so the Java field can be renamed without changing the
    // wire format.
    @XmlElement(name = "DeleteFILAreaItemResult", required = true)
    protected StatusType deleteFILAreaItemResult;

    /**
     * Gets the value of the deleteFILAreaItemResult property.
     * 
     * @return
     *     possible object is
     *     {@link com.torrovex.jaxws.StatusType }
     *     
     */
    public StatusType getDeleteFILAreaItemResult() {
        // Null if the response carried no result element.
        return deleteFILAreaItemResult;
    }

    /**
     * Sets the value of the deleteFILAreaItemResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link com.torrovex.jaxws.StatusType }
     *     
     */
    public void setDeleteFILAreaItemResult(StatusType value) {
        this.deleteFILAreaItemResult = value;
    }

}
