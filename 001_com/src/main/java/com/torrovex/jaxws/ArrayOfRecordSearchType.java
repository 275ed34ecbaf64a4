package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArrayOfRecordSearch complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfRecordSearch", propOrder = {
    "recordSearch"
})
@SuppressWarnings({"serial"})
public class ArrayOfRecordSearchType implements Serializable {

    // JAXB sets this field directly under field access. RecordSearch is nillable, so a null entry
    // is written as an element marked xsi:nil, and unmarshalling such an element leaves null at
    // that position in the list, which readers must handle.
    @XmlElement(name = "RecordSearch", nillable = true)
    protected List<RecordSearchType> recordSearch;

    /**
     * Gets the value of the recordSearch property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the recordSearch property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getRecordSearch().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link RecordSearchType }
     * 
     * 
     */
    public List<RecordSearchType> getRecordSearch() {
        // The list is created on first access, so the getter always returns a list, never null.
        if (recordSearch == null) {
            recordSearch = new ArrayList<RecordSearchType>();
        }
        return this.recordSearch;
    }

}
