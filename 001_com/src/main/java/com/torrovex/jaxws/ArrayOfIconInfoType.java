package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArrayOfIconInfo complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfIconInfo", propOrder = {
    "iconInfo"
})
@SuppressWarnings({"serial"})
public class ArrayOfIconInfoType implements Serializable {

    // Field access means JAXB reads and writes this field directly, not through the getter. With
    // nillable set, a null entry in the list is written as an IconInfo element marked xsi:nil, so
    // nulls may appear after unmarshalling.
    @XmlElement(name = "IconInfo", nillable = true)
    protected List<IconInfoType> iconInfo;

    /**
     * Gets the value of the iconInfo property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the iconInfo property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getIconInfo().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link IconInfoType }
     * 
     * 
     */
    public List<IconInfoType> getIconInfo() {
        // The list is created on first access, so callers never get null and can add to it at
        // once.
        if (iconInfo == null) {
            iconInfo = new ArrayList<IconInfoType>();
        }
        return this.iconInfo;
    }

}
