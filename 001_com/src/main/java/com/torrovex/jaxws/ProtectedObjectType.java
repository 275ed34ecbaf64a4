/*
 * Abstract base in the persistent-object hierarchy with no fields of its own. Its XmlSeeAlso list
 * makes JAXB register the three listed classes whenever this type is bound.
 */
package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProtectedObject")
@XmlSeeAlso({
        ClassDefinitionType.class,
        FieldDefinitionType.class,
        RangeDefinitionType.class
})
public abstract class ProtectedObjectType
        extends PersistentObjectType
        implements Serializable
{

}
