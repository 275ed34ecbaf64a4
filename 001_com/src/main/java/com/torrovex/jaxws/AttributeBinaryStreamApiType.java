package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for AttributeBinaryStreamApi complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="AttributeBinaryStreamApi">
 *   &lt;complexContent>
 *     &lt;extension base="AttributeApi">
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
@XmlType(name = "AttributeBinaryStreamApi", propOrder = {
    "streamValue"
})
public class AttributeBinaryStreamApiType
    extends AttributeApiType
    implements Serializable
{

    // This is the same streamValue shape as the meta-info type, but it extends AttributeApiType.
    // It is null when the optional base64Binary element is missing.
    protected byte[] streamValue;

    /**
     * Gets the value of the streamValue property.
     * 
     * @return
     *     possible object is
     *     byte[]
     */
    public byte[] getStreamValue() {
        // This returns the held array rather than a copy, so edits to it show through this object.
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
        // The array is kept by reference and null is allowed; a null value means no streamValue
        // element is written.
        this.streamValue = value;
    }

}
