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
    "getRecordApiMetaInfosResult",
    "status"
})
@XmlRootElement(name = "GetRecordApiMetaInfosResponse")
public class GetRecordApiMetaInfosResponse
    implements Serializable
{

    // The element name is given explicitly because it starts with a capital letter, which the
    // field name does not; renaming the field leaves the XML unchanged.
    @XmlElement(name = "GetRecordApiMetaInfosResult", required = true)
    protected List<RecordApiMetaInfoType> getRecordApiMetaInfosResult;
    // Required in the schema, but nothing in this class checks that it is set.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the getRecordApiMetaInfosResult property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the getRecordApiMetaInfosResult property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getGetRecordApiMetaInfosResult().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link RecordApiMetaInfoType }
     * 
     * 
     */
    public List<RecordApiMetaInfoType> getGetRecordApiMetaInfosResult() {
        // The list is created lazily, so the getter never returns null and an empty list is
        // marshalled with no result elements.
        if (getRecordApiMetaInfosResult == null) {
            // There is no setter, so callers and the unmarshaller both fill this same list in
            // place.
            getRecordApiMetaInfosResult = new ArrayList<RecordApiMetaInfoType>();
        }
        return this.getRecordApiMetaInfosResult;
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
