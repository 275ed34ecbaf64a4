package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArrayOfString complex type: a list of "String" elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfString", propOrder = {
    "string"
})
public class ArrayOfStringType
    implements Serializable
{

    // Elements may be nil, so the list can hold null strings as well as empty ones. Code that
    // reads it must expect both.
    @XmlElement(name = "String", nillable = true)
    protected List<String> string;

    /**
     * Gets the value of the string property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the string property.
     * 
     */
    public List<String> getString() {
        // Created lazily, so a message without String elements gives an empty list. getString
        // never returns null.
        if (string == null) {
            string = new ArrayList<String>();
        }
        return this.string;
    }

}
