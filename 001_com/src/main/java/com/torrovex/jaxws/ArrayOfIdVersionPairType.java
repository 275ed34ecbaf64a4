package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArrayOfIdVersionPair complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfIdVersionPair", propOrder = {
    "idVersionPair"
})
@SuppressWarnings({"serial"})
public class ArrayOfIdVersionPairType implements Serializable {

    // Unlike its sibling wrappers, this element is not declared nillable, so no xsi:nil marker is
    // produced for IdVersionPair entries. Field access means JAXB sets this list directly rather
    // than through the getter.
    @XmlElement(name = "IdVersionPair")
    protected List<IdVersionPairType> idVersionPair;

    /**
     * Gets the value of the idVersionPair property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the idVersionPair property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getIdVersionPair().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link IdVersionPairType }
     * 
     * 
     */
    public List<IdVersionPairType> getIdVersionPair() {
        // The list is created on first access, so callers always receive a list they can add to,
        // never null.
        if (idVersionPair == null) {
            idVersionPair = new ArrayList<IdVersionPairType>();
        }
        return this.idVersionPair;
    }

}
