package de.bellero.ilm.model.runtimeenvironment.messages.execution;

import javax.xml.bind.annotation.XmlType;

/**
 * Asks the receiving instance to stop any running processes and take back local owned tokens in order to end
 * up in an equal state just after opening the session at a instance once.
 */
@XmlType(name = "ResetMessage")
public class ResetMessage extends BooleanReplyMessage {
    /**
     * Mapped like the other boolean replies, with its reply copied only when set.
     */
    private static final long serialVersionUID = 1L;
}
