package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access binding; the element name defaults to the field name "pagerNumberItem".
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfpagerNumberItemString", propOrder = {
    "pagerNumberItem"
})
public class ArrayOfpagerNumberItemStringType
    implements Serializable
{

    // Each element named after the field becomes one entry, and since it is nillable, an xsi:nil
    // element yields a null String entry.
    @XmlElement(nillable = true)
    protected List<String> pagerNumberItem;

    /**
     * Gets the value of the pagerNumberItem property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the pagerNumberItem property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getPagerNumberItem().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getPagerNumberItem() {
        // The list is created on first access, so the getter never returns null and hands back the
        // live list.
        if (pagerNumberItem == null) {
            pagerNumberItem = new ArrayList<String>();
        }
        return this.pagerNumberItem;
    }

}
