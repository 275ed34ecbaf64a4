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
 * <p>Java class for anonymous complex type</p>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "exactSearchAsRecordApisResult",
    "status"
})
@XmlRootElement(name = "ExactSearchAsRecordApisResponse")
public class ExactSearchAsRecordApisResponse
    implements Serializable
{

    // Each list item becomes its own repeated ExactSearchAsRecordApisResult element; there is no
    // wrapper element around them.
    @XmlElement(name = "ExactSearchAsRecordApisResult", required = true)
    protected List<RecordApiType> exactSearchAsRecordApisResult;
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the exactSearchAsRecordApisResult property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the exactSearchAsRecordApisResult property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getExactSearchAsRecordApisResult().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link RecordApiType }
     * 
     * 
     */
    public List<RecordApiType> getExactSearchAsRecordApisResult() {
        // Created lazily so callers never get null; an absent element and an empty list both end
        // up as an empty list.
        if (exactSearchAsRecordApisResult == null) {
            exactSearchAsRecordApisResult = new ArrayList<RecordApiType>();
        }
        // The live list is returned, not a copy; it is the only way to fill this property, as
        // there is no setter.
        return this.exactSearchAsRecordApisResult;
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
