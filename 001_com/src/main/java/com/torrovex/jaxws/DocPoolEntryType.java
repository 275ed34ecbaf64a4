package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for DocPoolEntry complex type</p>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DocPoolEntry", propOrder = {
    "id",
    "creationDate",
    "creationTime",
    "fileName",
    "fileSize",
    "fileType",
    "mimetype",
    "childEntries"
})
@XmlSeeAlso({
    // Lets the JAXB context know FilAreaItemType as a subclass, so instances of it marshal with
    // their own type instead of being cut down to this class.
    FilAreaItemType.class
})
public class DocPoolEntryType
    extends RegisteredObjectType
    implements Serializable
{

    // Primitive long fields cannot be null: an absent id or fileSize reads back as 0, so 0 cannot
    // be told apart from a missing element.
    protected long id;
    // Date and time travel as two separate plain strings with no format enforced by this class;
    // any parsing happens elsewhere.
    protected String creationDate;
    protected String creationTime;
    protected String fileName;
    protected long fileSize;
    protected String fileType;
    protected String mimetype;
    // Child entries nest the same type, so a tree of entries may be arbitrarily deep; a cycle of
    // references would make marshalling recurse without end.
    protected ArrayOfDocPoolEntryType childEntries;

    /**
     * Gets the value of the id property.
     * 
     */
    public long getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     * 
     */
    public void setId(long value) {
        this.id = value;
    }

    /**
     * Gets the value of the creationDate property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCreationDate() {
        return creationDate;
    }

    /**
     * Sets the value of the creationDate property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCreationDate(String value) {
        this.creationDate = value;
    }

    /**
     * Gets the value of the creationTime property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCreationTime() {
        return creationTime;
    }

    /**
     * Sets the value of the creationTime property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCreationTime(String value) {
        this.creationTime = value;
    }

    /**
     * Gets the value of the fileName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Sets the value of the fileName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFileName(String value) {
        this.fileName = value;
    }

    /**
     * Gets the value of the fileSize property.
     * 
     */
    public long getFileSize() {
        return fileSize;
    }

    /**
     * Sets the value of the fileSize property.
     * 
     */
    public void setFileSize(long value) {
        this.fileSize = value;
    }

    /**
     * Gets the value of the fileType property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFileType() {
        return fileType;
    }

    /**
     * Sets the value of the fileType property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFileType(String value) {
        this.fileType = value;
    }

    /**
     * Gets the value of the mimetype property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMimetype() {
        return mimetype;
    }

    /**
     * Sets the value of the mimetype property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setMimetype(String value) {
        this.mimetype = value;
    }

    /**
     * Gets the value of the childEntries property.
     * 
     * @return
     *     possible object is
     *     {@link ArrayOfDocPoolEntryType }
     *     
     */
    public ArrayOfDocPoolEntryType getChildEntries() {
        return childEntries;
    }

    /**
     * Sets the value of the childEntries property.
     * 
     * @param value
     *     allowed object is
     *     {@link ArrayOfDocPoolEntryType }
     *     
     */
    public void setChildEntries(ArrayOfDocPoolEntryType value) {
        this.childEntries = value;
    }

}
