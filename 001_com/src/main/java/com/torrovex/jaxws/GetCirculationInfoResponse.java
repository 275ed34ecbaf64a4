package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Get circulation info
 * 
 * <p>Java class for anonymous complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getCirculationInfoResult",
    "status"
})
@XmlRootElement(name = "GetCirculationInfoResponse")
public class GetCirculationInfoResponse
    implements Serializable
{

    // The element name is given explicitly with a capital G. The Java field name differs from the
    // XML name, so both must change together.
    @XmlElement(name = "GetCirculationInfoResult", required = true)
    protected CirculationInfoType getCirculationInfoResult;
    // If status is null, the element is omitted when marshalled, even though it is marked
    // required.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the getCirculationInfoResult property.
     * 
     * @return
     *     possible object is
     *     {@link CirculationInfoType }
     *     
     */
    public CirculationInfoType getGetCirculationInfoResult() {
        // This may return null when the response carried no result element.
        return getCirculationInfoResult;
    }

    /**
     * Sets the value of the getCirculationInfoResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link CirculationInfoType }
     *     
     */
    public void setGetCirculationInfoResult(CirculationInfoType value) {
        this.getCirculationInfoResult = value;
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
