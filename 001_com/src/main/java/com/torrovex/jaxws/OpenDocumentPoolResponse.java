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
    "openDocumentPoolResult",
    "status"
})
@XmlRootElement(name = "OpenDocumentPoolResponse")
public class OpenDocumentPoolResponse
    implements Serializable
{

    // Each list entry is written as a repeated element with this name, without an enclosing
    // wrapper element.
    @XmlElement(name = "OpenDocumentPoolResult", required = true)
    protected List<DocPoolEntryType> openDocumentPoolResult;
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the openDocumentPoolResult property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the openDocumentPoolResult property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getOpenDocumentPoolResult().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link DocPoolEntryType }
     * 
     * 
     * @return
     *     The returned list may not be null.
     */
    public List<DocPoolEntryType> getOpenDocumentPoolResult() {
        // Lazily creates the list so callers never get null; an absent element therefore reads as
        // an empty list, and the returned list is live, so edits change what is marshalled.
        if (openDocumentPoolResult == null) {
            openDocumentPoolResult = new ArrayList<DocPoolEntryType>();
        }
        return openDocumentPoolResult;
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
