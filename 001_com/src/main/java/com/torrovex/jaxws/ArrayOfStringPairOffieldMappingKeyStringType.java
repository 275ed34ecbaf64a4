package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArrayOfStringPairOffieldMappingKeyString complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfStringPairOffieldMappingKeyString", propOrder = {
    "string"
})
@SuppressWarnings({"serial"})
public class ArrayOfStringPairOffieldMappingKeyStringType implements Serializable {

    // The XML element is named String although each entry is a pair object. JAXB matches elements
    // by this name, not the Java type, so it must stay unchanged for the XML to round-trip.
    // Because it is nillable, null entries are written with xsi:nil and read back as nulls.
    @XmlElement(name = "String", nillable = true)
    protected List<PairOffieldMappingKeyStringType> string;

    /**
     * Gets the value of the string property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the string property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getString().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link PairOffieldMappingKeyStringType }
     * 
     * 
     */
    public List<PairOffieldMappingKeyStringType> getString() {
        // The list is created on first access, so the getter never returns null and can be added
        // to directly.
        if (string == null) {
            string = new ArrayList<PairOffieldMappingKeyStringType>();
        }
        return this.string;
    }

}
