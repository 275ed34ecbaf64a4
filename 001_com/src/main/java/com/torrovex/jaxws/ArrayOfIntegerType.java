package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArrayOfInteger complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfInteger", propOrder = {
    "integer"
})
@SuppressWarnings({"serial"})
public class ArrayOfIntegerType implements Serializable {

    // Each Integer element is bound to a Long, so values outside the int range are kept as they
    // are. The element is not nillable, and JAXB fills this field directly through field access.
    @XmlElement(name = "Integer", type = Long.class)
    protected List<Long> integer;

    /**
     * Gets the value of the integer property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the integer property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getInteger().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Long }
     * 
     * 
     */
    public List<Long> getInteger() {
        // The list is created on first access, so the getter never returns null, even for an empty
        // array.
        if (integer == null) {
            integer = new ArrayList<Long>();
        }
        return this.integer;
    }

}
