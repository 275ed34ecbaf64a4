package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for FieldDefinitionLink complex type</p>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FieldDefinitionLink", propOrder = {
    "referenceDefinition",
    "defaultValue"
})
public class FieldDefinitionLinkType
    extends FieldDefinitionType
    implements Serializable
{

    // Both properties are optional; null omits the element, and they follow the inherited
    // FieldDefinition elements in order.
    protected ReferenceDefinitionType referenceDefinition;
    protected String defaultValue;

    /**
     * Gets the value of the referenceDefinition property.
     * 
     * @return
     *     possible object is
     *     {@link ReferenceDefinitionType }
     *     
     */
    public ReferenceDefinitionType getReferenceDefinition() {
        return referenceDefinition;
    }

    /**
     * Sets the value of the referenceDefinition property.
     * 
     * @param value
     *     allowed object is
     *     {@link ReferenceDefinitionType }
     *     
     */
    public void setReferenceDefinition(ReferenceDefinitionType value) {
        this.referenceDefinition = value;
    }

    /**
     * Gets the value of the defaultValue property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * Sets the value of the defaultValue property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDefaultValue(String value) {
        this.defaultValue = value;
    }

}
