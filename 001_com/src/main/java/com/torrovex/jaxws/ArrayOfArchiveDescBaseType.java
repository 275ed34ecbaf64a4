package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArrayOfArchiveDescBase complex type: a list of "ArchiveDescBase" elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfArchiveDescBase", propOrder = {
    "archiveDescBase"
})
public class ArrayOfArchiveDescBaseType
    implements Serializable
{

    // Items travel as "ArchiveDescBase" elements; renaming the field also means renaming its
    // propOrder entry. Nil elements arrive as null entries.
    @XmlElement(name = "ArchiveDescBase", nillable = true)
    protected List<ArchiveDescBaseType> archiveDescBase;

    /**
     * Gets the value of the archiveDescBase property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the archiveDescBase property.
     * 
     */
    public List<ArchiveDescBaseType> getArchiveDescBase() {
        // Stays null until first read, so an absent list and an empty one both marshal to no
        // elements at all.
        if (archiveDescBase == null) {
            archiveDescBase = new ArrayList<ArchiveDescBaseType>();
        }
        return this.archiveDescBase;
    }

}
