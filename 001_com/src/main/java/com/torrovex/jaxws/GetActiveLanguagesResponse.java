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
    "getActiveLanguagesResult",
    "status"
})
@XmlRootElement(name = "GetActiveLanguagesResponse")
public class GetActiveLanguagesResponse implements Serializable {

    // Each entry is marshalled as its own GetActiveLanguagesResult element, so a repeated element
    // name here means a list of several values, not one value.
    @XmlElement(name = "GetActiveLanguagesResult", required = true)
    protected List<String> getActiveLanguagesResult;
    // Status is marshalled after all of the result elements, in the order fixed by propOrder.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the getActiveLanguagesResult property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the getActiveLanguagesResult property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getGetActiveLanguagesResult().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getGetActiveLanguagesResult() {
        // The list is created lazily, so this getter never returns null. An unmarshalled response
        // with no result elements therefore yields an empty list.
        if (getActiveLanguagesResult == null) {
            getActiveLanguagesResult = new ArrayList<String>();
        }
        // This is the live list held by the response, so callers fill it through add rather than
        // through a setter.
        return this.getActiveLanguagesResult;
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
