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
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getFieldTypeIconsResult",
    "status"
})
@XmlRootElement(name = "GetFieldTypeIconsResponse")
public class GetFieldTypeIconsResponse
    implements Serializable
{

    // A repeated element with no wrapper: each StreamType becomes its own GetFieldTypeIconsResult
    // element. There is no setter; JAXB fills the list through the field.
    @XmlElement(name = "GetFieldTypeIconsResult", required = true)
    protected List<StreamType> getFieldTypeIconsResult;
    // Status comes after all the icon elements.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the getFieldTypeIconsResult property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the getFieldTypeIconsResult property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getGetFieldTypeIconsResult().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link StreamType }
     *
     *
     */
    public List<StreamType> getGetFieldTypeIconsResult() {
        // Creates the list lazily, so callers never get null. A response with no icons yields an
        // empty list.
        if (getFieldTypeIconsResult == null) {
            // After this, the field is non-null, so marshalling writes zero elements rather than
            // skipping the property.
            getFieldTypeIconsResult = new ArrayList<StreamType>();
        }
        // This is the live list; adding or removing items changes the response directly.
        return this.getFieldTypeIconsResult;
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
