package de.bellero.adept2.base.communication.invocation;

import de.bellero.adept2.base.communication.CommunicationService;
import de.bellero.adept2.base.communication.CommunicationStack;
import de.bellero.adept2.base.communication.CommunicationStackException;
import de.bellero.adept2.base.communication.InvocationTarget;
import de.bellero.adept2.base.communication.ServiceConnectionException;
import de.bellero.adept2.base.communication.invocation.InvocationMessage.RemoteReference;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.communication.ServerSideProxyAllow;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.types.Pair;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The client side of remote invocations: it packs an invocation into an {@link InvocationMessage},
 * sends it through the stub communication stack of the communication service and unpacks the
 * {@link InvocationReplyMessage}.
 * <p>
 * A failure of the communication is thrown as {@link ServiceConnectionException}. An exception of
 * the remote method is thrown as it is, with the stack of this side appended to its stack; an
 * exception the method does not declare becomes a {@link ServiceConnectionException}. A returned
 * reference to an object held on the remote side (a type annotated with
 * {@link ServerSideProxyAllow}, or a part of a service returned as the declared interface) becomes a
 * callback stub.
 */
public class InvocationStub implements InvocationTarget {

	/** The annotations of types returned by reference. */
	@SuppressWarnings("unchecked")
	private static final Class<? extends Annotation>[] SSP_ANNOTATIONS = new Class[] { ServerSideProxyAllow.class };

	/** The logger. */
	protected final Logger logger;

	/** The communication service whose stub stack carries the invocations. */
	protected final CommunicationService<?, ?, InvocationMessage, InvocationReplyMessage> commService;

	/** The unique name of this node. */
	protected final String nodeName;

	/** The communication version. */
	protected final String version;

	/** The cache whether a class has a server side proxy annotation, <code>null</code> for no caching. */
	protected final Map<Class<?>, Boolean> sspAnnotCache;

	/** The source of the message identifiers. */
	protected final AtomicLong messageCount;

	/**
	 * Creates the stub.
	 *
	 * @param commService
	 *            the communication service whose stub stack carries the invocations
	 * @param logService
	 *            the log service
	 * @param nodeName
	 *            the unique name of this node
	 * @param version
	 *            the communication version
	 * @param sspAnnotCache
	 *            the cache whether a class has a server side proxy annotation (may be
	 *            <code>null</code>)
	 */
	public InvocationStub(CommunicationService<?, ?, InvocationMessage, InvocationReplyMessage> commService, LogService logService,
		String nodeName, String version, Map<Class<?>, Boolean> sspAnnotCache) {
		this.logger = logService.getClassSpecificJulLogger(getClass());
		this.commService = ArgChecks.notNull(commService, "commService");
		this.nodeName = nodeName;
		this.version = version;
		this.sspAnnotCache = sspAnnotCache;
		this.messageCount = new AtomicLong();
	}

