package de.bellero.ilm.model.runtimeenvironment.messages.execution;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Abstract class for result notifications of any message sent towards an interaction partner.
 */
@XmlType(name = "ReplyMessage")
@XmlSeeAlso({ BooleanReplyMessage.class, PrepareCommitMessage.class, NullReplyMessage.class })
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "subClass", visible = true)
@JsonSubTypes({ @JsonSubTypes.Type(BooleanReplyMessage.class), @JsonSubTypes.Type(PrepareCommitMessage.class), @JsonSubTypes.Type(NullReplyMessage.class) })
public abstract class ReplyMessage<T> extends ExecutionMessage {
    // The reply accessors are excluded from XML and JSON, so each subclass must keep its payload
    // in a public field of its own or the payload is lost on the wire.
    private static final long serialVersionUID = 1L;
    
    /**
     * If the sender of this reply waits for this reply or if he is just informed about the reply's arrival.
     * 
     * @see de.bellero.adept2.model.runtimeenvironment.messages.execution.ReplyMessage#senderWaits()
     */
    @NotNull
    @XmlElement(required = true)
    public Boolean senderWaits;
    
    /**
     * Sole abstract getter of a reply; the subclasses determine the exact payload.
     */
    @XmlTransient
    @JsonIgnore
    public abstract @Valid T getReplyAbstract();
    
    /**
     * Sole abstract setter of a reply; the subclasses determine the exact payload.
     */
    @XmlTransient
    @JsonIgnore
    public abstract void setReplyAbstract(@Valid T reply);
}
