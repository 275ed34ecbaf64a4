package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArrayOfArchiveDesc complex type: a list of "ArchiveDesc" elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfArchiveDesc", propOrder = {
    "archiveDesc"
})
public class ArrayOfArchiveDescType
    implements Serializable
{

    // A nil "ArchiveDesc" element unmarshals as a null entry, and a null entry marshals back as a
    // nil element, so list positions survive the round trip.
    @XmlElement(name = "ArchiveDesc", nillable = true)
    protected List<ArchiveDescType> archiveDesc;

    /**
     * Gets the value of the archiveDesc property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the archiveDesc property.
     * 
     */
    public List<ArchiveDescType> getArchiveDesc() {
        // Created on first call, so callers never get null here.
        if (archiveDesc == null) {
            archiveDesc = new ArrayList<ArchiveDescType>();
        }
        return this.archiveDesc;
    }

}
