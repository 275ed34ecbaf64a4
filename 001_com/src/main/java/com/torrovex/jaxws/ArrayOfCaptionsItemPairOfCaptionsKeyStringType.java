package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArrayOfCaptionsItemPairOfCaptionsKeyString complex type: a list of "CaptionsItem" elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfCaptionsItemPairOfCaptionsKeyString", propOrder = {
    "captionsItem"
})
public class ArrayOfCaptionsItemPairOfCaptionsKeyStringType
    implements Serializable
{

    // Each PairOfCaptionsKeyStringType is written under the element name "CaptionsItem"; nil
    // elements give null pairs in the list.
    @XmlElement(name = "CaptionsItem", nillable = true)
    protected List<PairOfCaptionsKeyStringType> captionsItem;

    /**
     * Gets the value of the captionsItem property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the captionsItem property.
     * 
     */
    public List<PairOfCaptionsKeyStringType> getCaptionsItem() {
        if (captionsItem == null) {
            captionsItem = new ArrayList<PairOfCaptionsKeyStringType>();
        }
        // The same list object is returned on every call, so additions made through one reference
        // are seen through all.
        return this.captionsItem;
    }

}
