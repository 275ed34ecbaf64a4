package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArrayOfGetGroupMemberNamesResultItemString complex type: a list of "GetGroupMemberNamesResultItem" elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfGetGroupMemberNamesResultItemString", propOrder = {
    "getGroupMemberNamesResultItem"
})
public class ArrayOfGetGroupMemberNamesResultItemStringType
    implements Serializable
{

    // Null strings are kept as list entries and written back as nil elements. Empty-string entries
    // are separate and are written as empty elements.
    @XmlElement(name = "GetGroupMemberNamesResultItem", nillable = true)
    protected List<String> getGroupMemberNamesResultItem;

    /**
     * Gets the value of the getGroupMemberNamesResultItem property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the getGroupMemberNamesResultItem property.
     * 
     */
    public List<String> getGetGroupMemberNamesResultItem() {
        if (getGroupMemberNamesResultItem == null) {
            getGroupMemberNamesResultItem = new ArrayList<String>();
        }
        // The same list is returned on every call, and it reflects all edits made by any holder.
        return this.getGroupMemberNamesResultItem;
    }

}
