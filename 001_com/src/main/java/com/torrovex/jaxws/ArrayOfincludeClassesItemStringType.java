package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access binding; the element name defaults to the field name "includeClassesItem".
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfincludeClassesItemString", propOrder = {
    "includeClassesItem"
})
public class ArrayOfincludeClassesItemStringType
    implements Serializable
{

    // Each element named after the field is one entry; nillable means an xsi:nil element becomes a
    // null String that iterating code must check for.
    @XmlElement(nillable = true)
    protected List<String> includeClassesItem;

    /**
     * Gets the value of the includeClassesItem property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the includeClassesItem property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getIncludeClassesItem().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getIncludeClassesItem() {
        // The list is created on first access, so callers always get a usable list even when no
        // items were present.
        if (includeClassesItem == null) {
            includeClassesItem = new ArrayList<String>();
        }
        return this.includeClassesItem;
    }

}
