package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access binding; the element name defaults to the field name "privatePhoneItem".
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfprivatePhoneItemString", propOrder = {
    "privatePhoneItem"
})
public class ArrayOfprivatePhoneItemStringType
    implements Serializable
{

    // Each element named after the field becomes one entry, and since it is nillable, an xsi:nil
    // element yields a null String entry.
    @XmlElement(nillable = true)
    protected List<String> privatePhoneItem;

    /**
     * Gets the value of the privatePhoneItem property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the privatePhoneItem property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getPrivatePhoneItem().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getPrivatePhoneItem() {
        // Lazy creation makes the getter null-safe and returns the live list that is written out
        // when marshalled.
        if (privatePhoneItem == null) {
            privatePhoneItem = new ArrayList<String>();
        }
        return this.privatePhoneItem;
    }

}
