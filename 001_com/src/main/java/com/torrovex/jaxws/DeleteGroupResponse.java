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
    "deleteGroupResult"
})
@XmlRootElement(name = "DeleteGroupResponse")
public class DeleteGroupResponse
    implements Serializable
{

    // The element name is fixed in the annotation, independent of the Java field name.
    @XmlElement(name = "DeleteGroupResult", required = true)
    protected StatusType deleteGroupResult;

    /**
     * Gets the value of the deleteGroupResult property.
     * 
     * @return
     *     possible object is
     *     {@link com.torrovex.jaxws.StatusType }
     *     
     */
    public StatusType getDeleteGroupResult() {
        // Null when the response had no DeleteGroupResult element.
        return deleteGroupResult;
    }

    /**
     * Sets the value of the deleteGroupResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link com.torrovex.jaxws.StatusType }
     *     
     */
    public void setDeleteGroupResult(StatusType value) {
        this.deleteGroupResult = value;
    }

}
