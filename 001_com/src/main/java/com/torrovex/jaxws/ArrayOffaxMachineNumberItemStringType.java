package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access binding; the element name defaults to the field name "faxMachineNumberItem".
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOffaxMachineNumberItemString", propOrder = {
    "faxMachineNumberItem"
})
public class ArrayOffaxMachineNumberItemStringType
    implements Serializable
{

    // One entry per element named after the field; nillable means an xsi:nil element is kept as a
    // null String rather than being skipped.
    @XmlElement(nillable = true)
    protected List<String> faxMachineNumberItem;

    /**
     * Gets the value of the faxMachineNumberItem property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the faxMachineNumberItem property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getFaxMachineNumberItem().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getFaxMachineNumberItem() {
        // Lazily creating the list means the getter is null-safe and returns the live list that
        // gets marshalled.
        if (faxMachineNumberItem == null) {
            faxMachineNumberItem = new ArrayList<String>();
        }
        return this.faxMachineNumberItem;
    }

}
