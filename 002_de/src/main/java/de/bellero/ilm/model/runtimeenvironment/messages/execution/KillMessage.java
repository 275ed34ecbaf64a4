package de.bellero.ilm.model.runtimeenvironment.messages.execution;

import javax.xml.bind.annotation.XmlType;

/**
 * Tells the order to the receiving instance to kill root and all subordinate order(s) of this session,
 * if possible.
 */
@XmlType(name = "KillMessage")
public class KillMessage extends BooleanReplyMessage {
    /**
     * Converted with its boolean reply only; it carries no further field.
     */
    private static final long serialVersionUID = 1L;
}
