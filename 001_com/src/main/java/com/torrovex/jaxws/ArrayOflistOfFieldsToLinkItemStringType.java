package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access binding; the element name defaults to the field name "listOfFieldsToLinkItem".
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOflistOfFieldsToLinkItemString", propOrder = {
    "listOfFieldsToLinkItem"
})
public class ArrayOflistOfFieldsToLinkItemStringType
    implements Serializable
{

    // One entry per element named after the field; nillable means an xsi:nil element is kept as a
    // null String entry rather than omitted.
    @XmlElement(nillable = true)
    protected List<String> listOfFieldsToLinkItem;

    /**
     * Gets the value of the listOfFieldsToLinkItem property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the listOfFieldsToLinkItem property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getListOfFieldsToLinkItem().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getListOfFieldsToLinkItem() {
        // Creating the list lazily makes the getter null-safe, and items added to it are written
        // out when the object is marshalled.
        if (listOfFieldsToLinkItem == null) {
            listOfFieldsToLinkItem = new ArrayList<String>();
        }
        return this.listOfFieldsToLinkItem;
    }

}
