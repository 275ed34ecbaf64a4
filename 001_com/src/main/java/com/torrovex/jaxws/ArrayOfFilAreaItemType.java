package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArrayOfFilAreaItem complex type: a list of "FilAreaItem" elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfFilAreaItem", propOrder = {
    "filAreaItem"
})
public class ArrayOfFilAreaItemType
    implements Serializable
{

    // Changing "FilAreaItem" changes the XML both read and written. Nil elements become null
    // entries.
    @XmlElement(name = "FilAreaItem", nillable = true)
    protected List<FilAreaItemType> filAreaItem;

    /**
     * Gets the value of the filAreaItem property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the filAreaItem property.
     * 
     */
    public List<FilAreaItemType> getFilAreaItem() {
        if (filAreaItem == null) {
            filAreaItem = new ArrayList<FilAreaItemType>();
        }
        // This is the live list. There is no setter, so edits must go through this reference, for
        // example clear then addAll.
        return this.filAreaItem;
    }

}
