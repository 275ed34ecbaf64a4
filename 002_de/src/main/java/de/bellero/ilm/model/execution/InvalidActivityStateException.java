/*
 * Carries the node state and optional agent of a platform InvalidActivityStateException in
 * serializable form. It is filled by the converting constructor or left empty by the no-arg one
 * for deserialization.
 */
package de.bellero.ilm.model.execution;

import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.util.ObjectTools;
import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;
import de.bellero.ilm.base.sessionmanagement.Transformation;
import de.bellero.ilm.util.IlmException;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlType;

/**
 * Simple representation of an
 * {@linkplain de.bellero.adept2.model.execution.InvalidActivityStateException}.
 * @see de.bellero.adept2.model.execution.InvalidActivityStateException
 */
@XmlType(name = "InvalidActivityStateException")
public class InvalidActivityStateException extends IlmException
{

    private static final long      serialVersionUID = 1L;

    public ProcessConstants.NodeState     activityState;

    @Valid
    public QualifiedAgent         agent;

    /** no-arg-ctor for serialization purposes */
    public InvalidActivityStateException()
    {
    }

    public InvalidActivityStateException(@NotNull de.bellero.adept2.model.execution.InvalidActivityStateException iase)
    {
        super(iase);

        // The node state is copied as-is.
        this.activityState = iase.getActivityState();
        // The agent goes through ObjectTools.transformNullSafe with Transformation::toIlm rather
        // than a direct call, and the field has no @NotNull.
        this.agent = ObjectTools.transformNullSafe(iase.getAgent(), Transformation::toIlm);
    }

}
