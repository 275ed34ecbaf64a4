package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArrayOfPermission complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfPermission", propOrder = {
    "permission"
})
@SuppressWarnings({"serial"})
public class ArrayOfPermissionType implements Serializable {

    // Field access lets JAXB set this list without the getter. Because Permission is nillable,
    // each null entry is written as an element marked xsi:nil and read back as null, so code
    // checking permissions must handle null entries.
    @XmlElement(name = "Permission", nillable = true)
    protected List<PermissionType> permission;

    /**
     * Gets the value of the permission property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the permission property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getPermission().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link PermissionType }
     * 
     * 
     */
    public List<PermissionType> getPermission() {
        // The list is created on first access, so callers always get a list, never null.
        if (permission == null) {
            permission = new ArrayList<PermissionType>();
        }
        return this.permission;
    }

}
