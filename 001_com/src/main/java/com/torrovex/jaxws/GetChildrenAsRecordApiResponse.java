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
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getChildrenAsRecordApiResult",
    "status"
})
@XmlRootElement(name = "GetChildrenAsRecordApiResponse")
public class GetChildrenAsRecordApiResponse implements Serializable {

    // Each RecordApiType is marshalled as its own repeated GetChildrenAsRecordApiResult element,
    // and the list is filled through its getter.
    @XmlElement(name = "GetChildrenAsRecordApiResult", required = true)
    protected List<RecordApiType> getChildrenAsRecordApiResult;
    // Status is marshalled after all of the record elements.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the getChildrenAsRecordApiResult property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the getChildrenAsRecordApiResult property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getGetChildrenAsRecordApiResult().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link RecordApiType }
     * 
     * 
     */
    public List<RecordApiType> getGetChildrenAsRecordApiResult() {
        // Lazy creation means no children gives an empty list, never null.
        if (getChildrenAsRecordApiResult == null) {
            getChildrenAsRecordApiResult = new ArrayList<RecordApiType>();
        }
        // The returned list is the one that gets marshalled, so any edits the caller makes to it
        // are sent.
        return this.getChildrenAsRecordApiResult;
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
