package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArrayOfFieldDefinitionTiny complex type: a list of "FieldDefinitionTiny" elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfFieldDefinitionTiny", propOrder = {
    "fieldDefinitionTiny"
})
public class ArrayOfFieldDefinitionTinyType
    implements Serializable
{

    // The wire name "FieldDefinitionTiny" comes from this annotation, not the field; renaming the
    // field also needs the propOrder entry renamed. Null entries map to nil elements.
    @XmlElement(name = "FieldDefinitionTiny", nillable = true)
    protected List<FieldDefinitionTinyType> fieldDefinitionTiny;

    /**
     * Gets the value of the fieldDefinitionTiny property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the fieldDefinitionTiny property.
     * 
     */
    public List<FieldDefinitionTinyType> getFieldDefinitionTiny() {
        if (fieldDefinitionTiny == null) {
            fieldDefinitionTiny = new ArrayList<FieldDefinitionTinyType>();
        }
        // Every call returns the same list object, so callers may hold on to it.
        return this.fieldDefinitionTiny;
    }

}
