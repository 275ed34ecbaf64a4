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
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="SortSearchAsRecordApisResult" type="RecordApi" maxOccurs="unbounded"/>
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
    "sortSearchAsRecordApisResult",
    "status"
})
@XmlRootElement(name = "SortSearchAsRecordApisResponse")
public class SortSearchAsRecordApisResponse
    implements Serializable
{

    // The schema has maxOccurs unbounded with no minOccurs, so at least one result is expected,
    // yet an empty list marshals to no elements at all.
    @XmlElement(name = "SortSearchAsRecordApisResult", required = true)
    protected List<RecordApiType> sortSearchAsRecordApisResult;
    // The status sits after every result element, because propOrder fixes the output sequence.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the sortSearchAsRecordApisResult property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the sortSearchAsRecordApisResult property.
     * 
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getSortSearchAsRecordApisResult().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link RecordApiType }
     * 
     * 
     */
    public List<RecordApiType> getSortSearchAsRecordApisResult() {
        // The list is created lazily, so this getter never returns null and callers add results
        // straight into it; JAXB fills the same list when unmarshalling.
        if (sortSearchAsRecordApisResult == null) {
            sortSearchAsRecordApisResult = new ArrayList<RecordApiType>();
        }
        // This is the live backing list, not a copy, which is why the class has no setter for it.
        return this.sortSearchAsRecordApisResult;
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
