package de.bellero.ilm.model.runtimeenvironment.messages.execution;

/**
 * Sole helper for converting an ILM message into an adept2 one and vice versa.
 */
public class Transformation {
    
    /**
     * Converts an ILM message into an adept2 one.
     * 
     * @param em
     *           The message to be converted into an adept2 message.
     * @return The converted adept2 message (or null if em cannot be converted).
     */
    public static de.bellero.adept2.model.runtimeenvironment.messages.execution.ExecutionMessage fromIlm(ExecutionMessage em) {
		// Anything that is neither a commit nor a reply, including null, falls through and returns
		// null.
		de.bellero.adept2.model.runtimeenvironment.messages.execution.ExecutionMessage ret = null;
		
		if (em instanceof CommitMessage) {
			ret = new de.bellero.adept2.model.runtimeenvironment.messages.execution.CommitMessage(em.messageId, em.sessionId);
		} else if (em instanceof ReplyMessage) {
			// The cast picks the ReplyMessage overload; without it this call would recurse into
			// itself.
			ret = fromIlm((ReplyMessage) em);
		}
		return ret;
    }
    
    /**
     * Converts an ILM message into an adept2 one.
     * 
     * @param rm
     *           The message to be converted into an adept2 message.
     * @return The converted adept2 message (or null if rm cannot be converted).
     */
    public static de.bellero.adept2.model.runtimeenvironment.messages.execution.ReplyMessage<?> fromIlm(ReplyMessage rm) {
		de.bellero.adept2.model.runtimeenvironment.messages.execution.ReplyMessage<?> ret = null;
		
		// A subclass added to the hierarchy but not to this chain leaves ret null, and the reply
		// copy below is then skipped.
		if (rm instanceof BooleanReplyMessage) {
		    if (rm instanceof CloseMessage) {
		    	ret = new de.bellero.adept2.model.runtimeenvironment.messages.execution.CloseMessage(rm.messageId, rm.sessionId, rm.senderWaits);
		    } else if (rm instanceof KillMessage) {
		    	ret = new de.bellero.adept2.model.runtimeenvironment.messages.execution.KillMessage(rm.messageId, rm.sessionId, rm.senderWaits);
		    } else if (rm instanceof ResetMessage) {
		    	ret = new de.bellero.adept2.model.runtimeenvironment.messages.execution.ResetMessage(rm.messageId, rm.sessionId, rm.senderWaits);
		    } else if (rm instanceof RollbackMessage) {
		    	ret = new de.bellero.adept2.model.runtimeenvironment.messages.execution.RollbackMessage(rm.messageId, rm.sessionId, rm.senderWaits);
		    } else if (rm instanceof SignalMessage) {
		    	// The signal goes first in the adept2 constructor, unlike in the other boolean
		    	// messages.
		    	ret = new de.bellero.adept2.model.runtimeenvironment.messages.execution.SignalMessage(((SignalMessage) rm).signal, rm.messageId, rm.sessionId, rm
				    .senderWaits);
		    } else if (rm instanceof SuspendMessage) {
		    	ret = new de.bellero.adept2.model.runtimeenvironment.messages.execution.SuspendMessage(rm.messageId, rm.sessionId, rm.senderWaits);
		    }
		    if (null != ret) {
				Boolean reply = ((BooleanReplyMessage) rm).getReplyAbstract();
				// A null reply is not passed on, so the adept2 message keeps its default reply.
				if (null != reply) {
				    ((de.bellero.adept2.model.runtimeenvironment.messages.execution.BooleanReplyMessage) ret).setReply(reply);
				}
		    }
		} else if (rm instanceof PrepareCommitMessage) {
			// The vote is set even when null, unlike the boolean branch above.
			ret = new de.bellero.adept2.model.runtimeenvironment.messages.execution.PrepareCommitMessage(rm.messageId, rm.sessionId, rm.senderWaits);
			((de.bellero.adept2.model.runtimeenvironment.messages.execution.PrepareCommitMessage) ret).setReply(((PrepareCommitMessage) rm).getReplyAbstract());
		}
		return ret;
    }
    
