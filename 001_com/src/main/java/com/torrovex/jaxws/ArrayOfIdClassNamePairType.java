package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArrayOfIdClassNamePair complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfIdClassNamePair", propOrder = {
    "idClassNamePair"
})
@SuppressWarnings({"serial"})
public class ArrayOfIdClassNamePairType implements Serializable {

    // Field access lets JAXB fill this field without calling the getter. Because the element is
    // nillable, a null list entry is written as an IdClassNamePair element marked xsi:nil, and
    // reading such XML puts a null into the list.
    @XmlElement(name = "IdClassNamePair", nillable = true)
    protected List<IdClassNamePairType> idClassNamePair;

    /**
     * Gets the value of the idClassNamePair property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the idClassNamePair property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getIdClassNamePair().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link IdClassNamePairType }
     * 
     * 
     */
    public List<IdClassNamePairType> getIdClassNamePair() {
        // The list is created on first access, so this getter never returns null, even before any
        // XML was read.
        if (idClassNamePair == null) {
            idClassNamePair = new ArrayList<IdClassNamePairType>();
        }
        return this.idClassNamePair;
    }

}
