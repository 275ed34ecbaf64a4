package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArrayOfFilAreaHistory complex type: a list of "FilAreaHistory" elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfFilAreaHistory", propOrder = {
    "filAreaHistory"
})
public class ArrayOfFilAreaHistoryType
    implements Serializable
{

    // The list keeps the element order from the input, and nil "FilAreaHistory" elements hold
    // their place as null entries.
    @XmlElement(name = "FilAreaHistory", nillable = true)
    protected List<FilAreaHistoryType> filAreaHistory;

    /**
     * Gets the value of the filAreaHistory property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the filAreaHistory property.
     * 
     */
    public List<FilAreaHistoryType> getFilAreaHistory() {
        // Callers always get a list back, empty when nothing was set or received.
        if (filAreaHistory == null) {
            filAreaHistory = new ArrayList<FilAreaHistoryType>();
        }
        return this.filAreaHistory;
    }

}
