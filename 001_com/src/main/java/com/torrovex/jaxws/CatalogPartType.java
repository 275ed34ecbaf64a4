package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *         Catalog object definition delivered in numbered parts.
 *         
 * 
 * <p>Java class for CatalogPart complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="CatalogPart">
 *   &lt;complexContent>
 *     &lt;extension base="RegisteredObject">
 *       &lt;sequence>
 *         &lt;element name="archives" type="ArrayOfArchiveDesc" minOccurs="0"/>
 *         &lt;element name="classes" type="ArrayOfClassDefinition" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="PartNo" use="required" type="{http://www.w3.org/2001/XMLSchema}long" />
 *       &lt;attribute name="PartCount" use="required" type="{http://www.w3.org/2001/XMLSchema}long" />
 *       &lt;attribute name="Version" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CatalogPart", propOrder = {
    "archives",
    "classes"
})
public class CatalogPartType
    extends RegisteredObjectType
    implements Serializable
{

    // The archive and class lists are optional elements and may be null in any part. One catalog
    // is split over several parts, each carrying a share of the content.
    protected ArrayOfArchiveDescType archives;
    protected ArrayOfClassDefinitionType classes;
    // PartNo, PartCount and Version are XML attributes, not elements, and the schema marks all
    // three as required.
    @XmlAttribute(name = "PartNo", required = true)
    protected long partNo;
    // The parts of one catalog are expected to share this count; for example PartCount 3 gives the
    // parts PartNo values from that one set of three. This class does not check the relationship.
    @XmlAttribute(name = "PartCount", required = true)
    protected long partCount;
    // Version is required by the schema, yet the field can still be null here, for example before
    // it has been set.
    @XmlAttribute(name = "Version", required = true)
    protected String version;

    /**
     * Gets the value of the archives property.
     * 
     * @return
     *     possible object is
     *     {@link ArrayOfArchiveDescType }
     *     
     */
    public ArrayOfArchiveDescType getArchives() {
        // This may be null when the part carries no archive list.
        return archives;
    }

    /**
     * Sets the value of the archives property.
     * 
     * @param value
     *     allowed object is
     *     {@link ArrayOfArchiveDescType }
     *     
     */
    public void setArchives(ArrayOfArchiveDescType value) {
        this.archives = value;
    }

    /**
     * Gets the value of the classes property.
     * 
     * @return
     *     possible object is
     *     {@link ArrayOfClassDefinitionType }
     *     
     */
    public ArrayOfClassDefinitionType getClasses() {
        // This may be null when the part carries no class definitions.
        return classes;
    }

    /**
     * Sets the value of the classes property.
     * 
     * @param value
     *     allowed object is
     *     {@link ArrayOfClassDefinitionType }
     *     
     */
    public void setClasses(ArrayOfClassDefinitionType value) {
        this.classes = value;
    }

    /**
     * Gets the value of the partNo property.
     * 
     */
    public long getPartNo() {
        // The range is not checked here, and 0 can mean either an explicit value or a missing
        // attribute.
        return partNo;
    }

    /**
     * Sets the value of the partNo property.
     * 
     */
    public void setPartNo(long value) {
        this.partNo = value;
    }

    /**
     * Gets the value of the partCount property.
     * 
     */
    public long getPartCount() {
        return partCount;
    }

    /**
     * Sets the value of the partCount property.
     * 
     */
    public void setPartCount(long value) {
        // No check is made against partNo, so a caller can set a count smaller than the part
        // number.
        this.partCount = value;
    }

    /**
     * Gets the value of the version property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getVersion() {
        return version;
    }

    /**
     * Sets the value of the version property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setVersion(String value) {
        this.version = value;
    }

}
