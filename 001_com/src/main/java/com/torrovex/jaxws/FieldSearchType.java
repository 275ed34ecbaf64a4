package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java-Klasse für FieldSearch complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FieldSearch", propOrder = {
    "className",
    "searchList"
})
public class FieldSearchType
    extends SearchType
    implements Serializable
{

    // Both elements are optional, so either one may be null after unmarshalling.
    protected String className;
    // The search criteria come as a list of string pairs.
    protected ArrayOfStringPairOfsearchListKeyStringType searchList;

    /**
     * Ruft den Wert der className-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getClassName() {
        return className;
    }

    /**
     * Legt den Wert der className-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setClassName(String value) {
        this.className = value;
    }

    /**
     * Ruft den Wert der searchList-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link ArrayOfStringPairOfsearchListKeyStringType }
     *     
     */
    public ArrayOfStringPairOfsearchListKeyStringType getSearchList() {
        return searchList;
    }

    /**
     * Legt den Wert der searchList-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link ArrayOfStringPairOfsearchListKeyStringType }
     *     
     */
    public void setSearchList(ArrayOfStringPairOfsearchListKeyStringType value) {
        this.searchList = value;
    }

}
