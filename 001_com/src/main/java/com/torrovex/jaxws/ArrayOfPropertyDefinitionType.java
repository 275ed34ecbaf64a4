package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArrayOfPropertyDefinition complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfPropertyDefinition", propOrder = {
    "propertyDefinition"
})
@SuppressWarnings({"serial"})
public class ArrayOfPropertyDefinitionType implements Serializable {

    // JAXB binds this field directly under field access. PropertyDefinition is nillable, so a null
    // entry becomes an element marked xsi:nil on output, and such elements read back as nulls, so
    // readers of the definitions must check each entry.
    @XmlElement(name = "PropertyDefinition", nillable = true)
    protected List<PropertyDefinitionType> propertyDefinition;

    /**
     * Gets the value of the propertyDefinition property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the propertyDefinition property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getPropertyDefinition().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link PropertyDefinitionType }
     * 
     * 
     */
    public List<PropertyDefinitionType> getPropertyDefinition() {
        // The list is created on first access, so this getter never returns null and its result
        // can be appended to.
        if (propertyDefinition == null) {
            propertyDefinition = new ArrayList<PropertyDefinitionType>();
        }
        return this.propertyDefinition;
    }

}
