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
@XmlType(name = "", propOrder = {"getGroupNamesResult", "status"})
@XmlRootElement(name = "GetGroupNamesResponse")
public class GetGroupNamesResponse implements Serializable {
    // The element name is capitalised, and each string is emitted as its own repeated element.
    @XmlElement(name = "GetGroupNamesResult", required = true)
    protected List<String> getGroupNamesResult;

    @XmlElement(required = true)
    protected StatusType status;

    // Never returns null, because a missing list is created on first access. Fill it through this
    // live reference, since there is no setter.
    public List<String> getGetGroupNamesResult() {
        // Null and empty both marshal as zero elements.
        if (getGroupNamesResult == null) {
            getGroupNamesResult = new ArrayList<>();
        }
        return getGroupNamesResult;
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
