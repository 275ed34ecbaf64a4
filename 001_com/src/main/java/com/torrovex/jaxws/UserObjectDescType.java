package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for UserObjectDesc complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UserObjectDesc", propOrder = {
    "sortKey",
    "archiveNode",
    "parentId",
    "hasChildren"
})
public class UserObjectDescType
    extends UserObjectDescBaseType
    implements Serializable
{

    // These elements are written after the inherited id, identifier and className, because JAXB
    // emits the base type's propOrder before the subclass's.
    protected String sortKey;
    // Required in the schema. A subtype instance stored here is written with an xsi:type only if
    // that subtype is known to the JAXB context.
    @XmlElement(required = true)
    protected ArchiveDescBaseType archiveNode;
    // As a primitive long it is always written, and it defaults to 0 when no parent was set.
    protected long parentId;
    // As a primitive boolean it is always written, and it defaults to false, so "unknown" cannot
    // be told apart from "no children".
    protected boolean hasChildren;

    /**
     * Gets the value of the sortKey property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSortKey() {
        return sortKey;
    }

    /**
     * Sets the value of the sortKey property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSortKey(String value) {
        this.sortKey = value;
    }

    /**
     * Gets the value of the archiveNode property.
     * 
     * @return
     *     possible object is
     *     {@link ArchiveDescBaseType }
     *     
     */
    public ArchiveDescBaseType getArchiveNode() {
        return archiveNode;
    }

    /**
     * Sets the value of the archiveNode property.
     * 
     * @param value
     *     allowed object is
     *     {@link ArchiveDescBaseType }
     *     
     */
    public void setArchiveNode(ArchiveDescBaseType value) {
        this.archiveNode = value;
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
        this.parentId = value;
    }

    /**
     * Gets the value of the hasChildren property.
     * 
     */
    public boolean isHasChildren() {
        return hasChildren;
    }

    /**
     * Sets the value of the hasChildren property.
     * 
     */
    public void setHasChildren(boolean value) {
        this.hasChildren = value;
    }

}
