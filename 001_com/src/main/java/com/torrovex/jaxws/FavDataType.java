package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for FavData complex type</p>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FavData", propOrder = {
    "fid",
    "parentFid",
    "isExpanded",
    "identifier",
    "description",
    "className",
    "olFolderId",
    "olRule",
    "olEnabled",
    "versionNumber",
    "deleted",
    "fieldId"
})
public class FavDataType
    extends PersistentObjectType
    implements Serializable
{

    // The id fields and flags are primitives, so missing elements read as 0 or false and cannot be
    // told from explicit values.
    protected long fid;
    protected long parentFid;
    // The field is named isExpanded, so the boolean getter becomes isIsExpanded; renaming the
    // field changes the XML element name, since access is by field.
    protected boolean isExpanded;
    protected String identifier;
    protected String description;
    protected String className;
    protected String olFolderId;
    protected String olRule;
    // A missing OlEnabled element reads as false, the same as an explicit false.
    protected boolean olEnabled;
    protected long versionNumber;
    // Deleted entries are marked by this flag and still travel as objects; a false here may also
    // mean the element was absent.
    protected boolean deleted;
    // fieldId is the only nullable id here, so null means "no field" while fid and parentFid
    // default to 0.
    protected Long fieldId;

    /**
     * Gets the value of the fid property.
     * 
     */
    public long getFid() {
        return fid;
    }

    /**
     * Sets the value of the fid property.
     * 
     */
    public void setFid(long value) {
        this.fid = value;
    }

    /**
     * Gets the value of the parentFid property.
     * 
     */
    public long getParentFid() {
        return parentFid;
    }

    /**
     * Sets the value of the parentFid property.
     * 
     */
    public void setParentFid(long value) {
        this.parentFid = value;
    }

    /**
     * Gets the value of the isExpanded property.
     * 
     */
    public boolean isIsExpanded() {
        return isExpanded;
    }

    /**
     * Sets the value of the isExpanded property.
     * 
     */
    public void setIsExpanded(boolean value) {
        this.isExpanded = value;
    }

    /**
     * Gets the value of the identifier property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getIdentifier() {
        return identifier;
    }

    /**
     * Sets the value of the identifier property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setIdentifier(String value) {
        this.identifier = value;
    }

    /**
     * Gets the value of the description property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the value of the description property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDescription(String value) {
        this.description = value;
    }

    /**
     * Gets the value of the className property.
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
     * Sets the value of the className property.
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
     * Gets the value of the olFolderId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getOlFolderId() {
        return olFolderId;
    }

    /**
     * Sets the value of the olFolderId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setOlFolderId(String value) {
        this.olFolderId = value;
    }

    /**
     * Gets the value of the olRule property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getOlRule() {
        return olRule;
    }

    /**
     * Sets the value of the olRule property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setOlRule(String value) {
        this.olRule = value;
    }

    /**
     * Gets the value of the olEnabled property.
     * 
     */
    public boolean isOlEnabled() {
        return olEnabled;
    }

    /**
     * Sets the value of the olEnabled property.
     * 
     */
    public void setOlEnabled(boolean value) {
        this.olEnabled = value;
    }

    /**
     * Gets the value of the versionNumber property.
     * 
     */
    public long getVersionNumber() {
        return versionNumber;
    }

    /**
     * Sets the value of the versionNumber property.
     * 
     */
    public void setVersionNumber(long value) {
        this.versionNumber = value;
    }

    /**
     * Gets the value of the deleted property.
     * 
     */
    public boolean isDeleted() {
        return deleted;
    }

    /**
     * Sets the value of the deleted property.
     * 
     */
    public void setDeleted(boolean value) {
        this.deleted = value;
    }

    /**
     * Gets the value of the fieldId property.
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getFieldId() {
        return fieldId;
    }

    /**
     * Sets the value of the fieldId property.
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setFieldId(Long value) {
        this.fieldId = value;
    }

}
