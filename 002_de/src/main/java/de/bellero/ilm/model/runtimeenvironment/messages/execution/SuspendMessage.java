package de.bellero.ilm.model.runtimeenvironment.messages.execution;

import javax.xml.bind.annotation.XmlType;

/**
 * Tells the order, if possible, to suspend all running nodes in this order and all further subordinate
 * orders.
 */
@XmlType(name = "SuspendMessage")
public class SuspendMessage extends BooleanReplyMessage {
    /**
     * Mapped like the other boolean replies, with its reply copied only when set.
     */
    private static final long serialVersionUID = 1L;
}
