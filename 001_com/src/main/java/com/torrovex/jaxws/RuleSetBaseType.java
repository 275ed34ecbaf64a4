/*
 * Maps the XML complex type RuleSetBase to an empty JAXB class whose fields all come from
 * RegisteredObjectType.
 */
package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for RuleSetBase complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RuleSetBase")
@XmlSeeAlso({
    // Listing subclasses here lets JAXB bind RuleSetBase values as RuleListType or ClassRuleType
    // instances through xsi:type.
    RuleListType.class,
    ClassRuleType.class
})
public class RuleSetBaseType
    extends RegisteredObjectType
    implements Serializable
{

}
