package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access binding; the element name defaults to the field name "fieldLinksItem".
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOffieldLinksItemString", propOrder = {
    "fieldLinksItem"
})
public class ArrayOffieldLinksItemStringType
    implements Serializable
{

    // Each element named after the field becomes one entry, and an xsi:nil element becomes a null
    // String entry.
    @XmlElement(nillable = true)
    protected List<String> fieldLinksItem;

    /**
     * Gets the value of the fieldLinksItem property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the fieldLinksItem property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getFieldLinksItem().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getFieldLinksItem() {
        // Creating the list on first use gives callers an empty, mutable list instead of null when
        // no items are present.
        if (fieldLinksItem == null) {
            fieldLinksItem = new ArrayList<String>();
        }
        return this.fieldLinksItem;
    }

}
