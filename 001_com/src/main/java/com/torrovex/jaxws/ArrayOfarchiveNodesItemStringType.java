package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access binding; the element name defaults to the field name "archiveNodesItem".
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfarchiveNodesItemString", propOrder = {
    "archiveNodesItem"
})
public class ArrayOfarchiveNodesItemStringType
    implements Serializable
{

    // Each element named after the field is one entry; an xsi:nil element becomes a null String
    // that callers must tolerate.
    @XmlElement(nillable = true)
    protected List<String> archiveNodesItem;

    /**
     * Gets the value of the archiveNodesItem property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the archiveNodesItem property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getArchiveNodesItem().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getArchiveNodesItem() {
        // Lazy creation makes the getter null-safe, and items added to the returned list are
        // written out when marshalled.
        if (archiveNodesItem == null) {
            archiveNodesItem = new ArrayList<String>();
        }
        return this.archiveNodesItem;
    }

}
