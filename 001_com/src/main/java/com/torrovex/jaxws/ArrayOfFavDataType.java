package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArrayOfFavData complex type: a list of "FavData" elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfFavData", propOrder = {
    "favData"
})
public class ArrayOfFavDataType
    implements Serializable
{

    // Nil "FavData" elements arrive as null entries, and null entries go out as nil elements.
    @XmlElement(name = "FavData", nillable = true)
    protected List<FavDataType> favData;

    /**
     * Gets the value of the favData property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the favData property.
     * 
     */
    public List<FavDataType> getFavData() {
        // The getter is the only way to obtain a non-null list; the field itself may be null.
        if (favData == null) {
            favData = new ArrayList<FavDataType>();
        }
        return this.favData;
    }

}
