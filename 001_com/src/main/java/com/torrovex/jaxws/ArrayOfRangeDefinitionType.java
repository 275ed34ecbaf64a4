package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArrayOfRangeDefinition complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfRangeDefinition", propOrder = {
    "rangeDefinition"
})
@SuppressWarnings({"serial"})
public class ArrayOfRangeDefinitionType implements Serializable {

    // Field access means JAXB fills this list directly. Because RangeDefinition is nillable, null
    // entries are written as elements marked xsi:nil and unmarshalled back into null entries, so
    // iteration must allow for them.
    @XmlElement(name = "RangeDefinition", nillable = true)
    protected List<RangeDefinitionType> rangeDefinition;

    /**
     * Gets the value of the rangeDefinition property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the rangeDefinition property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getRangeDefinition().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link RangeDefinitionType }
     * 
     * 
     */
    public List<RangeDefinitionType> getRangeDefinition() {
        // The list is created on first access, so the getter never returns null, even for an empty
        // array.
        if (rangeDefinition == null) {
            rangeDefinition = new ArrayList<RangeDefinitionType>();
        }
        return this.rangeDefinition;
    }

}
