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
    "setActAsImpersonationEnabledResult"
})
@XmlRootElement(name = "SetActAsImpersonationEnabledResponse")
public class SetActAsImpersonationEnabledResponse
    implements Serializable
{

    // The element name is capitalised and fixed by the name attribute; the field name does not
    // affect the XML.
    @XmlElement(name = "SetActAsImpersonationEnabledResult", required = true)
    protected StatusType setActAsImpersonationEnabledResult;

    /**
     * Gets the value of the setActAsImpersonationEnabledResult property.
     * 
     * @return
     *     possible object is
     *     {@link StatusType }
     *     
     */
    public StatusType getSetActAsImpersonationEnabledResult() {
        // Returns the stored StatusType, or null when the response carried none.
        return setActAsImpersonationEnabledResult;
    }

    /**
     * Sets the value of the setActAsImpersonationEnabledResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link StatusType }
     *     
     */
    public void setSetActAsImpersonationEnabledResult(StatusType value) {
        this.setActAsImpersonationEnabledResult = value;
    }

}
