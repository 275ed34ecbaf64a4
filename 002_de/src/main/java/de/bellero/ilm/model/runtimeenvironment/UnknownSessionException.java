package de.bellero.ilm.model.runtimeenvironment;

import de.bellero.ilm.util.IlmException;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An error occurred because the given session ID could not be resolved.
 */
@XmlType(name="UnknownSessionException")
public class UnknownSessionException extends IlmException
{
    /**
     * Fixed serial version; change it when the serialised form changes incompatibly.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The session ID that could not be resolved.
     */
    @NotNull @XmlElement(required=true)
    public String sessionId;

    /**
     * Default constructor for JAXB.
     */
    public UnknownSessionException()
    {
        // default constructor for JAXB
    }

    /**
     * Creates a new instance of this class from Advanced Flex Process Automation
     * API.
     * @param use An ADEPT<sub>Flex</sub> exception.
     */
    public UnknownSessionException(@NotNull de.bellero.adept2.model.runtimeenvironment.UnknownSessionException use)
    {
        // The base exception takes its data from the source exception; only the session ID is
        // copied here.
        super(use);
        this.sessionId = use.getSessionID();
    }
}
