package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Java class for DocumentProperties complex type</p>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DocumentProperties", propOrder = {
    "name",
    "mimeType",
    "creationTS",
    "lastAccessTS",
    "lastWriteTS",
    "timeStampsTimeZoneOffset",
    "owner",
    "creator",
    "additionalInformation"
})
public class DocumentPropertiesType
    extends RegisteredObjectType
    implements Serializable
{

    // Elements marked required are only enforced if schema validation is switched on; otherwise a
    // null is simply omitted when marshalling.
    @XmlElement(required = true)
    protected String name;
    protected String mimeType;
    // The three timestamps are xs:dateTime values; XMLGregorianCalendar keeps any timezone field
    // as it came in, and timeStampsTimeZoneOffset is carried separately without being applied to
    // them.
    @XmlElement(required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar creationTS;
    @XmlElement(required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar lastAccessTS;
    @XmlElement(required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar lastWriteTS;
    // Primitive int, so an absent TimeStampsTimeZoneOffset reads back as 0, which cannot be told
    // apart from an explicit zero offset.
    protected int timeStampsTimeZoneOffset;
    @XmlElement(required = true)
    protected String owner;
    @XmlElement(required = true)
    protected String creator;
    // Optional: null means no AdditionalInformation element, not an empty list of pairs.
    protected ArrayOfKeyValuePairType additionalInformation;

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
     * Gets the value of the mimeType property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMimeType() {
        return mimeType;
    }

    /**
     * Sets the value of the mimeType property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setMimeType(String value) {
        this.mimeType = value;
    }

    /**
     * Gets the value of the creationTS property.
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
     * Sets the value of the creationTS property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setCreationTS(XMLGregorianCalendar value) {
        this.creationTS = value;
    }

    /**
     * Gets the value of the lastAccessTS property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getLastAccessTS() {
        return lastAccessTS;
    }

    /**
     * Sets the value of the lastAccessTS property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setLastAccessTS(XMLGregorianCalendar value) {
        this.lastAccessTS = value;
    }

    /**
     * Gets the value of the lastWriteTS property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getLastWriteTS() {
        return lastWriteTS;
    }

    /**
     * Sets the value of the lastWriteTS property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setLastWriteTS(XMLGregorianCalendar value) {
        this.lastWriteTS = value;
    }

    /**
     * Gets the value of the timeStampsTimeZoneOffset property.
     * 
     */
    public int getTimeStampsTimeZoneOffset() {
        return timeStampsTimeZoneOffset;
    }

    /**
     * Sets the value of the timeStampsTimeZoneOffset property.
     * 
     */
    public void setTimeStampsTimeZoneOffset(int value) {
        this.timeStampsTimeZoneOffset = value;
    }

    /**
     * Gets the value of the owner property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getOwner() {
        return owner;
    }

    /**
     * Sets the value of the owner property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setOwner(String value) {
        this.owner = value;
    }

    /**
     * Gets the value of the creator property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCreator() {
        return creator;
    }

    /**
     * Sets the value of the creator property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCreator(String value) {
        this.creator = value;
    }

    /**
     * Gets the value of the additionalInformation property.
     * 
     * @return
     *     possible object is
     *     {@link ArrayOfKeyValuePairType }
     *     
     */
    public ArrayOfKeyValuePairType getAdditionalInformation() {
        return additionalInformation;
    }

    /**
     * Sets the value of the additionalInformation property.
     * 
     * @param value
     *     allowed object is
     *     {@link ArrayOfKeyValuePairType }
     *     
     */
    public void setAdditionalInformation(ArrayOfKeyValuePairType value) {
        this.additionalInformation = value;
    }

}
