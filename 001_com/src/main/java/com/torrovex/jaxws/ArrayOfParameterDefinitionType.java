package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArrayOfParameterDefinition complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfParameterDefinition", propOrder = {
    "parameterDefinition"
})
@SuppressWarnings({"serial"})
public class ArrayOfParameterDefinitionType implements Serializable {

    // JAXB fills this field directly because access is by field. ParameterDefinition is nillable,
    // so a null entry is written as an element marked xsi:nil, and unmarshalling such an element
    // stores null in the list, meaning positions may hold null.
    @XmlElement(name = "ParameterDefinition", nillable = true)
    protected List<ParameterDefinitionType> parameterDefinition;

    /**
     * Gets the value of the parameterDefinition property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the parameterDefinition property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getParameterDefinition().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ParameterDefinitionType }
     * 
     * 
     */
    public List<ParameterDefinitionType> getParameterDefinition() {
        // The list is created on first access, so the getter never returns null, even when the
        // wrapper arrived with no entries.
        if (parameterDefinition == null) {
            parameterDefinition = new ArrayList<ParameterDefinitionType>();
        }
        return this.parameterDefinition;
    }

}
