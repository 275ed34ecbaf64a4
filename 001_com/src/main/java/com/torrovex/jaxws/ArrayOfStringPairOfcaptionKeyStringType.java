package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArrayOfStringPairOfcaptionKeyString complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfStringPairOfcaptionKeyString", propOrder = {
    "string"
})
@SuppressWarnings({"serial"})
public class ArrayOfStringPairOfcaptionKeyStringType implements Serializable {

    // The XML element is named String although each entry is a pair object. JAXB matches elements
    // by this name, so it must stay unchanged for the XML to round-trip. Null entries are written
    // as nillable elements with xsi:nil and read back as nulls.
    @XmlElement(name = "String", nillable = true)
    protected List<PairOfcaptionKeyStringType> string;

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
     * {@link PairOfcaptionKeyStringType }
     * 
     * 
     */
    public List<PairOfcaptionKeyStringType> getString() {
        // The list is created on first access, so this getter never returns null.
        if (string == null) {
            string = new ArrayList<PairOfcaptionKeyStringType>();
        }
        return this.string;
    }

}
