package de.bellero.ilm.model.runtimeenvironment.messages.execution;

import javax.xml.bind.annotation.XmlType;

/**
 * Tells the receiving instance that the session now has been irrevocably committed by the sender.
 */
@XmlType(name = "CommitMessage")
public class CommitMessage extends ExecutionMessage {
    /**
     * Carries only session id and message id and expects no reply.
     */
    private static final long serialVersionUID = 1L;
}
