package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access binding means JAXB sets userObjectHistoryEntry directly, keeping the entries in the
 * order of the XML elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfUserObjectHistoryEntry", propOrder = {
    "userObjectHistoryEntry"
})
public class ArrayOfUserObjectHistoryEntryType
    implements Serializable
{

    // Each "UserObjectHistoryEntry" element becomes one entry, and since it is nillable, a nil
    // element turns into a null entry in the list.
    @XmlElement(name = "UserObjectHistoryEntry", nillable = true)
    protected List<UserObjectHistoryEntryType> userObjectHistoryEntry;

    /**
     * Gets the value of the userObjectHistoryEntry property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the userObjectHistoryEntry property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getUserObjectHistoryEntry().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link UserObjectHistoryEntryType }
     * 
     * 
     */
    public List<UserObjectHistoryEntryType> getUserObjectHistoryEntry() {
        // The list is built lazily so that the getter is null-safe, and changes to it go out when
        // the object is marshalled.
        if (userObjectHistoryEntry == null) {
            userObjectHistoryEntry = new ArrayList<UserObjectHistoryEntryType>();
        }
        return this.userObjectHistoryEntry;
    }

}
