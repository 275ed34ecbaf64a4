package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * &lt;p&gt;Java class for anonymous complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "setFavoritesResult"
})
@XmlRootElement(name = "SetFavoritesResponse")
public class SetFavoritesResponse
    implements Serializable
{

    // Element name differs in case from the field and is fixed by the schema.
    @XmlElement(name = "SetFavoritesResult", required = true)
    protected StatusType setFavoritesResult;

    /**
     * Gets the value of the setFavoritesResult property.
     * 
     * @return
     *     possible object is
     *     {@link StatusType }
     *     
     */
    public StatusType getSetFavoritesResult() {
        return setFavoritesResult;
    }

    /**
     * Sets the value of the setFavoritesResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link StatusType }
     *     
     */
    public void setSetFavoritesResult(StatusType value) {
        // Null produces no element although the schema requires one.
        this.setFavoritesResult = value;
    }

}
