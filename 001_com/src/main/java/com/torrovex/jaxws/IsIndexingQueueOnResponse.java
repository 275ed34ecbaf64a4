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
 *         &lt;element name="IsIndexingQueueOnResult" type="{http://www.w3.org/2001/XMLSchema}boolean" nillable="true" form="qualified"/>
 *         &lt;element name="status" type="{http://filero.com}StringStatusType"/>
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
    "isIndexingQueueOnResult",
    "status"
})
@XmlRootElement(name = "IsIndexingQueueOnResponse")
public class IsIndexingQueueOnResponse
    implements Serializable
{

    // A boxed Boolean with nillable set, so the result can arrive as xsi:nil and read back as
    // null; callers must check for null before unboxing.
    @XmlElement(name = "IsIndexingQueueOnResult", required = true, type = Boolean.class, nillable = true)
    protected Boolean isIndexingQueueOnResult;
    // Required status of type StringStatusType, sent after the result.
    @XmlElement(required = true)
    protected StringStatusType status;

    /**
     * Gets the value of the isIndexingQueueOnResult property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isIsIndexingQueueOnResult() {
        // May return null when the response carried a nil result.
        return isIndexingQueueOnResult;
    }

    /**
     * Sets the value of the isIndexingQueueOnResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setIsIndexingQueueOnResult(Boolean value) {
        this.isIndexingQueueOnResult = value;
    }

    /**
     * Gets the value of the status property.
     * 
     * @return
     *     possible object is
     *     {@link StringStatusType }
     *     
     */
    public StringStatusType getStatus() {
        return status;
    }

    /**
     * Sets the value of the status property.
     * 
     * @param value
     *     allowed object is
     *     {@link StringStatusType }
     *     
     */
    public void setStatus(StringStatusType value) {
        this.status = value;
    }

}
