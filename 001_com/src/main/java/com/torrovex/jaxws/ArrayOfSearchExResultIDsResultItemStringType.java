package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArrayOfSearchExResultIDsResultItemString complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfSearchExResultIDsResultItemString", propOrder = {
    "searchExResultIDsResultItem"
})
@SuppressWarnings({"serial"})
public class ArrayOfSearchExResultIDsResultItemStringType implements Serializable {

    // The list holds plain strings, one per SearchExResultIDsResultItem element. Because the
    // element is nillable, a null string is written as an element marked xsi:nil and is kept
    // distinct from an empty string; reading it back yields null, not "". JAXB fills this field
    // directly.
    @XmlElement(name = "SearchExResultIDsResultItem", nillable = true)
    protected List<String> searchExResultIDsResultItem;

    /**
     * Gets the value of the searchExResultIDsResultItem property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the searchExResultIDsResultItem property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getSearchExResultIDsResultItem().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getSearchExResultIDsResultItem() {
        // The list is created on first access, so this getter never returns null.
        if (searchExResultIDsResultItem == null) {
            searchExResultIDsResultItem = new ArrayList<String>();
        }
        return this.searchExResultIDsResultItem;
    }

}
