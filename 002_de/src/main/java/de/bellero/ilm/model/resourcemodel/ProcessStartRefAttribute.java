/*
 * Attribute that points to a process start criterion, either a ProcessStartRef or a
 * ProcessTrigger; validation cascades into it, so its template reference is checked too.
 */
package de.bellero.ilm.model.resourcemodel;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ProcessStartRefAttribute")
public class ProcessStartRefAttribute extends Attribute
{
    private static final long serialVersionUID = 1L;

    /**
     * An attribute that references a process start criterion.
     */
    @NotNull
    @XmlElement(required = true)
    @Valid
    public ProcessStartRef procRef;
}
