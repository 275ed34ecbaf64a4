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
    "explainRecordApiMetaInformationResult",
    "status"
})
@XmlRootElement(name = "ExplainRecordApiMetaInformationResponse")
public class ExplainRecordApiMetaInformationResponse
    implements Serializable
{

    // Each string is written as its own repeated element with no wrapper; list order is kept.
    @XmlElement(name = "ExplainRecordApiMetaInformationResult", required = true)
    protected List<String> explainRecordApiMetaInformationResult;
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the explainRecordApiMetaInformationResult property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the explainRecordApiMetaInformationResult property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getExplainRecordApiMetaInformationResult().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getExplainRecordApiMetaInformationResult() {
        // Created on first access so the getter never returns null; an absent element reads as an
        // empty list.
        if (explainRecordApiMetaInformationResult == null) {
            explainRecordApiMetaInformationResult = new ArrayList<String>();
        }
        // Live list; additions and removals change this object directly, which is why no setter
        // exists.
        return this.explainRecordApiMetaInformationResult;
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
