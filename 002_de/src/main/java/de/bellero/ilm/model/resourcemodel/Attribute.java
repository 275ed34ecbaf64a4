/*
 * Abstract base for resource attributes, with a name, an optional description and a subClass tag
 * that Jackson reads to pick the concrete subclass, while JAXB learns the same subclasses through
 * XmlSeeAlso.
 */
package de.bellero.ilm.model.resourcemodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * The seven subclasses are listed twice, for JAXB and for Jackson, so a new subclass needs an
 * entry in both lists; Jackson takes the type id from the existing subClass property, which must
 * match a listed class's simple name.
 */
@XmlType(name = "Attribute")
@XmlSeeAlso(
{ AttributeList.class, PoiAttribute.class, ProcessStartRefAttribute.class, ResourceRefAttribute.class,
        SensorAttribute.class, TimeTriggerAttribute.class, ValueAttribute.class })
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "subClass", visible = true)
@JsonSubTypes(
{ @JsonSubTypes.Type(AttributeList.class), @JsonSubTypes.Type(PoiAttribute.class),
        @JsonSubTypes.Type(ProcessStartRefAttribute.class), @JsonSubTypes.Type(ResourceRefAttribute.class),
        @JsonSubTypes.Type(SensorAttribute.class), @JsonSubTypes.Type(TimeTriggerAttribute.class),
        @JsonSubTypes.Type(ValueAttribute.class) })
public abstract class Attribute implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Name of this class for simple JSON-Rest-Marshalling. Will <b>never</b> automatically be differentiated for this.
     */
    @NotBlank
    @XmlElement(required = true)
    public String subClass = this.getClass().getSimpleName();

    /**
     * The name of this attribute.
     */
    @NotBlank
    @XmlElement(required = true)
    public String name;

    /**
     * The description of this attribute.
     */
    public String desc;
}
