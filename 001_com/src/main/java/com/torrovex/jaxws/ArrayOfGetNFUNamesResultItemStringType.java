package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArrayOfGetNFUNamesResultItemString complex type: a list of "GetNFUNamesResultItem" elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfGetNFUNamesResultItemString", propOrder = {
    "getNFUNamesResultItem"
})
public class ArrayOfGetNFUNamesResultItemStringType
    implements Serializable
{

    // Nil "GetNFUNamesResultItem" elements come through as null entries, and null entries are
    // written back as nil elements.
    @XmlElement(name = "GetNFUNamesResultItem", nillable = true)
    protected List<String> getNFUNamesResultItem;

    /**
     * Gets the value of the getNFUNamesResultItem property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the getNFUNamesResultItem property.
     * 
     */
    public List<String> getGetNFUNamesResultItem() {
        // The field may still be null after unmarshalling when no items were present; this check
        // turns that into an empty list.
        if (getNFUNamesResultItem == null) {
            getNFUNamesResultItem = new ArrayList<String>();
        }
        return this.getNFUNamesResultItem;
    }

}
