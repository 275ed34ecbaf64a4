package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access binding; each element named "childOrderListItem" becomes one Long entry, in
 * document order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfchildOrderListItemLong", propOrder = {
    "childOrderListItem"
})
public class ArrayOfchildOrderListItemLongType
    implements Serializable
{

    // The type is pinned to Long and nillable is not set, so elements map to boxed Long values;
    // unlike its String siblings, nil entries are not declared for this list.
    @XmlElement(type = Long.class)
    protected List<Long> childOrderListItem;

    /**
     * Gets the value of the childOrderListItem property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the childOrderListItem property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getChildOrderListItem().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Long }
     * 
     * 
     */
    public List<Long> getChildOrderListItem() {
        // The list is created on first access so the getter never returns null, even when no items
        // were sent.
        if (childOrderListItem == null) {
            childOrderListItem = new ArrayList<Long>();
        }
        return this.childOrderListItem;
    }

}
