package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access binding; the element name defaults to the field name "privateEmailItem".
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfprivateEmailItemString", propOrder = {
    "privateEmailItem"
})
public class ArrayOfprivateEmailItemStringType
    implements Serializable
{

    // Each element named after the field is one entry; nillable means an xsi:nil element becomes a
    // null String that callers must handle.
    @XmlElement(nillable = true)
    protected List<String> privateEmailItem;

    /**
     * Gets the value of the privateEmailItem property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the privateEmailItem property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getPrivateEmailItem().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getPrivateEmailItem() {
        // Creating the list on first use makes the getter null-safe, and added items are
        // marshalled with this object.
        if (privateEmailItem == null) {
            privateEmailItem = new ArrayList<String>();
        }
        return this.privateEmailItem;
    }

}
