package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "removeMemberFromLocationResult"
})
@XmlRootElement(name = "RemoveMemberFromLocationResponse")
public class RemoveMemberFromLocationResponse
    implements Serializable
{

    // The element name is capitalised here while the Java field is not, so renaming the field does
    // not change the XML; changing the name attribute does. required = true makes the schema
    // expect this element, but nothing in this class stops it from staying null.
    @XmlElement(name = "RemoveMemberFromLocationResult", required = true)
    protected StatusType removeMemberFromLocationResult;

    /**
     * Gets the value of the removeMemberFromLocationResult property.
     * 
     * @return
     *     possible object is
     *     {@link StatusType }
     *     
     */
    public StatusType getRemoveMemberFromLocationResult() {
        // Returns the stored reference with no copy, so changes made to the StatusType show up in
        // this response.
        return removeMemberFromLocationResult;
    }

    /**
     * Sets the value of the removeMemberFromLocationResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link StatusType }
     *     
     */
    public void setRemoveMemberFromLocationResult(StatusType value) {
        this.removeMemberFromLocationResult = value;
    }

}
