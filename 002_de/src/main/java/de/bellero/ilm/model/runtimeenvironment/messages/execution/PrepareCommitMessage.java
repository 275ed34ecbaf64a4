package de.bellero.ilm.model.runtimeenvironment.messages.execution;

import de.bellero.adept2.model.execution.Vote;

import javax.xml.bind.annotation.XmlType;

/**
 * Asks the receiving instance / service for its assent for a two-phase-commit.
 */
@XmlType(name = "PrepareCommitMessage")
public class PrepareCommitMessage extends ReplyMessage<Vote> {
    /**
     * Unlike the boolean replies, the converter passes a null vote through unchanged.
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * The vote of the instance if a session which it served for were to be committed.
     * 
     * @see de.bellero.adept2.model.runtimeenvironment.messages.execution.PrepareCommitMessage#getReply()
     */
    public Vote vote;
    
    /**
     * Sole getter of the internal reply message.
     */
    @Override
    public Vote getReplyAbstract() {
    	return vote;
    }
    
    /**
     * Sole setter of this class.
     */
    @Override
    public void setReplyAbstract(Vote reply) {
    	// Writes the public field, which is what gets serialized.
    	vote = reply;
    }
}
