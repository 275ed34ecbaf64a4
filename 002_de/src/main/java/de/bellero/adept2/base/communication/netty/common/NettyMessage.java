package de.bellero.adept2.base.communication.netty.common;

import de.bellero.adept2.util.ArgChecks;

import java.io.Serializable;

/**
 * A message of the Netty based communication: a start message carrying the identifier of a client
 * (type 0), a request (type 1), a response (type 2) or an exceptional response (type 3). Requests
 * and responses carry the identifier of the request.
 *
 * @param <T>
 *            the type of the carried request or response
 */
public class NettyMessage<T> implements Serializable {

	/**
	 * Messages are serialised between peers; changing this value makes the peers of the two sides
	 * unable to read each other's messages.
	 */
	private static final long serialVersionUID = -3461934207720457013L;

	/** The identifier of the request, -1 for start messages. */
	private final long id;

	/** The type of the message. */
	private final byte type;

	/** The identifier of the client of a start message. */
	private final String clientId;

	/** The request or response. */
	private final T message;

	/** The exception of an exceptional response. */
	private final Throwable exception;

	/**
	 * Creates a start message.
	 *
	 * @param type
	 *            the type of the message (0)
	 * @param clientId
	 *            the identifier of the client
	 */
	public NettyMessage(byte type, String clientId) {
		// The type is not checked; callers pass 0 here.
		this.type = type;
		this.clientId = ArgChecks.notNull(clientId, "clientId");
		// A start message answers no request, so its identifier is -1.
		this.id = -1;
		this.message = null;
		this.exception = null;
	}

	/**
	 * Creates a request or response message.
	 *
	 * @param type
	 *            the type of the message (1 or 2)
	 * @param id
	 *            the identifier of the request
	 * @param message
	 *            the request or response
	 */
	public NettyMessage(byte type, long id, T message) {
		// The type is not checked; callers pass 1 or 2. A null request or response is rejected, so
		// a type 2 message always carries a result.
		this.type = type;
		this.id = id;
		this.message = ArgChecks.notNull(message, "message");
		this.clientId = null;
		this.exception = null;
	}

	/**
	 * Creates an exceptional response (type 3).
	 *
	 * @param id
	 *            the identifier of the request
	 * @param exception
	 *            the exception
	 */
	public NettyMessage(long id, Throwable exception) {
		this.type = 3;
		this.id = id;
		this.exception = ArgChecks.notNull(exception, "exception");
		this.clientId = null;
		this.message = null;
	}

	/**
	 * @return the identifier of the request
	 */
	public long getID() {
		return id;
	}

	/**
	 * @return the type of the message
	 */
	public byte getType() {
		return type;
	}

	/**
	 * @return the identifier of the client of a start message
	 */
	public String getClientId() {
		return clientId;
	}

	/**
	 * @return the request or response
	 */
	public T getMessage() {
		return message;
	}

	/**
	 * @return the exception of an exceptional response
	 */
	public Throwable getException() {
		return exception;
	}

	@Override
	public String toString() {
		// Only type and identifier, so logging a message never formats its payload.
		return String.format("NettyMessage[type %d, id %d]", type, id);
	}
}
