package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArrayOfMatchingAttribute complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfMatchingAttribute", propOrder = {
    "matchingAttribute"
})
@SuppressWarnings({"serial"})
public class ArrayOfMatchingAttributeType implements Serializable {

    // Field access means JAXB sets this list without the getter. Because MatchingAttribute is
    // nillable, null entries are written as elements marked xsi:nil and are read back as nulls, so
    // iterating code should not assume every entry is present.
    @XmlElement(name = "MatchingAttribute", nillable = true)
    protected List<MatchingAttributeType> matchingAttribute;

    /**
     * Gets the value of the matchingAttribute property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the matchingAttribute property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getMatchingAttribute().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link MatchingAttributeType }
     * 
     * 
     */
    public List<MatchingAttributeType> getMatchingAttribute() {
        // The list is created on first access, so callers never see null here, even when no
        // elements were received.
        if (matchingAttribute == null) {
            matchingAttribute = new ArrayList<MatchingAttributeType>();
        }
        return this.matchingAttribute;
    }

}
