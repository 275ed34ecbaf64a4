package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Bound by field access, so JAXB fills the list field itself rather than going through getString.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfStringPairOfsearchListKeyString", propOrder = {
    "string"
})
public class ArrayOfStringPairOfsearchListKeyStringType
    implements Serializable
{

    // Each "String" element maps to one entry, and nillable means an xsi:nil element yields a null
    // entry that callers must tolerate.
    @XmlElement(name = "String", nillable = true)
    protected List<PairOfsearchListKeyStringType> string;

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
     * {@link PairOfsearchListKeyStringType }
     * 
     * 
     */
    public List<PairOfsearchListKeyStringType> getString() {
        // Creating the list on first access means the getter never returns null, even when no
        // elements were present in the XML.
        if (string == null) {
            string = new ArrayList<PairOfsearchListKeyStringType>();
        }
        return this.string;
    }

}
