package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArrayOfChildrenDisplayOrderItemLong complex type: a list of "ChildrenDisplayOrderItem" elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfChildrenDisplayOrderItemLong", propOrder = {
    "childrenDisplayOrderItem"
})
public class ArrayOfChildrenDisplayOrderItemLongType
    implements Serializable
{

    // Unlike the other lists here, this one is not nillable. Each value is written as decimal
    // text, e.g. 42L as <ChildrenDisplayOrderItem>42</ChildrenDisplayOrderItem>.
    @XmlElement(name = "ChildrenDisplayOrderItem", type = Long.class)
    protected List<Long> childrenDisplayOrderItem;

    /**
     * Gets the value of the childrenDisplayOrderItem property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the childrenDisplayOrderItem property.
     * 
     */
    public List<Long> getChildrenDisplayOrderItem() {
        if (childrenDisplayOrderItem == null) {
            childrenDisplayOrderItem = new ArrayList<Long>();
        }
        // List order is the order the elements are written and read back, so keep it when editing.
        return this.childrenDisplayOrderItem;
    }

}
