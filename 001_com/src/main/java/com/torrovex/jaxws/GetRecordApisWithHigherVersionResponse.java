package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getRecordApisWithHigherVersionResult",
    "status"
})
@XmlRootElement(name = "GetRecordApisWithHigherVersionResponse")
public class GetRecordApisWithHigherVersionResponse
    implements Serializable
{

    // The element name is given explicitly with a capital letter, and each record is a repeated
    // element.
    @XmlElement(name = "GetRecordApisWithHigherVersionResult", required = true)
    protected List<RecordApiType> getRecordApisWithHigherVersionResult;
    // Required in the schema, yet not enforced in this class.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the getRecordApisWithHigherVersionResult property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the getRecordApisWithHigherVersionResult property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getGetRecordApisWithHigherVersionResult().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link RecordApiType }
     * 
     * 
     */
    public List<RecordApiType> getGetRecordApisWithHigherVersionResult() {
        // Lazy creation means a response with no matching records gives an empty list, never null.
        if (getRecordApisWithHigherVersionResult == null) {
            // There is no setter, so all changes go through this live list.
            getRecordApisWithHigherVersionResult = new ArrayList<RecordApiType>();
        }
        return this.getRecordApisWithHigherVersionResult;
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
