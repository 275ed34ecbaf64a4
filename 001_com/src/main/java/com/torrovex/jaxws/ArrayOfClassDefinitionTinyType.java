package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArrayOfClassDefinitionTiny complex type: a list of "ClassDefinitionTiny" elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfClassDefinitionTiny", propOrder = {
    "classDefinitionTiny"
})
public class ArrayOfClassDefinitionTinyType
    implements Serializable
{

    // "ClassDefinitionTiny" is the element name on the wire; the field name must stay in step with
    // propOrder instead. Nil elements unmarshal as null entries.
    @XmlElement(name = "ClassDefinitionTiny", nillable = true)
    protected List<ClassDefinitionTinyType> classDefinitionTiny;

    /**
     * Gets the value of the classDefinitionTiny property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the classDefinitionTiny property.
     * 
     */
    public List<ClassDefinitionTinyType> getClassDefinitionTiny() {
        // The first call allocates the list, so even a wrapper unmarshalled from no elements
        // returns an empty list, never null.
        if (classDefinitionTiny == null) {
            classDefinitionTiny = new ArrayList<ClassDefinitionTinyType>();
        }
        return this.classDefinitionTiny;
    }

}
