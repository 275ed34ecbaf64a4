package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArrayOfAttributeApi complex type: a list of "AttributeApi" elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfAttributeApi", propOrder = {
    "attributeApi"
})
public class ArrayOfAttributeApiType
    implements Serializable
{

    // Changing this name changes the XML contract. Nil "AttributeApi" elements become null
    // entries, so iterate with a null check.
    @XmlElement(name = "AttributeApi", nillable = true)
    protected List<AttributeApiType> attributeApi;

    /**
     * Gets the value of the attributeApi property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the attributeApi property.
     * 
     */
    public List<AttributeApiType> getAttributeApi() {
        // This never returns null; when no elements were received the caller gets a fresh empty
        // list.
        if (attributeApi == null) {
            attributeApi = new ArrayList<AttributeApiType>();
        }
        return this.attributeApi;
    }

}
