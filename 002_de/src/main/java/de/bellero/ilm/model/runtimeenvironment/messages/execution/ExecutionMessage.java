package de.bellero.ilm.model.runtimeenvironment.messages.execution;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Abstract base class from which all message transporting classes are derived.
 */
@XmlType(name = "ExecutionMessage")
@XmlSeeAlso({ CommitMessage.class, ReplyMessage.class })
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "subClass", visible = true)
@JsonSubTypes({@JsonSubTypes.Type(CommitMessage.class), @JsonSubTypes.Type(ReplyMessage.class) })
public abstract class ExecutionMessage implements Serializable {
    // Shared by the whole message hierarchy, so the XML and JSON forms of every subclass depend on
    // these public fields.
    private static final long serialVersionUID = 1L;
    
    /**
     * The subclass type name of the class that has to be unmarshalled, e.g. from JSON.
     */
    @NotBlank
    @XmlElement(required = true)
    public String subClass = getClass().getSimpleName();
    
    /**
     * Session id of the message.
     *
     * @see de.bellero.adept2.model.runtimeenvironment.messages.execution.ExecutionMessage#getSessionID()
     */
    @NotBlank
    @XmlElement(required = true)
    public String sessionId;
    
    /**
     * Message id of the message.
     *
     * @see de.bellero.adept2.model.runtimeenvironment.messages.execution.ExecutionMessage#getMessageID()
     */
    @NotNull
    @XmlElement(required = true)
    public Long messageId;
}
