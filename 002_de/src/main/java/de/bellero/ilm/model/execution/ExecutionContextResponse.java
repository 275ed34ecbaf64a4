/*
 * Reports, for one referenced activity, an execution context and/or an exception. Only the
 * activity reference is required.
 */
package de.bellero.ilm.model.execution;

import de.bellero.ilm.model.processmodel.EbpInstanceReference;
import de.bellero.ilm.util.IlmException;

import java.io.Serializable;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ExecutionContextResponse")
public class ExecutionContextResponse implements Serializable
{

    private static final long                         serialVersionUID = 1L;

    @NotNull
    @XmlElement(required = true)
    @Valid
    public EbpInstanceReference                       activity;

    /**
     * context and exception are both optional and not checked against each other here, so a reader
     * should test each for null.
     */
    @Valid
    public ExecutionContext                           context;

    @Valid
    public IlmException                               exception;
}
