/*
 * Maps the XML type AttributeApi onto the fields inherited from AttributeBaseType, adds none of
 * its own, and is extended by AttributeApiMetaInfoType.
 */
package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AttributeApi")
@XmlSeeAlso({
    // JAXB binds these listed classes whenever it binds this one, even if nothing else refers to
    // them.
    AttributeBinaryStreamApiType.class,
    AttributeCharacterStreamApiType.class,
    AttributeApiMetaInfoType.class
})
public class AttributeApiType
    extends AttributeBaseType
    implements Serializable
{


}
