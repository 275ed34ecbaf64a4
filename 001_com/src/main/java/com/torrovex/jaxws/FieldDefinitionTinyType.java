package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for FieldDefinitionTiny complex type: the short form of a field definition.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FieldDefinitionTiny", propOrder = {
    "name",
    "type",
    "multiValue"
})
public class FieldDefinitionTinyType
    extends RegisteredObjectType
    implements Serializable
{

    // The element names are capitalized (Name, Type, MultiValue), unlike most sibling types.
    // Renaming a field leaves the XML name unchanged.
    @XmlElement(name = "Name")
    protected String name;
    @XmlElement(name = "Type")
    protected String type;
    // Primitive, so a missing MultiValue element reads as false, and marshalling always writes the
    // element.
    @XmlElement(name = "MultiValue")
    protected boolean multiValue;

    /**
     * Gets the value of the name property.
     * 
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the type property.
     * 
     */
    public String getType() {
        return type;
    }

    /**
     * Sets the value of the type property.
     * 
     */
    public void setType(String value) {
        this.type = value;
    }

    /**
     * Gets the value of the multiValue property.
     * 
     */
    public boolean isMultiValue() {
        return multiValue;
    }

    /**
     * Sets the value of the multiValue property.
     * 
     */
    public void setMultiValue(boolean value) {
        this.multiValue = value;
    }

}
