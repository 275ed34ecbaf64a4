package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArchiveNodeTiny complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ArchiveNodeTiny">
 *   &lt;complexContent>
 *     &lt;extension base="ArchiveDescBase">
 *       &lt;sequence>
 *         &lt;element name="NodeType" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="ParentId" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArchiveNodeTiny", propOrder = {
    "nodeType",
    "parentId"
})
public class ArchiveNodeTinyType
    extends ArchiveDescBaseType
    implements Serializable
{

    // These two elements come after ArchiveNodeID and QualifiedArchiveName from the base type in
    // the XML sequence.
    @XmlElement(name = "NodeType")
    protected String nodeType;
    // This is the ParentId element, a separate element from ParentID in ArchiveDescType; the XML
    // names differ in case and are not interchangeable.
    @XmlElement(name = "ParentId")
    protected long parentId;

    /**
     * Gets the value of the nodeType property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getNodeType() {
        return nodeType;
    }

    /**
     * Sets the value of the nodeType property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setNodeType(String value) {
        // Optional; null omits the element.
        this.nodeType = value;
    }

    /**
     * Gets the value of the parentId property.
     * 
     */
    public long getParentId() {
        return parentId;
    }

    /**
     * Sets the value of the parentId property.
     * 
     */
    public void setParentId(long value) {
        // Primitive long, so an unset or absent parent reads as 0.
        this.parentId = value;
    }

}
