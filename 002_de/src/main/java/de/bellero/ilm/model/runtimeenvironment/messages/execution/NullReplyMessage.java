package de.bellero.ilm.model.runtimeenvironment.messages.execution;

import javax.xml.bind.annotation.XmlType;

/**
 * Class for messages that do not contain a reply at all. There is no extra payload besides the message itself.
 */
@XmlType(name = "NullReplyMessage")
public class NullReplyMessage extends ReplyMessage<Object> {
    /**
     * Registered as a concrete reply type, yet the converter maps neither way for it, so
     * converting it yields null.
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * Always returns null.
     */
    @Override
    public Object getReplyAbstract() {
    	// Writes are dropped, so a reply never survives a round trip through this class.
    	return null;
    }
    
    /**
     * Does nothing.
     */
    @Override
    public void setReplyAbstract(Object reply) {
    	// no operation
    }
}
