package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArrayOfGetActiveLanguagesResultItemString complex type: a list of "GetActiveLanguagesResultItem" elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfGetActiveLanguagesResultItemString", propOrder = {
    "getActiveLanguagesResultItem"
})
public class ArrayOfGetActiveLanguagesResultItemStringType
    implements Serializable
{

    // A nil element yields a null string and an empty element yields an empty string, so the two
    // cases stay distinct in both directions.
    @XmlElement(name = "GetActiveLanguagesResultItem", nillable = true)
    protected List<String> getActiveLanguagesResultItem;

    /**
     * Gets the value of the getActiveLanguagesResultItem property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the getActiveLanguagesResultItem property.
     * 
     */
    public List<String> getGetActiveLanguagesResultItem() {
        // The field is null until first access; this call guarantees a non-null list.
        if (getActiveLanguagesResultItem == null) {
            getActiveLanguagesResultItem = new ArrayList<String>();
        }
        return this.getActiveLanguagesResultItem;
    }

}
