package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArrayOfFieldDefinition complex type: a list of "FieldDefinition" elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfFieldDefinition", propOrder = {
    "fieldDefinition"
})
public class ArrayOfFieldDefinitionType
    implements Serializable
{

    // Null entries survive both directions as nil "FieldDefinition" elements, so code iterating
    // this list needs a null check.
    @XmlElement(name = "FieldDefinition", nillable = true)
    protected List<FieldDefinitionType> fieldDefinition;

    /**
     * Gets the value of the fieldDefinition property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the fieldDefinition property.
     * 
     */
    public List<FieldDefinitionType> getFieldDefinition() {
        // Allocated on first call. Unmarshalling input without any such element leaves the field
        // null until then.
        if (fieldDefinition == null) {
            fieldDefinition = new ArrayList<FieldDefinitionType>();
        }
        return this.fieldDefinition;
    }

}
