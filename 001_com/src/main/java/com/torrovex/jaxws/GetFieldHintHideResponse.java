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
    "getFieldHintHideResult",
    "status"
})
@XmlRootElement(name = "GetFieldHintHideResponse")
public class GetFieldHintHideResponse
    implements Serializable
{

    // A Boolean wrapper with nillable set, so the result has three states. It can be true, false,
    // or null, which is written as xsi:nil="true". Callers must not unbox it blindly.
    @XmlElement(name = "GetFieldHintHideResult", required = true, type = Boolean.class, nillable = true)
    protected Boolean getFieldHintHideResult;
    // Status follows the result and is required.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the getFieldHintHideResult property.
     *
     * @return
     *     possible object is
     *     {@link Boolean }
     *
     */
    public Boolean isGetFieldHintHideResult() {
        // Uses the "is" prefix but returns Boolean; it may return null, and unboxing that throws
        // NullPointerException.
        return getFieldHintHideResult;
    }

    /**
     * Sets the value of the getFieldHintHideResult property.
     *
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *
     */
    public void setGetFieldHintHideResult(Boolean value) {
        this.getFieldHintHideResult = value;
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
