package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for AttributeCharacterStreamApi complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="AttributeCharacterStreamApi">
 *   &lt;complexContent>
 *     &lt;extension base="AttributeApi">
 *       &lt;sequence>
 *         &lt;element name="streamValue" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AttributeCharacterStreamApi", propOrder = {
    "streamValue"
})
public class AttributeCharacterStreamApiType
    extends AttributeApiType
    implements Serializable
{

    // This mirrors AttributeCharacterStreamApiMetaInfoType over the AttributeApiType base. The
    // text is held inline as a String and is null when the element is missing.
    protected String streamValue;

    /**
     * Gets the value of the streamValue property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getStreamValue() {
        // Null here means the streamValue element was absent, which is distinct from an empty
        // string.
        return streamValue;
    }

    /**
     * Sets the value of the streamValue property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setStreamValue(String value) {
        // Setting null drops the element when the object is marshalled.
        this.streamValue = value;
    }

}
