package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArrayOfGetClientConfigNamesResultItemString complex type: a list of "GetClientConfigNamesResultItem" elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfGetClientConfigNamesResultItemString", propOrder = {
    "getClientConfigNamesResultItem"
})
public class ArrayOfGetClientConfigNamesResultItemStringType
    implements Serializable
{

    // The getter is named getGetClientConfigNamesResultItem because the element name already
    // starts with "Get". Nil items arrive as null strings.
    @XmlElement(name = "GetClientConfigNamesResultItem", nillable = true)
    protected List<String> getClientConfigNamesResultItem;

    /**
     * Gets the value of the getClientConfigNamesResultItem property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the getClientConfigNamesResultItem property.
     * 
     */
    public List<String> getGetClientConfigNamesResultItem() {
        // Allocation is lazy, so an instance unmarshalled without items still returns an empty
        // list here, never null.
        if (getClientConfigNamesResultItem == null) {
            getClientConfigNamesResultItem = new ArrayList<String>();
        }
        return this.getClientConfigNamesResultItem;
    }

}
