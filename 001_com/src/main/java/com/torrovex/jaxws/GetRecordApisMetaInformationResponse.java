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
    "getRecordApisMetaInformationResult",
    "status"
})
@XmlRootElement(name = "GetRecordApisMetaInformationResponse")
public class GetRecordApisMetaInformationResponse
    implements Serializable
{

    // The element name is explicit with a capital letter; the XML name does not depend on the
    // field name.
    @XmlElement(name = "GetRecordApisMetaInformationResult", required = true)
    protected List<KeyValuePairsWIdType> getRecordApisMetaInformationResult;
    // Required in the schema, but this class does not enforce it.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the getRecordApisMetaInformationResult property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the getRecordApisMetaInformationResult property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getGetRecordApisMetaInformationResult().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link KeyValuePairsWIdType }
     * 
     * 
     */
    public List<KeyValuePairsWIdType> getGetRecordApisMetaInformationResult() {
        // This is created on first access, so callers can add to it right away and never get null.
        if (getRecordApisMetaInformationResult == null) {
            // With no setter, the list must be changed in place; after unmarshalling it holds one
            // entry per result element.
            getRecordApisMetaInformationResult = new ArrayList<KeyValuePairsWIdType>();
        }
        return this.getRecordApisMetaInformationResult;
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
