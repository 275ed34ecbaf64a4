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
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getFILAreaItemsResult",
    "status"
})
@XmlRootElement(name = "GetFILAreaItemsResponse")
public class GetFILAreaItemsResponse
    implements Serializable
{

    // Required result holding the array wrapper for the items. It comes before status in the
    // element order.
    @XmlElement(name = "GetFILAreaItemsResult", required = true)
    protected ArrayOfFilAreaItemType getFILAreaItemsResult;
    // Status is written after the result and is required by the schema.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the getFILAreaItemsResult property.
     *
     * @return
     *     possible object is
     *     {@link ArrayOfFilAreaItemType }
     *
     */
    public ArrayOfFilAreaItemType getGetFILAreaItemsResult() {
        // Returns the stored wrapper or null; this getter creates nothing on its own.
        return getFILAreaItemsResult;
    }

    /**
     * Sets the value of the getFILAreaItemsResult property.
     *
     * @param value
     *     allowed object is
     *     {@link ArrayOfFilAreaItemType }
     *
     */
    public void setGetFILAreaItemsResult(ArrayOfFilAreaItemType value) {
        this.getFILAreaItemsResult = value;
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
