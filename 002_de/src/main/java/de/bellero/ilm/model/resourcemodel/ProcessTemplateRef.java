/*
 * Abstract base for naming the template a process start uses, either DirectTemplate by ID or
 * TemplFromProcessType; the subClass tag tells Jackson which subclass to build.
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
 * Both subclasses appear in XmlSeeAlso and JsonSubTypes; because Jackson reads the existing
 * subClass property, its value must equal a listed class's simple name, or reading the JSON fails.
 */
@XmlType(name = "ProcessTemplateRef")
@XmlSeeAlso(
{ DirectTemplate.class, TemplFromProcessType.class })
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "subClass", visible = true)
@JsonSubTypes(
{ @JsonSubTypes.Type(DirectTemplate.class), @JsonSubTypes.Type(TemplFromProcessType.class) })
public abstract class ProcessTemplateRef implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Name of this class for simple JSON-Rest-Marshalling. Will <b>never</b> automatically be differentiated for this.
     */
    @NotBlank
    @XmlElement(required = true)
    public String subClass = this.getClass().getSimpleName();
}
