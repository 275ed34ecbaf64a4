package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArrayOfKeyValuePairsWId complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfKeyValuePairsWId", propOrder = {
    "keyValuePairsWId"
})
@SuppressWarnings({"serial"})
public class ArrayOfKeyValuePairsWIdType implements Serializable {

    // Field access binds this list without using the getter. Because the element is nillable, each
    // null entry is written as a KeyValuePairsWId element carrying xsi:nil, and such elements read
    // back as null entries, so code walking the list should expect nulls.
    @XmlElement(name = "KeyValuePairsWId", nillable = true)
    protected List<KeyValuePairsWIdType> keyValuePairsWId;

    /**
     * Gets the value of the keyValuePairsWId property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the keyValuePairsWId property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getKeyValuePairsWId().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link KeyValuePairsWIdType }
     * 
     * 
     */
    public List<KeyValuePairsWIdType> getKeyValuePairsWId() {
        // The list is created on first access, so this getter never returns null and its result
        // can be added to.
        if (keyValuePairsWId == null) {
            keyValuePairsWId = new ArrayList<KeyValuePairsWIdType>();
        }
        return this.keyValuePairsWId;
    }

}
