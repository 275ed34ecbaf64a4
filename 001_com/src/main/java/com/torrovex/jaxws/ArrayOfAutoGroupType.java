package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArrayOfAutoGroup complex type: a list of "AutoGroup" elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfAutoGroup", propOrder = {
    "autoGroup"
})
public class ArrayOfAutoGroupType
    implements Serializable
{

    // Null entries are kept and written as nil "AutoGroup" elements rather than dropped.
    @XmlElement(name = "AutoGroup", nillable = true)
    protected List<AutoGroupType> autoGroup;

    /**
     * Gets the value of the autoGroup property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the autoGroup property.
     * 
     */
    public List<AutoGroupType> getAutoGroup() {
        // The list is not allocated until someone asks for it; the first call creates it.
        if (autoGroup == null) {
            autoGroup = new ArrayList<AutoGroupType>();
        }
        return this.autoGroup;
    }

}
