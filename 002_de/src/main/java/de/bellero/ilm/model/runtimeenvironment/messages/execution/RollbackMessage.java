package de.bellero.ilm.model.runtimeenvironment.messages.execution;

import javax.xml.bind.annotation.XmlType;

/**
 * Asks the receiving instance to rollback the processes in order to delete any influence of processes
 * run at this instance for this session.
 */
@XmlType(name = "RollbackMessage")
public class RollbackMessage extends BooleanReplyMessage {
    /**
     * Mapped like the other boolean replies, with its reply copied only when set.
     */
    private static final long serialVersionUID = 1L;
}
