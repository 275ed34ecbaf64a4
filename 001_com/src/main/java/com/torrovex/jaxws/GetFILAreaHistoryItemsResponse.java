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
    "getFILAreaHistoryItemsResult",
    "status"
})
@XmlRootElement(name = "GetFILAreaHistoryItemsResponse")
public class GetFILAreaHistoryItemsResponse
    implements Serializable
{

    // Required and placed first by propOrder. The list wrapper type is held as a single object, so
    // a null here means the element is missing, not that it holds an empty list.
    @XmlElement(name = "GetFILAreaHistoryItemsResult", required = true)
    protected ArrayOfFilAreaHistoryType getFILAreaHistoryItemsResult;
    // Status follows the result in element order and is required by the schema.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the getFILAreaHistoryItemsResult property.
     *
     * @return
     *     possible object is
     *     {@link ArrayOfFilAreaHistoryType }
     *
     */
    public ArrayOfFilAreaHistoryType getGetFILAreaHistoryItemsResult() {
        // May be null when the response lacked the element or the setter was given null.
        return getFILAreaHistoryItemsResult;
    }

    /**
     * Sets the value of the getFILAreaHistoryItemsResult property.
     *
     * @param value
     *     allowed object is
     *     {@link ArrayOfFilAreaHistoryType }
     *
     */
    public void setGetFILAreaHistoryItemsResult(ArrayOfFilAreaHistoryType value) {
        this.getFILAreaHistoryItemsResult = value;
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
