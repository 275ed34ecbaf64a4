/*
 * Carries the data of a platform AgentUnknownException in a serializable exception form. The
 * converting constructor translates the agent through Transformation.toIlm and turns the runtime
 * manager URI array into a list. The no-arg constructor leaves both fields null for
 * deserialization.
 */
package de.bellero.ilm.model.execution;

import de.bellero.adept2.util.ArrayTools;
import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;
import de.bellero.ilm.base.sessionmanagement.Transformation;
import de.bellero.ilm.util.IlmException;

import java.net.URI;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Simple representation of an {@linkplain de.bellero.adept2.model.execution.AgentUnknownException}.
 * @see de.bellero.adept2.model.execution.AgentUnknownException
 */
@XmlType(name = "AgentUnknownException")
public class AgentUnknownException extends IlmException
{

    private static final long serialVersionUID = 1L;

    @NotNull
    @XmlElement(required = true)
    @Valid
    public QualifiedAgent         agent;

    public List<URI>              runtimeMgr;

    /** no-arg-ctor for serialization purposes */
    public AgentUnknownException()
    {
    }

    /**
     * super(aue) copies the base exception state first. After that, the agent is passed straight
     * to Transformation.toIlm.
     */
    public AgentUnknownException(@NotNull de.bellero.adept2.model.execution.AgentUnknownException aue)
    {
        super(aue);
        this.agent = Transformation.toIlm(aue.getAgent());

        // A null array and a zero-length array both leave runtimeMgr null, so readers never see an
        // empty list. For example, new URI[0] yields null.
        URI[] rtMgr = aue.getRuntimeManagerURIs();
        if (null != rtMgr && 0 < rtMgr.length)
        { this.runtimeMgr = ArrayTools.toList(rtMgr); }
        else
        { this.runtimeMgr = null; }
    }


}
