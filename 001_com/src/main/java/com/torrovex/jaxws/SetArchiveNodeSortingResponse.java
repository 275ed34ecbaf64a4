package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper for SetArchiveNodeSorting, carrying only a status.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "setArchiveNodeSortingResult"
})
@XmlRootElement(name = "SetArchiveNodeSortingResponse")
public class SetArchiveNodeSortingResponse
    implements Serializable
{

    // The capitalised element name must match the schema reply element exactly.
    @XmlElement(name = "SetArchiveNodeSortingResult", required = true)
    protected StatusType setArchiveNodeSortingResult;

    /**
     * Gets the value of the setArchiveNodeSortingResult property.
     * 
     * @return
     *     possible object is
     *     {@link StatusType }
     *     
     */
    public StatusType getSetArchiveNodeSortingResult() {
        // Null when the server omitted the result, so callers need to check it.
        return setArchiveNodeSortingResult;
    }

    /**
     * Sets the value of the setArchiveNodeSortingResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link StatusType }
     *     
     */
    public void setSetArchiveNodeSortingResult(StatusType value) {
        this.setArchiveNodeSortingResult = value;
    }

}
