package de.bellero.ilm.model.resourcemodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Concrete base for process start references. A plain instance has subClass "ProcessStartRef", and
 * ProcessTrigger is the only registered subtype. startedInsts may be null or empty, but it must
 * not contain null IDs.
 */
@XmlType(name = "ProcessStartRef")
@XmlSeeAlso(
{ ProcessTrigger.class })
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "subClass", visible = true)
@JsonSubTypes(
{ @JsonSubTypes.Type(ProcessTrigger.class) })
public class ProcessStartRef implements Serializable
{
    // Fixed serial version for the start reference hierarchy.
    private static final long serialVersionUID = 1L;

    /**
     * Name of this class for simple JSON-Rest-Marshalling. Will <b>never</b> automatically be differentiated for this.
     */
    @NotBlank
    @XmlElement(required = true)
    public String subClass = this.getClass().getSimpleName();

    /**
     * The template that gets automatically instantiated if the given criterion is fulfilled.
     */
    @NotNull
    @XmlElement(required = true)
    @Valid
    public ProcessTemplateRef template;

    /**
     * The IDs of the started process instances (already) pointing to this trigger.
     */
    public List<@NotNull UUID> startedInsts;
}
