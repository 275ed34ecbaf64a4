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
    "deleteClassResult"
})
@XmlRootElement(name = "DeleteClassResponse")
public class DeleteClassResponse
    implements Serializable
{

    // This result is a StringStatusType, unlike the StatusType the other delete responses return.
    @XmlElement(name = "DeleteClassResult", required = true)
    protected StringStatusType deleteClassResult;

    /**
     * Gets the value of the deleteClassResult property.
     * 
     * @return
     *     possible object is
     *     {@link com.torrovex.jaxws.StringStatusType }
     *     
     */
    public StringStatusType getDeleteClassResult() {
        // Null if DeleteClassResult was absent in the XML.
        return deleteClassResult;
    }

    /**
     * Sets the value of the deleteClassResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link com.torrovex.jaxws.StringStatusType }
     *     
     */
    public void setDeleteClassResult(StringStatusType value) {
        this.deleteClassResult = value;
    }

}
