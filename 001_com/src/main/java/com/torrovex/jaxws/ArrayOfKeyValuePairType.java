package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArrayOfKeyValuePair complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfKeyValuePair", propOrder = {
    "keyValuePair"
})
@SuppressWarnings({"serial"})
public class ArrayOfKeyValuePairType implements Serializable {

    // Field access lets JAXB set this list directly. With nillable set, a null entry is written as
    // a KeyValuePair element marked xsi:nil, and unmarshalling such an element puts null into the
    // list, so readers must check entries for null.
    @XmlElement(name = "KeyValuePair", nillable = true)
    protected List<KeyValuePairType> keyValuePair;

    /**
     * Gets the value of the keyValuePair property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the keyValuePair property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getKeyValuePair().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link KeyValuePairType }
     * 
     * 
     */
    public List<KeyValuePairType> getKeyValuePair() {
        // The list is created on first access, so this getter never returns null.
        if (keyValuePair == null) {
            keyValuePair = new ArrayList<KeyValuePairType>();
        }
        return this.keyValuePair;
    }

}
