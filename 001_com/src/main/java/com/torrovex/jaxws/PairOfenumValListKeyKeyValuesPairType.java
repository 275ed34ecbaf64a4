package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Adds a required enumValListKey attribute to KeyValuesPairType. The content comes from the
 * superclass, so there is no propOrder here.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PairOfenumValListKeyKeyValuesPair")
public class PairOfenumValListKeyKeyValuesPairType
    extends KeyValuesPairType
    implements Serializable
{

    /**
     * This is an attribute, so it is not an element in the inherited content sequence.
     */
    @XmlAttribute(name = "enumValListKey", required = true)
    protected String enumValListKey;

    /**
     * Gets the value of the enumValListKey property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getEnumValListKey() {
        return enumValListKey;
    }

    /**
     * Sets the value of the enumValListKey property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setEnumValListKey(String value) {
        this.enumValListKey = value;
    }

}
