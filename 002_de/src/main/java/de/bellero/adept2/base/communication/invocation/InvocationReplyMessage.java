package de.bellero.adept2.base.communication.invocation;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.util.types.Pair;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The reply to an {@link InvocationMessage}: the result of the invoked method or the exception it
 * (or the communication) threw.
 */
public class InvocationReplyMessage implements Serializable {

	private static final long serialVersionUID = 4338251768350951937L;

	/** Result type: the result is the exception thrown by the invocation. */
	public static final int EXCEPTION = 0;

	/** Result type: the result is the return value of the invocation. */
	public static final int RESULT = 1;

	/** The unique name of the node that issued the invocation. */
	private final String nodeName;

	/** The number of the invocation, unique on the issuing node. */
	private final Long invocationNumber;

	/** The identifier of this message. */
	private final long messageID;

	/** The identifier of the answered message. */
	private final long answeredMessageID;

	/** The return value or the exception. */
	private final Object result;

	/** Whether the result is an exception ({@link #EXCEPTION}) or a return value ({@link #RESULT}). */
	private final int resultType;

	/** The reply attributes of the request. */
	private final HashMap<String, Serializable> replyAttributes;

	/** The session token of the request. */
	private final SessionToken sessionToken;

	/**
	 * Creates a reply.
	 *
	 * @param nodeName
	 *            the name of the node that issued the invocation
	 * @param invocationNumber
	 *            the number of the invocation
	 * @param messageID
	 *            the identifier of this message
	 * @param answeredMessageID
	 *            the identifier of the answered message
	 * @param result
	 *            the return value or the exception
	 * @param resultType
	 *            {@link #EXCEPTION} or {@link #RESULT}
	 * @param replyAttributes
	 *            the reply attributes of the request (may be <code>null</code>)
	 * @param sessionToken
	 *            the session token of the request (may be <code>null</code>)
	 */
	public InvocationReplyMessage(String nodeName, Long invocationNumber, long messageID, long answeredMessageID, Object result,
		int resultType, Map<String, Serializable> replyAttributes, SessionToken sessionToken) {
		// A reply of type EXCEPTION must carry a Throwable, so the cast in getException cannot
		// fail. A null result is rejected here too, because null is no instance. A RESULT reply
		// may carry anything, including null.
		if (EXCEPTION == resultType && !(result instanceof Throwable)) {
			String msg = "An exceptional reply needs a Throwable as result, not '%s'.";
			throw new IllegalArgumentException(String.format(msg, result));
		}
		this.nodeName = nodeName;
		this.invocationNumber = invocationNumber;
		this.messageID = messageID;
		this.answeredMessageID = answeredMessageID;
		this.result = result;
		this.resultType = resultType;
		// The attributes are copied into a HashMap, so the field is Serializable and later changes
		// to the caller's map do not reach the message. Null becomes an empty map, so
		// getReplyAttributes never returns null.
		this.replyAttributes = null == replyAttributes ? new HashMap<>(0) : new HashMap<>(replyAttributes);
		this.sessionToken = sessionToken;
	}

	/**
	 * @return the identifier of the answered invocation: the name of the issuing node and the
	 *         number of the invocation
	 */
	public Pair<String, Long> getInvocationId() {
		return new Pair<>(nodeName, invocationNumber);
	}

	/**
	 * @return the identifier of this message
	 */
	public long getMessageID() {
		return messageID;
	}

	/**
	 * @return the identifier of the answered message
	 */
	public long getAnsweredMessageID() {
		return answeredMessageID;
	}

	/**
	 * @return {@link #EXCEPTION} or {@link #RESULT}
	 */
	public int getResultType() {
		return resultType;
	}

	/**
	 * @return whether the invocation ended with an exception
	 */
	public boolean isException() {
		return EXCEPTION == resultType;
	}

	/**
	 * @return the return value or, for an exceptional reply, the exception
	 */
	public Object getResult() {
		return result;
	}

	/**
	 * @return the exception of an exceptional reply, otherwise <code>null</code>
	 */
	public Throwable getException() {
		// The cast cannot fail: the constructor rejects EXCEPTION replies whose result is not a
		// Throwable.
		return isException() ? (Throwable) result : null;
	}

	/**
	 * @return the reply attributes of the request
	 */
	public Map<String, Serializable> getReplyAttributes() {
		return replyAttributes;
	}

	/**
	 * @return the session token of the request
	 */
	public SessionToken getSessionToken() {
		return sessionToken;
	}

	@Override
	public String toString() {
		// A return value is not printed, only the word "result". An exception is printed through
		// its own toString.
		return String.format("InvocationReplyMessage[%s#%d, message %d answering %d, %s]", nodeName, invocationNumber, messageID,
			answeredMessageID, isException() ? "exception " + result : "result");
	}
}
