package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArrayOfDocPoolEntry complex type: a list of "DocPoolEntry" elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfDocPoolEntry", propOrder = {
    "docPoolEntry"
})
public class ArrayOfDocPoolEntryType
    implements Serializable
{

    // The element name "DocPoolEntry" is part of the XML contract. Nil elements become null
    // entries that callers must skip or handle.
    @XmlElement(name = "DocPoolEntry", nillable = true)
    protected List<DocPoolEntryType> docPoolEntry;

    /**
     * Gets the value of the docPoolEntry property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the docPoolEntry property.
     * 
     */
    public List<DocPoolEntryType> getDocPoolEntry() {
        // An empty list and a never-read field marshal the same way, as no elements.
        if (docPoolEntry == null) {
            docPoolEntry = new ArrayList<DocPoolEntryType>();
        }
        return this.docPoolEntry;
    }

}
