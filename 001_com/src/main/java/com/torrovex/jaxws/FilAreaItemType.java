package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Java-Klasse für FilAreaItem complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FilAreaItem", propOrder = {
    "creationTS"
})
@XmlSeeAlso({
    // Listing the subclass lets JAXB resolve a history item that arrives where a plain area item
    // is declared.
    FilAreaHistoryType.class
})
public class FilAreaItemType
    extends DocPoolEntryType
    implements Serializable
{

    // A required xs:dateTime; it keeps its time zone only if the XML value carries one.
    @XmlElement(required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar creationTS;

    /**
     * Ruft den Wert der creationTS-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getCreationTS() {
        return creationTS;
    }

    /**
     * Legt den Wert der creationTS-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setCreationTS(XMLGregorianCalendar value) {
        this.creationTS = value;
    }

}
