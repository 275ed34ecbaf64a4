package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for AttributeBinaryStreamApiMetaInfo complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="AttributeBinaryStreamApiMetaInfo">
 *   &lt;complexContent>
 *     &lt;extension base="AttributeApiMetaInfo">
 *       &lt;sequence>
 *         &lt;element name="streamValue" type="{http://www.w3.org/2001/XMLSchema}base64Binary" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AttributeBinaryStreamApiMetaInfo", propOrder = {
    "streamValue"
})
public class AttributeBinaryStreamApiMetaInfoType
    extends AttributeApiMetaInfoType
    implements Serializable
{

    // The schema marks streamValue minOccurs="0", so this stays null when the element is absent.
    // JAXB carries it on the wire as base64 text, and this holds the decoded bytes.
    protected byte[] streamValue;

    /**
     * Gets the value of the streamValue property.
     * 
     * @return
     *     possible object is
     *     byte[]
     */
    public byte[] getStreamValue() {
        // This returns the stored array itself, so a caller who changes its contents changes this
        // object.
        return streamValue;
    }

    /**
     * Sets the value of the streamValue property.
     * 
     * @param value
     *     allowed object is
     *     byte[]
     */
    public void setStreamValue(byte[] value) {
        // The array is stored as given, without a copy, and null is accepted, which leaves the
        // element out when marshalling.
        this.streamValue = value;
    }

}
