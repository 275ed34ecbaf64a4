package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArrayOfGetIndexQueueClassNamesResultItemString complex type: a list of "GetIndexQueueClassNamesResultItem" elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfGetIndexQueueClassNamesResultItemString", propOrder = {
    "getIndexQueueClassNamesResultItem"
})
public class ArrayOfGetIndexQueueClassNamesResultItemStringType
    implements Serializable
{

    // Item order in the list is element order in the XML. A nil element leaves a null string in
    // its position rather than being dropped.
    @XmlElement(name = "GetIndexQueueClassNamesResultItem", nillable = true)
    protected List<String> getIndexQueueClassNamesResultItem;

    /**
     * Gets the value of the getIndexQueueClassNamesResultItem property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the getIndexQueueClassNamesResultItem property.
     * 
     */
    public List<String> getGetIndexQueueClassNamesResultItem() {
        // The first call allocates the list, so an instance with nothing set or received returns
        // an empty list.
        if (getIndexQueueClassNamesResultItem == null) {
            getIndexQueueClassNamesResultItem = new ArrayList<String>();
        }
        return this.getIndexQueueClassNamesResultItem;
    }

}
