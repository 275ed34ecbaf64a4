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
    "getRecordApisResult",
    "status"
})
@XmlRootElement(name = "GetRecordApisResponse")
public class GetRecordApisResponse
    implements Serializable
{

    // The element name is explicit with a capital letter, and each record becomes a repeated
    // element of that name.
    @XmlElement(name = "GetRecordApisResult", required = true)
    protected List<RecordApiType> getRecordApisResult;
    // Required in the schema, but never checked here.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the getRecordApisResult property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the getRecordApisResult property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getGetRecordApisResult().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link RecordApiType }
     * 
     * 
     */
    public List<RecordApiType> getGetRecordApisResult() {
        // Because of lazy creation the getter never returns null, even when the response held no
        // records.
        if (getRecordApisResult == null) {
            // Both callers and the unmarshaller use this one mutable list, which is why no setter
            // exists.
            getRecordApisResult = new ArrayList<RecordApiType>();
        }
        return this.getRecordApisResult;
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
