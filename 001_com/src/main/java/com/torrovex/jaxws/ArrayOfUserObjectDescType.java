package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Bound by field access; JAXB populates userObjectDesc itself and preserves the document order of
 * its elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfUserObjectDesc", propOrder = {
    "userObjectDesc"
})
public class ArrayOfUserObjectDescType
    implements Serializable
{

    // One entry per "UserObjectDesc" element; being nillable, a nil element is kept as a null
    // entry rather than omitted.
    @XmlElement(name = "UserObjectDesc", nillable = true)
    protected List<UserObjectDescType> userObjectDesc;

    /**
     * Gets the value of the userObjectDesc property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the userObjectDesc property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getUserObjectDesc().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link UserObjectDescType }
     * 
     * 
     */
    public List<UserObjectDescType> getUserObjectDesc() {
        // Lazy creation makes the getter null-safe, and any items added to the returned list are
        // marshalled with this object.
        if (userObjectDesc == null) {
            userObjectDesc = new ArrayList<UserObjectDescType>();
        }
        return this.userObjectDesc;
    }

}
