package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArrayOfClassDefinition complex type: a list of "ClassDefinition" elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfClassDefinition", propOrder = {
    "classDefinition"
})
public class ArrayOfClassDefinitionType
    implements Serializable
{

    // A null entry in this list is marshalled as a nil "ClassDefinition" element and read back as
    // null, so nulls are preserved rather than skipped.
    @XmlElement(name = "ClassDefinition", nillable = true)
    protected List<ClassDefinitionType> classDefinition;

    /**
     * Gets the value of the classDefinition property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the classDefinition property.
     * 
     */
    public List<ClassDefinitionType> getClassDefinition() {
        if (classDefinition == null) {
            classDefinition = new ArrayList<ClassDefinitionType>();
        }
        // Returned by reference. There is no setter, so replace the contents with clear and
        // addAll.
        return this.classDefinition;
    }

}
