/*
 * Identifies one node of a process instance by a required instance id and node id. It also carries
 * an optional iteration, the optional instance model, a parameter data context and user
 * attributes.
 */
package de.bellero.ilm.model.execution;

import de.bellero.ilm.model.processmodel.Instance;

import java.io.Serializable;
import java.util.Map;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ProcessNodeContext")
public class ProcessNodeContext implements Serializable
{

    private static final long     serialVersionUID = 1L;

    @NotNull
    @XmlElement(required = true)
    public UUID               instanceId;

    @Valid
    public Instance               instance;

    @NotNull
    @XmlElement(required = true)
    public Integer                nodeId;

    /**
     * A nullable Integer, so an absent iteration is distinct from 0.
     */
    public Integer                nodeIteration;

    /**
     * Declared as InputDataContext, so a DataContext may arrive, chosen by its subClass property.
     * Validation cascades only when the field is set.
     */
    @Valid
    public InputDataContext paramDataContext;

    @XmlElementWrapper(nillable = true)
    public Map<@NotBlank String, String>                userAttributes;
}
