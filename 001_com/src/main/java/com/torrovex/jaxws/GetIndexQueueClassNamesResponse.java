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
@XmlType(name = "", propOrder = {"getIndexQueueClassNamesResult", "status"})
@XmlRootElement(name = "GetIndexQueueClassNamesResponse")
public class GetIndexQueueClassNamesResponse implements Serializable {

    // Each class name becomes one repeated element, with no wrapper element.
    @XmlElement(name = "GetIndexQueueClassNamesResult", required = true)
    protected List<String> getIndexQueueClassNamesResult;

    @XmlElement(required = true)
    protected StatusType status;

    // Created on first access, so it never returns null. Callers fill the live list because there
    // is no setter.
    public List<String> getGetIndexQueueClassNamesResult() {
        // An empty list and a null list both marshal to zero elements.
        if (getIndexQueueClassNamesResult == null) {
            getIndexQueueClassNamesResult = new ArrayList<>();
        }
        return getIndexQueueClassNamesResult;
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
