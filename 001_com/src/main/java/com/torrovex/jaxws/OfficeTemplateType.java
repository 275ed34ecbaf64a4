package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for OfficeTemplate complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OfficeTemplate", propOrder = {
    "id",
    "name",
    "stream",
    "fileName",
    "archiveNodeList",
    "pwExprList"
})
public class OfficeTemplateType
    extends RegisteredObjectType
    implements Serializable
{

    // Boxed Long, so the id element may be absent and stay null, unlike the primitive ids in
    // request types.
    protected Long id;
    @XmlElement(required = true)
    protected String name;
    // Not required, so templates may be returned without their contents; null then means none were
    // sent.
    protected byte[] stream;
    @XmlElement(required = true)
    protected String fileName;
    // Wrapper type rather than a List, so it is null, not empty, when the element is missing.
    @XmlElement(required = true)
    protected ArrayOfArchiveDescBaseType archiveNodeList;
    // Optional; null when the element is absent.
    protected ArrayOfpwExprListItemStringType pwExprList;

    /**
     * Gets the value of the id property.
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setId(Long value) {
        this.id = value;
    }

    /**
     * Gets the value of the name property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the stream property.
     * 
     * @return
     *     possible object is
     *     byte[]
     */
    public byte[] getStream() {
        return stream;
    }

    /**
     * Sets the value of the stream property.
     * 
     * @param value
     *     allowed object is
     *     byte[]
     */
    public void setStream(byte[] value) {
        this.stream = value;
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
     * Gets the value of the archiveNodeList property.
     * 
     * @return
     *     possible object is
     *     {@link ArrayOfArchiveDescBaseType }
     *     
     */
    public ArrayOfArchiveDescBaseType getArchiveNodeList() {
        return archiveNodeList;
    }

    /**
     * Sets the value of the archiveNodeList property.
     * 
     * @param value
     *     allowed object is
     *     {@link ArrayOfArchiveDescBaseType }
     *     
     */
    public void setArchiveNodeList(ArrayOfArchiveDescBaseType value) {
        this.archiveNodeList = value;
    }

    /**
     * Gets the value of the pwExprList property.
     * 
     * @return
     *     possible object is
     *     {@link ArrayOfpwExprListItemStringType }
     *     
     */
    public ArrayOfpwExprListItemStringType getPwExprList() {
        return pwExprList;
    }

    /**
     * Sets the value of the pwExprList property.
     * 
     * @param value
     *     allowed object is
     *     {@link ArrayOfpwExprListItemStringType }
     *     
     */
    public void setPwExprList(ArrayOfpwExprListItemStringType value) {
        this.pwExprList = value;
    }

}
