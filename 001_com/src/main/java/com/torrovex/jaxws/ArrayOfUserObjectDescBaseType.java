package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binds the field directly, so entries keep the order of the "UserObjectDescBase" elements in
 * the XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfUserObjectDescBase", propOrder = {
    "userObjectDescBase"
})
public class ArrayOfUserObjectDescBaseType
    implements Serializable
{

    // Each element becomes one entry, and an xsi:nil element becomes a null entry, so iterating
    // code must check for null.
    @XmlElement(name = "UserObjectDescBase", nillable = true)
    protected List<UserObjectDescBaseType> userObjectDescBase;

    /**
     * Gets the value of the userObjectDescBase property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the userObjectDescBase property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getUserObjectDescBase().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link UserObjectDescBaseType }
     * 
     * 
     */
    public List<UserObjectDescBaseType> getUserObjectDescBase() {
        // The list is created on first access, so callers never see null and may add items
        // straight into the live list.
        if (userObjectDescBase == null) {
            userObjectDescBase = new ArrayList<UserObjectDescBaseType>();
        }
        return this.userObjectDescBase;
    }

}
