package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArrayOfGetUserNamesResultItemString complex type: a list of "GetUserNamesResultItem" elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfGetUserNamesResultItemString", propOrder = {
    "getUserNamesResultItem"
})
public class ArrayOfGetUserNamesResultItemStringType
    implements Serializable
{

    // The "Get" prefix belongs to the element name, which is why the getter reads
    // getGetUserNamesResultItem. Nil items become null strings.
    @XmlElement(name = "GetUserNamesResultItem", nillable = true)
    protected List<String> getUserNamesResultItem;

    /**
     * Gets the value of the getUserNamesResultItem property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the getUserNamesResultItem property.
     * 
     */
    public List<String> getGetUserNamesResultItem() {
        if (getUserNamesResultItem == null) {
            getUserNamesResultItem = new ArrayList<String>();
        }
        // No setter exists, so replace the contents through this live list.
        return this.getUserNamesResultItem;
    }

}
