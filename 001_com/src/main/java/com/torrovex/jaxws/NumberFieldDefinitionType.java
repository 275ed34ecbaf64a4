/*
 * Abstract JAXB binding for the NumberFieldDefinition XML complex type; it adds nothing to
 * FieldDefinitionType and is never instantiated itself.
 */
package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for NumberFieldDefinition complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NumberFieldDefinition")
@XmlSeeAlso({
    // Listing these classes makes a JAXB context built from this type also know them, so xsi:type
    // values naming them can be bound.
    BooleanDefinitionType.class,
    DateDefinitionType.class,
    FloatDefinitionType.class,
    IntegerDefinitionType.class,
    TimeDefinitionType.class
})
public abstract class NumberFieldDefinitionType
    extends FieldDefinitionType
    implements Serializable
{

}
