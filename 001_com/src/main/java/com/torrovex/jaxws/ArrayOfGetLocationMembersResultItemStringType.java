package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArrayOfGetLocationMembersResultItemString complex type: a list of "GetLocationMembersResultItem" elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfGetLocationMembersResultItemString", propOrder = {
    "getLocationMembersResultItem"
})
public class ArrayOfGetLocationMembersResultItemStringType
    implements Serializable
{

    // Empty and nil elements read differently: an empty one gives an empty string, a nil one gives
    // null. Callers must handle both.
    @XmlElement(name = "GetLocationMembersResultItem", nillable = true)
    protected List<String> getLocationMembersResultItem;

    /**
     * Gets the value of the getLocationMembersResultItem property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the getLocationMembersResultItem property.
     * 
     */
    public List<String> getGetLocationMembersResultItem() {
        if (getLocationMembersResultItem == null) {
            getLocationMembersResultItem = new ArrayList<String>();
        }
        // Returned live, so adding items here adds elements to the next marshalled document.
        return this.getLocationMembersResultItem;
    }

}
