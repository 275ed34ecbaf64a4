package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArchiveDescBase complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ArchiveDescBase">
 *   &lt;complexContent>
 *     &lt;extension base="RegisteredObjectType">
 *       &lt;sequence>
 *         &lt;element name="ArchiveNodeID" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *         &lt;element name="QualifiedArchiveName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArchiveDescBase", propOrder = {
    "archiveNodeID",
    "qualifiedArchiveName"
})
@XmlSeeAlso({
    // XmlSeeAlso lists the subclasses so JAXB knows them when only the base type is referenced; a
    // new subclass not listed here may not be bound from a base-typed field.
    ArchiveDescType.class,
    ArchiveNodeTinyType.class
})
public class ArchiveDescBaseType
    extends RegisteredObjectType
    implements Serializable
{

    // Primitive long, so a missing ArchiveNodeID reads as 0.
    @XmlElement(name = "ArchiveNodeID")
    protected long archiveNodeID;
    // Optional (minOccurs 0); null is valid and omits the element.
    @XmlElement(name = "QualifiedArchiveName")
    protected String qualifiedArchiveName;

    /**
     * Gets the value of the archiveNodeID property.
     * 
     */
    public long getArchiveNodeID() {
        return archiveNodeID;
    }

    /**
     * Sets the value of the archiveNodeID property.
     * 
     */
    public void setArchiveNodeID(long value) {
        this.archiveNodeID = value;
    }

    /**
     * Gets the value of the qualifiedArchiveName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getQualifiedArchiveName() {
        return qualifiedArchiveName;
    }

    /**
     * Sets the value of the qualifiedArchiveName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setQualifiedArchiveName(String value) {
        this.qualifiedArchiveName = value;
    }

}
