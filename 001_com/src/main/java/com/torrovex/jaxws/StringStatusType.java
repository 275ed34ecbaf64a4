package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for StringStatus complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="StringStatus">
 *   &lt;complexContent>
 *     &lt;extension base="Status">
 *       &lt;sequence>
 *         &lt;element name="stringId" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StringStatus", propOrder = {
    "stringId"
})
public class StringStatusType
    extends StatusType
    implements Serializable
{

    // This element is required in the schema and is marshalled after all the inherited Status
    // elements.
    @XmlElement(required = true)
    protected String stringId;

    /**
     * Gets the value of the stringId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getStringId() {
        // Subclass-only field. Code holding a StatusType reference has to check the runtime type
        // to reach it.
        return stringId;
    }

    /**
     * Sets the value of the stringId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setStringId(String value) {
        this.stringId = value;
    }

}
