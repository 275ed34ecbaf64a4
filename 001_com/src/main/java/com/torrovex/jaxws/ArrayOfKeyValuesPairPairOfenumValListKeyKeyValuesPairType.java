package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArrayOfKeyValuesPairPairOfenumValListKeyKeyValuesPair complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfKeyValuesPairPairOfenumValListKeyKeyValuesPair", propOrder = {
    "keyValuesPair"
})
@SuppressWarnings({"serial"})
public class ArrayOfKeyValuesPairPairOfenumValListKeyKeyValuesPairType implements Serializable {

    // The XML element name KeyValuesPair differs from the Java element type's name. JAXB matches
    // elements by the name given here, so renaming the Java class does not affect the wire format.
    // The element is nillable, so null entries travel as xsi:nil elements and come back as nulls.
    @XmlElement(name = "KeyValuesPair", nillable = true)
    protected List<PairOfenumValListKeyKeyValuesPairType> keyValuesPair;

    /**
     * Gets the value of the keyValuesPair property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the keyValuesPair property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getKeyValuesPair().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link PairOfenumValListKeyKeyValuesPairType }
     * 
     * 
     */
    public List<PairOfenumValListKeyKeyValuesPairType> getKeyValuesPair() {
        // The list is created on first access, so this getter never returns null.
        if (keyValuesPair == null) {
            keyValuesPair = new ArrayList<PairOfenumValListKeyKeyValuesPairType>();
        }
        return this.keyValuesPair;
    }

}
