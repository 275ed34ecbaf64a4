/*
 * Abstract JAXB base bound to the PersistentObject schema type, holding no fields of its own.
 */
package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PersistentObject")
@XmlSeeAlso({
    // Listing these subclasses makes JAXB load them along with this type, so any of them can be
    // bound where this base type is declared.
    KeyValuePairType.class,
    AutoGroupType.class,
    KeyValuesPairType.class,
    FontBasedIconType.class,
    ProtectedObjectType.class,
    RecordSearchType.class,
    FavDataType.class,
    SearchType.class
})
public abstract class PersistentObjectType
    implements Serializable
{


}
