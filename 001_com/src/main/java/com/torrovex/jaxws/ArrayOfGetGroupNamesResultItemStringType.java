package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArrayOfGetGroupNamesResultItemString complex type: a list of "GetGroupNamesResultItem" elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfGetGroupNamesResultItemString", propOrder = {
    "getGroupNamesResultItem"
})
public class ArrayOfGetGroupNamesResultItemStringType
    implements Serializable
{

    // The element name "GetGroupNamesResultItem" fixes the wire format, while the field name has
    // to match its propOrder entry. Nil items become null strings.
    @XmlElement(name = "GetGroupNamesResultItem", nillable = true)
    protected List<String> getGroupNamesResultItem;

    /**
     * Gets the value of the getGroupNamesResultItem property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the getGroupNamesResultItem property.
     * 
     */
    public List<String> getGetGroupNamesResultItem() {
        // Created on first access, so no caller ever has to test for null.
        if (getGroupNamesResultItem == null) {
            getGroupNamesResultItem = new ArrayList<String>();
        }
        return this.getGroupNamesResultItem;
    }

}
