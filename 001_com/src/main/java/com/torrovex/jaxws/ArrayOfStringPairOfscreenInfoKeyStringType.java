package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Bound by field access, so JAXB reads the list field directly and never calls getString; the lazy
 * creation below does not run during unmarshalling.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfStringPairOfscreenInfoKeyString", propOrder = {
    "string"
})
public class ArrayOfStringPairOfscreenInfoKeyStringType
    implements Serializable
{

    // Each XML "String" element becomes one entry; nillable lets an xsi:nil element become a null
    // entry, so callers must accept nulls in the list.
    @XmlElement(name = "String", nillable = true)
    protected List<PairOfscreenInfoKeyStringType> string;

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
     * {@link PairOfscreenInfoKeyStringType }
     * 
     * 
     */
    public List<PairOfscreenInfoKeyStringType> getString() {
        // A null field means no elements were read or none added yet; creating the list here means
        // callers never see null.
        if (string == null) {
            string = new ArrayList<PairOfscreenInfoKeyStringType>();
        }
        return this.string;
    }

}
