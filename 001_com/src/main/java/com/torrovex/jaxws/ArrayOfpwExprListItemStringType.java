package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access binding; the element name defaults to the field name "pwExprListItem".
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfpwExprListItemString", propOrder = {
    "pwExprListItem"
})
public class ArrayOfpwExprListItemStringType
    implements Serializable
{

    // One entry per element named after the field; because it is nillable, an xsi:nil element
    // becomes a null String entry.
    @XmlElement(nillable = true)
    protected List<String> pwExprListItem;

    /**
     * Gets the value of the pwExprListItem property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the pwExprListItem property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getPwExprListItem().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getPwExprListItem() {
        // Creating the list on first access gives callers an empty, mutable list instead of null
        // when no items were present.
        if (pwExprListItem == null) {
            pwExprListItem = new ArrayList<String>();
        }
        return this.pwExprListItem;
    }

}
