package de.bellero.ilm.model.runtimeenvironment.messages.execution;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Abstract class for messages that contain a boolean reply only. There is no extra payload besides the boolean message.
 */
@XmlType(name = "BooleanReplyMessage")
@XmlSeeAlso({ CloseMessage.class, KillMessage.class, ResetMessage.class, RollbackMessage.class, SignalMessage.class, SuspendMessage.class })
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "subClass", visible = true)
@JsonSubTypes({ @JsonSubTypes.Type(CloseMessage.class), @JsonSubTypes.Type(KillMessage.class), @JsonSubTypes.Type(ResetMessage.class), @JsonSubTypes.Type(RollbackMessage.class),
	@JsonSubTypes.Type(SignalMessage.class), @JsonSubTypes.Type(SuspendMessage.class) })
public abstract class BooleanReplyMessage extends ReplyMessage<Boolean> {
    // The reply is held in a public field so JAXB and Jackson bind it directly; getReplyAbstract
    // and setReplyAbstract are hidden from both, so this field carries the value on the wire.
    private static final long serialVersionUID = 1L;
    
    /**
     * The reply message itself.
     */
    public Boolean reply;
    
    /**
     * Sole getter of the internal reply message.
     */
    @Override
    public Boolean getReplyAbstract() {
    	// May return null when no reply has been set yet.
    	return reply;
    }
    
    /**
     * Sole setter of this class.
     */
    @Override
    public void setReplyAbstract(Boolean reply) {
    	this.reply = reply;
    }
}
