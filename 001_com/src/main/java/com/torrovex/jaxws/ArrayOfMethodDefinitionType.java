package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArrayOfMethodDefinition complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfMethodDefinition", propOrder = {
    "methodDefinition"
})
@SuppressWarnings({"serial"})
public class ArrayOfMethodDefinitionType implements Serializable {

    // Field access lets JAXB fill this list without the getter. Because MethodDefinition is
    // nillable, a null entry is written as an element marked xsi:nil, and reading such XML stores
    // null at that position, so code walking the definitions must check for null.
    @XmlElement(name = "MethodDefinition", nillable = true)
    protected List<MethodDefinitionType> methodDefinition;

    /**
     * Gets the value of the methodDefinition property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the methodDefinition property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getMethodDefinition().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link MethodDefinitionType }
     * 
     * 
     */
    public List<MethodDefinitionType> getMethodDefinition() {
        // The list is created on first access, so the getter never returns null.
        if (methodDefinition == null) {
            methodDefinition = new ArrayList<MethodDefinitionType>();
        }
        return this.methodDefinition;
    }

}
