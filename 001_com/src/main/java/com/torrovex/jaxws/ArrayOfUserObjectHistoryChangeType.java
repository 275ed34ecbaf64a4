package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access binding: JAXB fills userObjectHistoryChange directly, adding one entry per element
 * in the order they appear.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfUserObjectHistoryChange", propOrder = {
    "userObjectHistoryChange"
})
public class ArrayOfUserObjectHistoryChangeType
    implements Serializable
{

    // Each "UserObjectHistoryChange" element maps to one entry; nillable means an xsi:nil element
    // produces a null entry that callers must handle.
    @XmlElement(name = "UserObjectHistoryChange", nillable = true)
    protected List<UserObjectHistoryChangeType> userObjectHistoryChange;

    /**
     * Gets the value of the userObjectHistoryChange property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the userObjectHistoryChange property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getUserObjectHistoryChange().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link UserObjectHistoryChangeType }
     * 
     * 
     */
    public List<UserObjectHistoryChangeType> getUserObjectHistoryChange() {
        // Creating the list on first use means an object with no change elements still returns an
        // empty list, never null.
        if (userObjectHistoryChange == null) {
            userObjectHistoryChange = new ArrayList<UserObjectHistoryChangeType>();
        }
        return this.userObjectHistoryChange;
    }

}
