package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access binding; the element name defaults to the field name "patchesItem".
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfpatchesItemString", propOrder = {
    "patchesItem"
})
public class ArrayOfpatchesItemStringType
    implements Serializable
{

    // One entry per element named after the field; being nillable, a nil element becomes a null
    // String in the list.
    @XmlElement(nillable = true)
    protected List<String> patchesItem;

    /**
     * Gets the value of the patchesItem property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the patchesItem property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getPatchesItem().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getPatchesItem() {
        // Lazy creation gives callers an empty, mutable list rather than null when no items were
        // present.
        if (patchesItem == null) {
            patchesItem = new ArrayList<String>();
        }
        return this.patchesItem;
    }

}
