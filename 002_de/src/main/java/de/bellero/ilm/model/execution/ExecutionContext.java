/*
 * Bundles an agent with one executable business process instance and its activity data container.
 * It also carries an optional execution mode, a required resumed flag, two optional enquiries and
 * user attributes.
 */
package de.bellero.ilm.model.execution;

import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;
import de.bellero.ilm.model.datamanagement.ActivityDataContainer;

import java.io.Serializable;
import java.util.Map;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * Simple representation of an {@linkplain de.bellero.adept2.model.execution.ExecutionContext}.
 * @see de.bellero.adept2.model.execution.ExecutionContext
 */
@XmlType(name = "ExecutionContext")
public class ExecutionContext implements Serializable
{

    private static final long                        serialVersionUID = 1L;

    @NotNull
    @XmlElement(required = true)
    @Valid
    public QualifiedAgent                            agent;

    @NotNull
    @XmlElement(required = true)
    @Valid
    public ExecutableBusinessProcessInstance         ebpInstance;

    @NotNull
    @XmlElement(required = true)
    @Valid
    public ActivityDataContainer                     dataContainer;

    /**
     * Has no constraint, so null passes validation.
     */
    public ProcessConstants.ExecutionMode            execMode;

    @NotNull
    @XmlElement(required = true)
    public Boolean                                   resumed;

    /**
     * currentEnq and repliedEnq are independent optional fields, and nothing here ties one to the
     * other.
     */
    @Valid
    public Enquiry                                   currentEnq;

    @Valid
    public Enquiry                                   repliedEnq;

    @XmlElementWrapper(nillable = true)
    public Map<@NotBlank String, String>             userAttributes;
}
