package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder fixes the output order: multiValue is written before type, and both come after the
 * inherited content.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AttributeApiMetaInfo", propOrder = {
    "multiValue",
    "type"
})
@XmlSeeAlso({
    // Listing the stream subclasses lets JAXB recognise them when an instance is bound as this
    // base type.
    AttributeBinaryStreamApiMetaInfoType.class,
    AttributeCharacterStreamApiMetaInfoType.class
})
public class AttributeApiMetaInfoType
    extends AttributeApiType
    implements Serializable
{

    // As a primitive, multiValue cannot be absent: it defaults to false and is always written out.
    protected boolean multiValue;
    // The type element is required by the schema, but nothing here stops it from being null when
    // the object is marshalled.
    @XmlElement(required = true)
    protected String type;

    /**
     * Gets the value of the multiValue property.
     * 
     */
    public boolean isMultiValue() {
        return multiValue;
    }

    /**
     * Sets the value of the multiValue property.
     * 
     */
    public void setMultiValue(boolean value) {
        this.multiValue = value;
    }

    /**
     * Gets the value of the type property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getType() {
        return type;
    }

    /**
     * Sets the value of the type property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setType(String value) {
        this.type = value;
    }

}
