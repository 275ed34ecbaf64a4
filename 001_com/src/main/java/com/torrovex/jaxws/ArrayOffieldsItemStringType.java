package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access binding; the element name defaults to the field name "fieldsItem".
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOffieldsItemString", propOrder = {
    "fieldsItem"
})
public class ArrayOffieldsItemStringType
    implements Serializable
{

    // One entry per element named after the field; because it is nillable, a nil element appears
    // as a null String in the list.
    @XmlElement(nillable = true)
    protected List<String> fieldsItem;

    /**
     * Gets the value of the fieldsItem property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the fieldsItem property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getFieldsItem().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getFieldsItem() {
        // Lazy creation makes the getter null-safe, and any entries added go out when the object
        // is marshalled.
        if (fieldsItem == null) {
            fieldsItem = new ArrayList<String>();
        }
        return this.fieldsItem;
    }

}
