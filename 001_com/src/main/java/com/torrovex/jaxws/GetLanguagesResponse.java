package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/*
 * <p>Java class for anonymous complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"getLanguagesResult", "status"})
@XmlRootElement(name = "GetLanguagesResponse")
public class GetLanguagesResponse implements Serializable {

    // Each language becomes a repeated GetLanguagesResult element.
    @XmlElement(name = "GetLanguagesResult", required = true)
    protected List<String> getLanguagesResult;

    @XmlElement(required = true)
    protected StatusType status;

    // Never returns null, because the list is created lazily. There is no setter, so callers add
    // to the returned list.
    public List<String> getGetLanguagesResult() {
        // Null and empty both produce no elements.
        if (getLanguagesResult == null) {
            getLanguagesResult = new ArrayList<>();
        }
        return getLanguagesResult;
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
