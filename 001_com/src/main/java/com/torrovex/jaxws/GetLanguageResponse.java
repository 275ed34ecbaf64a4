package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"getLanguageResult", "status"})
@XmlRootElement(name = "GetLanguageResponse")
public class GetLanguageResponse implements Serializable {

    // A single string result under a capitalised element name.
    @XmlElement(name = "GetLanguageResult", required = true)
    protected String getLanguageResult;

    // Required status element, placed after the result.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the getLanguageResult property.
     *
     * @return String
     * possible object is
     * String
     */
    public String getGetLanguageResult() {
        // Null if the element was absent. An empty element gives an empty string.
        return getLanguageResult;
    }

    /**
     * Sets the value of the getLanguageResult property.
     * allowed object is
     * String
     */
    public void setGetLanguageResult(String value) {
        // Not validated. Null omits the element.
        this.getLanguageResult = value;
    }

    /**
     * Gets the value of the status property.
     *
     * @return possible object is
     * {@link StatusType }
     */
    public StatusType getStatus() {
        return status;
    }

    /**
     * Sets the value of the status property.
     * allowed object is
     * {@link StatusType }
     */
    public void setStatus(StatusType value) {
        this.status = value;
    }

}
