package de.bellero.ilm.model.runtimeenvironment.messages.execution;

import javax.xml.bind.annotation.XmlType;

/**
 * Asks the local engine for the closing of the given session.
 */
@XmlType(name = "CloseMessage")
public class CloseMessage extends BooleanReplyMessage {
    /**
     * Adds no payload, so it is told apart from the other boolean replies only by its type and the
     * subClass name.
     */
    private static final long serialVersionUID = 1L;
}
