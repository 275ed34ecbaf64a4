package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArrayOfLocationDef complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfLocationDef", propOrder = {
    "locationDef"
})
@SuppressWarnings({"serial"})
public class ArrayOfLocationDefType implements Serializable {

    // JAXB reads and writes this field directly under field access. As a nillable element, a null
    // entry is written as a LocationDef element marked xsi:nil, and unmarshalling such an element
    // stores null in the list, so readers must guard against it.
    @XmlElement(name = "LocationDef", nillable = true)
    protected List<LocationDefType> locationDef;

    /**
     * Gets the value of the locationDef property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the locationDef property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getLocationDef().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link LocationDefType }
     * 
     * 
     */
    public List<LocationDefType> getLocationDef() {
        // The list is created on first access, so the getter always returns a usable list.
        if (locationDef == null) {
            locationDef = new ArrayList<LocationDefType>();
        }
        return this.locationDef;
    }

}
