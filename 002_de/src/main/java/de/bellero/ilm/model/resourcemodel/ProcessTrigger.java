package de.bellero.ilm.model.resourcemodel;

import javax.validation.constraints.NotBlank;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Start reference driven by rules. onRule is required and must not be blank. offRule is optional,
 * and a null offRule leaves no rule that ends the trigger.
 */
@XmlType(name = "ProcessTrigger")
public class ProcessTrigger extends ProcessStartRef
{
    private static final long serialVersionUID = 1L;

    /**
     * The XOML of rule (expression) when the referenced should automatically be started.
     */
    @NotBlank
    @XmlElement(required = true)
    public String onRule;

    /**
     * The XOML of rule (expression) when the trigger should no longer be active and no longer instantiate processes.
     */
    public String offRule;
}
