package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Bound by field access; the element name defaults to the field name "alternateNamesItem".
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfalternateNamesItemString", propOrder = {
    "alternateNamesItem"
})
public class ArrayOfalternateNamesItemStringType
    implements Serializable
{

    // With no name given, each element is named after the field; nillable means an xsi:nil element
    // becomes a null String entry.
    @XmlElement(nillable = true)
    protected List<String> alternateNamesItem;

    /**
     * Gets the value of the alternateNamesItem property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the alternateNamesItem property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getAlternateNamesItem().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getAlternateNamesItem() {
        // Creating the list on first access gives callers an empty, mutable list instead of null
        // when no items were present.
        if (alternateNamesItem == null) {
            alternateNamesItem = new ArrayList<String>();
        }
        return this.alternateNamesItem;
    }

}
