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
@XmlType(name = "", propOrder = {"getGroupMemberNamesResult", "status"})
@XmlRootElement(name = "GetGroupMemberNamesResponse")
public class GetGroupMemberNamesResponse implements Serializable {
    // Each list entry becomes a repeated GetGroupMemberNamesResult element. There is no wrapper
    // element around them.
    @XmlElement(name = "GetGroupMemberNamesResult", required = true)
    protected List<String> getGroupMemberNamesResult;

    @XmlElement(required = true)
    protected StatusType status;

    // Created lazily, so this never returns null. There is no setter, so callers add to the
    // returned live list instead.
    public List<String> getGetGroupMemberNamesResult() {
        // An empty list marshals to no elements, the same as null.
        if (getGroupMemberNamesResult == null) {
            getGroupMemberNamesResult = new ArrayList<>();
        }
        return getGroupMemberNamesResult;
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
