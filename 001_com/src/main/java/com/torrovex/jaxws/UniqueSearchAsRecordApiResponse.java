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
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="UniqueSearchAsRecordApiResult" type="RecordApi"/>
 *         &lt;element name="status" type="Status"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "uniqueSearchAsRecordApiResult",
    "status"
})
@XmlRootElement(name = "UniqueSearchAsRecordApiResponse")
public class UniqueSearchAsRecordApiResponse
    implements Serializable
{

    // The Java name is camelCase while the XML element is capitalized; the name attribute keeps
    // them apart, so both must change together.
    @XmlElement(name = "UniqueSearchAsRecordApiResult", required = true)
    protected RecordApiType uniqueSearchAsRecordApiResult;
    // Required Status element that follows the result, as fixed by propOrder.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the uniqueSearchAsRecordApiResult property.
     * 
     * @return
     *     possible object is
     *     {@link RecordApiType }
     *     
     */
    public RecordApiType getUniqueSearchAsRecordApiResult() {
        // Null if the response carried no result element, since unmarshalling does not enforce
        // required.
        return uniqueSearchAsRecordApiResult;
    }

    /**
     * Sets the value of the uniqueSearchAsRecordApiResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link RecordApiType }
     *     
     */
    public void setUniqueSearchAsRecordApiResult(RecordApiType value) {
        // Stored by reference and not copied.
        this.uniqueSearchAsRecordApiResult = value;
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
