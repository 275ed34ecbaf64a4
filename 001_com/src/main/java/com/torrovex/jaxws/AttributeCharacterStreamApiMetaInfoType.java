package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for AttributeCharacterStreamApiMetaInfo complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="AttributeCharacterStreamApiMetaInfo">
 *   &lt;complexContent>
 *     &lt;extension base="AttributeApiMetaInfo">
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
@XmlType(name = "AttributeCharacterStreamApiMetaInfo", propOrder = {
    "streamValue"
})
public class AttributeCharacterStreamApiMetaInfoType
    extends AttributeApiMetaInfoType
    implements Serializable
{

    // For the character variant the stream content travels inline as an xs:string rather than as
    // base64. It is null when the optional element is absent.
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
        // This returns null when the message held no streamValue element, and an empty string when
        // the element was present but empty.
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
        // Null leaves the element out on output. An empty string still writes an empty element.
        this.streamValue = value;
    }

}