    /**
     * Converts an adept2 message into an ILM one.
     * 
     * @param em
     *           The message to be converted into an ILM message.
     * @return The converted ILM message (or null if em cannot be converted).
     */
    public static ExecutionMessage toIlm(de.bellero.adept2.model.runtimeenvironment.messages.execution.ExecutionMessage em) {
		// Null or unknown input gives null, because fillExecMsg skips a null result.
		ExecutionMessage ret = null;
		
		if (em instanceof de.bellero.adept2.model.runtimeenvironment.messages.execution.CommitMessage) {
			// Session id and message id are filled in by fillExecMsg below.
			ret = new CommitMessage();
		} else if (em instanceof de.bellero.adept2.model.runtimeenvironment.messages.execution.ReplyMessage<?>) {
			// The cast picks the ReplyMessage overload and avoids recursing into this method.
			ret = toIlm((de.bellero.adept2.model.runtimeenvironment.messages.execution.ReplyMessage<?>) em);
		}
		return fillExecMsg(em, ret);
    }
    
    /**
     * Converts an adept2 message into an ILM one.
     * 
     * @param rm
     *           The message to be converted into an ILM message.
     * @return The converted ILM message (or null if rm cannot be converted).
     */
    public static ReplyMessage<?> toIlm(de.bellero.adept2.model.runtimeenvironment.messages.execution.ReplyMessage<?> rm) {
		ReplyMessage<?> ret = null;
		
		// The reply is copied even when null, so a missing adept2 reply arrives as a null field.
		if (rm instanceof de.bellero.adept2.model.runtimeenvironment.messages.execution.BooleanReplyMessage) {
			if (rm instanceof de.bellero.adept2.model.runtimeenvironment.messages.execution.CloseMessage) {
				ret = new CloseMessage();
			} else if (rm instanceof de.bellero.adept2.model.runtimeenvironment.messages.execution.KillMessage) {
				ret = new KillMessage();
			} else if (rm instanceof de.bellero.adept2.model.runtimeenvironment.messages.execution.ResetMessage) {
				ret = new ResetMessage();
			} else if (rm instanceof de.bellero.adept2.model.runtimeenvironment.messages.execution.RollbackMessage) {
				ret = new RollbackMessage();
			} else if (rm instanceof de.bellero.adept2.model.runtimeenvironment.messages.execution.SignalMessage) {
				// The signal is taken from the adept2 message; here SignalMessage means the ILM
				// class.
				ret = new SignalMessage();
				((SignalMessage) ret).signal = ((de.bellero.adept2.model.runtimeenvironment.messages.execution.SignalMessage) rm).getSignal();
			} else if (rm instanceof de.bellero.adept2.model.runtimeenvironment.messages.execution.SuspendMessage) {
				ret = new SuspendMessage();
			}
		    if (null != ret) {
			    ((BooleanReplyMessage) ret).setReplyAbstract(((de.bellero.adept2.model.runtimeenvironment.messages.execution.BooleanReplyMessage) rm).getReply());
			}
		} else if (rm instanceof de.bellero.adept2.model.runtimeenvironment.messages.execution.PrepareCommitMessage) {
			ret = new PrepareCommitMessage();
			((PrepareCommitMessage) ret).setReplyAbstract(((de.bellero.adept2.model.runtimeenvironment.messages.execution.PrepareCommitMessage) rm)
				.getReply());
		}
    	if (null != ret) {
    		// senderWaits is filled only for reply types that were recognised.
    		ret.senderWaits = rm.senderWaits();
    	}
    	// Called again by toIlm(ExecutionMessage) on the same result, which overwrites the ids
    	// with the same values.
    	return fillExecMsg(rm, ret);
    }
    
    /*
     * Copies session id and message id from the adept2 message into the ILM message.
     */
    protected static <E extends de.bellero.adept2.model.runtimeenvironment.messages.execution.ExecutionMessage, R extends ExecutionMessage> R fillExecMsg(E em, R ret) {
    	// Unrecognised types arrive as null, and em is read only after this check.
    	if (null != ret) {
	    	ret.sessionId = em.getSessionID();
	    	ret.messageId = em.getMessageID();
    	}
    	return ret;
    }
}