	@Override
	public Object invoke(URI remoteIdentifier, Class<?> iface, Method method, Object[] args, long invocationNumber) throws Throwable {
		// Only the first SessionToken argument goes into the message; later ones are ignored. Null
		// arguments mean no session.
		SessionToken session = null;
		if (null != args) {
			for (Object arg : args) {
				if (arg instanceof SessionToken) {
					session = (SessionToken) arg;
					break;
				}
			}
		}

		// Message identifiers start at 1 and are unique per stub. The invocation id pairs this
		// node's name with the number the caller passes.
		InvocationMessage msg = new InvocationMessage(new Pair<>(nodeName, Long.valueOf(invocationNumber)), messageCount.incrementAndGet(),
			version, remoteIdentifier, iface, method, args, session);

		CommunicationStack<InvocationMessage, InvocationReplyMessage> stack = commService.getStubCommunicationStack();
		InvocationReplyMessage reply;
		try {
			reply = stack.process(remoteIdentifier, msg);
		} catch (CommunicationStackException cse) {
			String errMsg = "The invocation of '%s' on '%s' failed: %s";
			errMsg = String.format(errMsg, method, remoteIdentifier, cse.getMessage());
			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, errMsg, cse);
			}
			// Every failure of the stack reaches the caller as ServiceConnectionException, with
			// the stack's message included.
			throw new ServiceConnectionException(errMsg, cse);
		}
		if (null == reply) {
			String errMsg = "The invocation of '%s' on '%s' got no reply.";
			throw new ServiceConnectionException(String.format(errMsg, method, remoteIdentifier));
		}

		if (reply.isException()) {
			Throwable t = reply.getException();
			// The received exception is changed in place: the remote frames come first, then the
			// frames of this side.
			appendLocalStack(t);
			// Unchecked exceptions and checked exceptions the method declares are rethrown
			// unchanged. Any other checked exception is wrapped, so the caller never sees a
			// checked exception its method does not declare.
			if (t instanceof RuntimeException || t instanceof Error || isDeclared(method, t)) {
				throw t;
			}
			String errMsg = "The invocation of '%s' on '%s' failed on the remote side: %s";
			throw new ServiceConnectionException(String.format(errMsg, method, remoteIdentifier, t.getMessage()), t);
		}

		Object ret = reply.getResult();
		// Service references are returned unchanged. Only references to objects held remotely
		// become stubs here.
		if (ret instanceof RemoteReference && !((RemoteReference) ret).isService()) {
			ret = createCallbackStub((RemoteReference) ret, method);
		}
		return ret;
	}

	/**
	 * Creates the stub of an object the remote side holds and returned by reference.
	 *
	 * @param ref
	 *            the reference
	 * @param method
	 *            the invoked method
	 * @return the stub
	 */
	protected Object createCallbackStub(RemoteReference ref, Method method) {
		Class<?> cbIface;
		try {
			cbIface = Class.forName(ref.getInterfaceName(), false, method.getDeclaringClass().getClassLoader());
		} catch (ClassNotFoundException cnfe) {
			String msg = "The interface '%s' of the object returned by '%s' is unknown.";
			throw new ServiceConnectionException(String.format(msg, ref.getInterfaceName(), method), cnfe);
		}
		// objects of server side proxy types, or parts of services returned as the declared interface
		if (null == InvocationStubFactory.getAnnotatedType(cbIface, SSP_ANNOTATIONS, sspAnnotCache)
			&& !(method.getReturnType().isInterface() && method.getReturnType().isAssignableFrom(cbIface))) {
			String msg = "The object returned by '%s' has the type '%s', which may not be passed by reference.";
			throw new ServiceConnectionException(String.format(msg, method, cbIface.getName()));
		}
		// A callback reference carries one URI, so only the first one is used.
		return commService.getADEPT2CallbackStubFactory().getServiceStub(ref.getURIs()[0], cbIface);
	}

	/**
	 * Appends the stack of this side to the stack of an exception received from the remote side.
	 *
	 * @param t
	 *            the exception
	 */
	protected static void appendLocalStack(Throwable t) {
		StackTraceElement[] remote = t.getStackTrace();
		StackTraceElement[] local = new Throwable().getStackTrace();
		// For example, 3 remote frames and 5 local frames give 8. The local frames include the
		// frame of this method.
		StackTraceElement[] combined = new StackTraceElement[remote.length + local.length];
		System.arraycopy(remote, 0, combined, 0, remote.length);
		System.arraycopy(local, 0, combined, remote.length, local.length);
		t.setStackTrace(combined);
	}

	/**
	 * @return whether the method declares the (checked) exception
	 */
	private static boolean isDeclared(Method method, Throwable t) {
		for (Class<?> ex : method.getExceptionTypes()) {
			// isInstance also matches subclasses of a declared exception type.
			if (ex.isInstance(t)) {
				return true;
			}
		}
		return false;
	}
}
