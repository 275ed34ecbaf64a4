package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access binding means JAXB fills userDef directly and adds each element in document order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfUserDef", propOrder = {
    "userDef"
})
public class ArrayOfUserDefType
    implements Serializable
{

    // Each "UserDef" element is one entry; nillable allows an xsi:nil element to appear as a null
    // entry in the list.
    @XmlElement(name = "UserDef", nillable = true)
    protected List<UserDefType> userDef;

    /**
     * Gets the value of the userDef property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the userDef property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getUserDef().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link UserDefType }
     * 
     * 
     */
    public List<UserDefType> getUserDef() {
        // Lazily creating the list lets the getter return an empty, mutable list instead of null
        // when nothing was set.
        if (userDef == null) {
            userDef = new ArrayList<UserDefType>();
        }
        return this.userDef;
    }

}
