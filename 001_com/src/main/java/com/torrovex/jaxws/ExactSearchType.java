package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ExactSearch complex type</p>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ExactSearch", propOrder = {
    "fieldMatches"
})
public class ExactSearchType
    extends GlobalSearchType
    implements Serializable
{

    // nillable lets single items be null; each is written as an element with xsi:nil instead of
    // being dropped.
    @XmlElement(nillable = true)
    protected List<MatchingAttributeType> fieldMatches;

    /**
     * Gets the value of the fieldMatches property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the fieldMatches property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getFieldMatches().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link MatchingAttributeType }
     * 
     * 
     */
    public List<MatchingAttributeType> getFieldMatches() {
        // Created on first access so the getter never returns null and items can be added to it
        // directly.
        if (fieldMatches == null) {
            fieldMatches = new ArrayList<MatchingAttributeType>();
        }
        return this.fieldMatches;
    }

}
