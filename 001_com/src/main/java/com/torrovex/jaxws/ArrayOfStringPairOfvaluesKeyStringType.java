package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access binding: JAXB writes the list field directly, so the lazy setup in getString is
 * only for callers.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfStringPairOfvaluesKeyString", propOrder = {
    "string"
})
public class ArrayOfStringPairOfvaluesKeyStringType
    implements Serializable
{

    // One entry per "String" element; because it is nillable, a nil element arrives as a null
    // entry rather than being dropped.
    @XmlElement(name = "String", nillable = true)
    protected List<PairOfvaluesKeyStringType> string;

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
     * {@link PairOfvaluesKeyStringType }
     * 
     * 
     */
    public List<PairOfvaluesKeyStringType> getString() {
        // The field stays null until elements are read or this getter runs, so callers always
        // receive a usable list.
        if (string == null) {
            string = new ArrayList<PairOfvaluesKeyStringType>();
        }
        return this.string;
    }

}
