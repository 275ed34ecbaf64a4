package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArrayOfArchiveNodeTiny complex type: a list of "ArchiveNodeTiny" elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfArchiveNodeTiny", propOrder = {
    "archiveNodeTiny"
})
public class ArrayOfArchiveNodeTinyType
    implements Serializable
{

    // The wire name is "ArchiveNodeTiny" while propOrder names the Java field, so the two change
    // independently. Entries may be null where the element was nil.
    @XmlElement(name = "ArchiveNodeTiny", nillable = true)
    protected List<ArchiveNodeTinyType> archiveNodeTiny;

    /**
     * Gets the value of the archiveNodeTiny property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the archiveNodeTiny property.
     * 
     */
    public List<ArchiveNodeTinyType> getArchiveNodeTiny() {
        if (archiveNodeTiny == null) {
            archiveNodeTiny = new ArrayList<ArchiveNodeTinyType>();
        }
        // List order is element order; adding here adds elements to the next marshalled output.
        return this.archiveNodeTiny;
    }

}
