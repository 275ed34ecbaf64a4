package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type</p>.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "deleteArchiveNodeResult"
})
@XmlRootElement(name = "DeleteArchiveNodeResponse")
public class DeleteArchiveNodeResponse
    implements Serializable
{

    // The element name is given explicitly, so renaming the field keeps the wire name
    // DeleteArchiveNodeResult.
    @XmlElement(name = "DeleteArchiveNodeResult", required = true)
    protected StatusType deleteArchiveNodeResult;

    /**
     * Gets the value of the deleteArchiveNodeResult property.
     * 
     * @return
     *     possible object is
     *     {@link com.torrovex.jaxws.StatusType }
     *     
     */
    public StatusType getDeleteArchiveNodeResult() {
        // Null if the response carried no DeleteArchiveNodeResult element, since required is not
        // checked on unmarshal by default.
        return deleteArchiveNodeResult;
    }

    /**
     * Sets the value of the deleteArchiveNodeResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link com.torrovex.jaxws.StatusType }
     *     
     */
    public void setDeleteArchiveNodeResult(StatusType value) {
        this.deleteArchiveNodeResult = value;
    }

}
