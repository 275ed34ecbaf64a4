/*
 * Reports a consistency check result as two required fields: whether inconsistencies were found
 * and an InstanceExecutionStatus.
 */
package de.bellero.ilm.model.execution;

import de.bellero.adept2.model.globals.ProcessConstants;

import java.io.Serializable;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ConsistencyCheckResponse")
public class ConsistencyCheckResponse implements Serializable
{

    private static final long serialVersionUID = 1L;

    @NotNull
    @XmlElement(required = true)
    public Boolean inconsFound;

    @NotNull
    @XmlElement(required = true)
    public ProcessConstants.InstanceExecutionStatus status;
}
