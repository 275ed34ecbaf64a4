package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access binding; the element name defaults to the field name "privateMobilePhoneItem".
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfprivateMobilePhoneItemString", propOrder = {
    "privateMobilePhoneItem"
})
public class ArrayOfprivateMobilePhoneItemStringType
    implements Serializable
{

    // One entry per element named after the field; nillable means an xsi:nil element is kept as a
    // null String entry rather than dropped from the list.
    @XmlElement(nillable = true)
    protected List<String> privateMobilePhoneItem;

    /**
     * Gets the value of the privateMobilePhoneItem property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the privateMobilePhoneItem property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getPrivateMobilePhoneItem().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getPrivateMobilePhoneItem() {
        // The list is created lazily so the getter never returns null, even when no numbers were
        // present in the XML.
        if (privateMobilePhoneItem == null) {
            privateMobilePhoneItem = new ArrayList<String>();
        }
        return this.privateMobilePhoneItem;
    }

}
