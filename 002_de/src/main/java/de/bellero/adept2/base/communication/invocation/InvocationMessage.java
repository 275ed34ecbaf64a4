package de.bellero.adept2.base.communication.invocation;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.util.types.Pair;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The request of a remote method invocation: the target object, the method and its arguments,
 * sent by an {@link InvocationStub} and answered by an {@link InvocationSkeleton} with an
 * {@link InvocationReplyMessage}.
 * <p>
 * An invocation is identified by the node that issued it and a number unique on that node. A
 * repeated transmission of the same invocation keeps this identifier, so that the receiver can
 * answer duplicates with one execution; the message identifier is unique for each message.
 */
public class InvocationMessage implements Serializable {

	/**
	 * Fixed serial version. Sender and receiver must agree on it, otherwise messages from the
	 * other side cannot be deserialised.
	 */
	private static final long serialVersionUID = -6187357263212845717L;

	/** The unique name of the node that issued the invocation. */
	private final String nodeName;

	/** The number of the invocation, unique on the issuing node. */
	private final long invocationNumber;

	/** The identifier of this message. */
	private final long messageID;

	/** The communication version of the sender. */
	private final String version;

	/** The identifier of the remote object to invoke. */
	private final URI target;

	/** The name of the interface declaring the method. */
	private final String interfaceName;

	/** The name of the method. */
	private final String methodName;

	/** The parameter types of the method. */
	private final Class<?>[] parameterTypes;

	/** The arguments, remote object references in place of callbacks. */
	private final Object[] arguments;

	/** The session token passed with the invocation, if any. */
	private final SessionToken sessionToken;

	/** Attributes the answering side puts into the reply unchanged. */
	private final HashMap<String, Serializable> replyAttributes;

	/**
	 * Creates an invocation message.
	 *
	 * @param invocationId
	 *            the identifier of the invocation (node name and number)
	 * @param messageID
	 *            the identifier of this message
	 * @param version
	 *            the communication version of the sender
	 * @param target
	 *            the identifier of the remote object
	 * @param iface
	 *            the interface declaring the method
	 * @param method
	 *            the method
	 * @param arguments
	 *            the arguments (<code>null</code> for none)
	 * @param sessionToken
	 *            the session token of the invocation (may be <code>null</code>)
	 */
	public InvocationMessage(Pair<String, Long> invocationId, long messageID, String version, URI target, Class<?> iface,
		Method method, Object[] arguments, SessionToken sessionToken) {
		this.nodeName = invocationId.getFirst();
		// Unboxed here, so a null number in the pair throws at construction.
		this.invocationNumber = invocationId.getSecond().longValue();
		this.messageID = messageID;
		this.version = version;
		this.target = target;
		// The interface and method are sent by name. Together with the parameter types, the name
		// identifies the method among overloads.
		this.interfaceName = iface.getName();
		this.methodName = method.getName();
		this.parameterTypes = method.getParameterTypes();
		// Null becomes an empty array, so getArguments never returns null. An array that is passed
		// in is kept as it is, not copied.
		this.arguments = null == arguments ? new Object[0] : arguments;
		this.sessionToken = sessionToken;
		// Always starts empty. The answering side fills it through getReplyAttributes.
		this.replyAttributes = new HashMap<>(4);
	}

	/**
	 * @return the identifier of the invocation: the name of the issuing node and the number of the
	 *         invocation
	 */
	public Pair<String, Long> getInvocationId() {
		// A new pair on each call. This pair stays the same for repeated transmissions of one
		// invocation, unlike messageID.
		return new Pair<>(nodeName, Long.valueOf(invocationNumber));
	}

	/**
	 * @return the identifier of this message
	 */
	public long getMessageID() {
		return messageID;
	}

	/**
	 * @return the communication version of the sender
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * @return the identifier of the remote object to invoke
	 */
	public URI getTarget() {
		return target;
	}

	/**
	 * @return the name of the interface declaring the method
	 */
	public String getInterfaceName() {
		return interfaceName;
	}

	/**
	 * @return the name of the method
	 */
	public String getMethodName() {
		return methodName;
	}

	/**
	 * @return the parameter types of the method
	 */
	public Class<?>[] getParameterTypes() {
		// The stored array itself is returned, so changes by the caller change this message.
		return parameterTypes;
	}

	/**
	 * @return the arguments (never <code>null</code>)
	 */
	public Object[] getArguments() {
		return arguments;
	}

	/**
	 * @return the session token of the invocation, <code>null</code> if the method has none
	 */
	public SessionToken getSessionToken() {
		return sessionToken;
	}

	/**
	 * @return the (modifiable) attributes to put into the reply
	 */
	public Map<String, Serializable> getReplyAttributes() {
		// The field itself is returned, so additions go straight into the message and its
		// serialised form.
		return replyAttributes;
	}

	@Override
	public String toString() {
		// For example: InvocationMessage[n1#7, message 12, a.B.m[class java.lang.String] on uri].
		return String.format("InvocationMessage[%s#%d, message %d, %s.%s%s on %s]", nodeName, invocationNumber, messageID,
			interfaceName, methodName, Arrays.toString(parameterTypes), target);
	}

	/**
	 * A reference to a remote object transferred in place of the object itself: a callback object
	 * (exported by the sender) or a service (reachable by its URIs).
	 */
	public static class RemoteReference implements Serializable {

		/**
		 * Fixed serial version, so references stay readable by the other side.
		 */
		private static final long serialVersionUID = 2604931488350616870L;

		/** The URIs of the object; a callback has exactly one. */
		private final URI[] uris;

		/** The name of the interface of the object. */
		private final String interfaceName;

		/** Whether the object is a service (otherwise a callback object). */
		private final boolean service;

		/**
		 * Creates a reference.
		 *
		 * @param uris
		 *            the URIs of the object
		 * @param iface
		 *            the interface of the object
		 * @param service
		 *            whether the object is a service
		 */
		public RemoteReference(URI[] uris, Class<?> iface, boolean service) {
			// The array is kept as passed. ForwardingInvocationTarget passes exactly one URI for a
			// callback.
			this.uris = uris;
			this.interfaceName = iface.getName();
			this.service = service;
		}

		/**
		 * @return the URIs of the object
		 */
		public URI[] getURIs() {
			return uris;
		}

		/**
		 * @return the name of the interface of the object
		 */
		public String getInterfaceName() {
			return interfaceName;
		}

		/**
		 * @return whether the object is a service (otherwise a callback object)
		 */
		public boolean isService() {
			return service;
		}

		@Override
		public String toString() {
			// For example: RemoteReference[callback a.B [uri]].
			return String.format("RemoteReference[%s %s %s]", service ? "service" : "callback", interfaceName, Arrays.toString(uris));
		}
	}
}
