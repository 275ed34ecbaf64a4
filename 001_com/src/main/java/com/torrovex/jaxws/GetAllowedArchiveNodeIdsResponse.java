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
    "getAllowedArchiveNodeIdsResult",
    "status"
})
@XmlRootElement(name = "GetAllowedArchiveNodeIdsResponse")
public class GetAllowedArchiveNodeIdsResponse implements Serializable {

    // Unlike the other result lists, this one is not marked required, so an empty list marshals as
    // no elements at all. The type = Long.class setting makes each id bind as a boxed Long.
    @XmlElement(name = "GetAllowedArchiveNodeIdsResult", type = Long.class)
    protected List<Long> getAllowedArchiveNodeIdsResult;
    // Status follows the result elements in the XML.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the getAllowedArchiveNodeIdsResult property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the getAllowedArchiveNodeIdsResult property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getGetAllowedArchiveNodeIdsResult().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Long }
     * 
     * 
     */
    public List<Long> getGetAllowedArchiveNodeIdsResult() {
        // The null check means an empty or missing result comes back as an empty list rather than
        // as null.
        if (getAllowedArchiveNodeIdsResult == null) {
            getAllowedArchiveNodeIdsResult = new ArrayList<Long>();
        }
        // The caller gets the internal list, so any edits show up in the next marshal of this
        // response.
        return this.getAllowedArchiveNodeIdsResult;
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
