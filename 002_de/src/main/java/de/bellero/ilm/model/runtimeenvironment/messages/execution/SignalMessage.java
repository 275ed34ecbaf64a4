package de.bellero.ilm.model.runtimeenvironment.messages.execution;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Tells the order to send the signal to all instored order nodes which itself is registered.
 */
@XmlType(name = "SignalMessage")
public class SignalMessage extends BooleanReplyMessage {
    /**
     * Converted with its boolean reply and the signal value.
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * The signal itself.
     * 
     * @see de.bellero.adept2.model.runtimeenvironment.messages.execution.SignalMessage#getSignal()
     */
    @NotNull
    @XmlElement(required = true)
    public Integer signal;
}
