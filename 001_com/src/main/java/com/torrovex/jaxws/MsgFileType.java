package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for MsgFile complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="MsgFile">
 *   &lt;complexContent>
 *     &lt;extension base="RegisteredObject">
 *       &lt;sequence>
 *         &lt;element name="MsgDomain" type="MsgDomain" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="Language" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MsgFile", propOrder = {
    "msgDomain"
})
@XmlSeeAlso({
    // Listed so JAXB also knows the subclass and can read and write it through MsgFileType
    // references.
    MessageMetaInformationType.class
})
public class MsgFileType
    extends RegisteredObjectType
    implements Serializable
{

    // Entries may be null and are then marshalled as nil elements.
    @XmlElement(name = "MsgDomain", nillable = true)
    protected List<MsgDomainType> msgDomain;
    // Language is an attribute; a null value is simply not written.
    @XmlAttribute(name = "Language", required = true)
    protected String language;

    /**
     * Gets the value of the msgDomain property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the msgDomain property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getMsgDomain().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link MsgDomainType }
     * 
     * 
     */
    public List<MsgDomainType> getMsgDomain() {
        // Lazy creation means the field stays null until first read, so an untouched object and an
        // empty list marshal the same way.
        if (msgDomain == null) {
            msgDomain = new ArrayList<MsgDomainType>();
        }
        // The live list is returned; there is no setter for this property.
        return this.msgDomain;
    }

    /**
     * Gets the value of the language property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLanguage() {
        return language;
    }

    /**
     * Sets the value of the language property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLanguage(String value) {
        this.language = value;
    }

}
