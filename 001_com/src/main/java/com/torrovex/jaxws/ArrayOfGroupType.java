package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArrayOfGroup complex type: a list of "Group" elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfGroup", propOrder = {
    "group"
})
public class ArrayOfGroupType
    implements Serializable
{

    // Elements may be written as nil, so the list can hold null entries. Code that reads getGroup
    // must expect them.
    @XmlElement(name = "Group", nillable = true)
    protected List<GroupType> group;

    /**
     * Gets the value of the group property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the group property.
     * 
     */
    public List<GroupType> getGroup() {
        // Created lazily, so a message without Group elements still gives an empty list. getGroup
        // never returns null.
        if (group == null) {
            group = new ArrayList<GroupType>();
        }
        return this.group;
    }

}
