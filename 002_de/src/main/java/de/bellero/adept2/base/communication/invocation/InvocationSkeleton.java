package de.bellero.adept2.base.communication.invocation;

import de.bellero.adept2.base.communication.ADEPT2CallbackExport;
import de.bellero.adept2.base.communication.ADEPT2ServiceExport;
import de.bellero.adept2.base.communication.CommStackInterceptor;
import de.bellero.adept2.base.communication.CommunicationService;
import de.bellero.adept2.base.communication.CommunicationStack;
import de.bellero.adept2.base.communication.CommunicationStackException;
import de.bellero.adept2.base.communication.ServiceConnectionException;
import de.bellero.adept2.base.communication.invocation.InvocationMessage.RemoteReference;
import de.bellero.adept2.base.communication.tools.CommunicationHelperTools;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.model.communication.InjectContext;
import de.bellero.adept2.model.communication.ServerSideProxyAllow;
import de.bellero.adept2.model.communication.ServerSideProxyRemove;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.types.Pair;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The server side of remote invocations: it finds the target of an {@link InvocationMessage} (an
 * exported service or callback object), invokes the method of the interface the invocation names
 * reflectively and answers with an
 * {@link InvocationReplyMessage} carrying the result or the exception.
 * <p>
 * References in the arguments become stubs (or the local objects they refer to). A result that is
 * a service is returned as reference with its URIs; a result whose type is annotated with
 * {@link ServerSideProxyAllow}, and a part of a service (an object that cannot be passed by value,
 * returned as an interface), are exported as callback objects and returned by reference. Invoking
 * a method annotated with {@link ServerSideProxyRemove} revokes the export of its callback object.
 * A method annotated with {@link InjectContext} gets the communication context of the caller.
 * <p>
 * A configured skeleton interceptor processes each invocation before it is dispatched.
 */
public class InvocationSkeleton implements CommunicationStack<InvocationMessage, InvocationReplyMessage> {

	/** The annotations of types returned by reference. */
	@SuppressWarnings("unchecked")
	private static final Class<? extends Annotation>[] SSP_ANNOTATIONS = new Class[] { ServerSideProxyAllow.class };

	/** The logger. */
	protected final Logger logger;

	/** The communication service whose exports hold the targets. */
	protected final CommunicationService<?, ?, ?, ?> commService;

	/** The interceptor of the invocations (may be <code>null</code>). */
	protected final CommStackInterceptor<InvocationMessage, InvocationMessage, InvocationReplyMessage, InvocationReplyMessage> interceptor;

	/** Whether the stacks of exceptions are removed before they are sent. */
	protected final boolean suppressServerStack;

	/** The cache whether a class has a server side proxy annotation, <code>null</code> for no caching. */
	protected final Map<Class<?>, Boolean> sspAnnotCache;

	/** The source of the identifiers of the replies. */
	protected final AtomicLong messageCount;

	/** The stack the interceptor delegates to: the dispatching of this skeleton. */
	protected final CommunicationStack<InvocationMessage, InvocationReplyMessage> dispatcher;

	/**
	 * Creates the skeleton.
	 *
	 * @param commService
	 *            the communication service whose exports hold the targets
	 * @param interceptor
	 *            the interceptor of the invocations (may be <code>null</code>)
	 * @param suppressServerStack
	 *            whether the stacks of exceptions are removed before they are sent
	 * @param sspAnnotCache
	 *            the cache whether a class has a server side proxy annotation (may be
	 *            <code>null</code>)
	 * @param logService
	 *            the log service
	 */
	public InvocationSkeleton(CommunicationService<?, ?, ?, ?> commService,
		CommStackInterceptor<InvocationMessage, InvocationMessage, InvocationReplyMessage, InvocationReplyMessage> interceptor,
		boolean suppressServerStack, Map<Class<?>, Boolean> sspAnnotCache, LogService logService) {
		this.logger = logService.getClassSpecificJulLogger(getClass());
		this.commService = ArgChecks.notNull(commService, "commService");
		this.interceptor = interceptor;
		this.suppressServerStack = suppressServerStack;
		this.sspAnnotCache = sspAnnotCache;
		this.messageCount = new AtomicLong();
		// The interceptor gets this stack to continue with, not the skeleton itself. Passing this
		// would make process call the interceptor again and recurse.
		this.dispatcher = new CommunicationStack<InvocationMessage, InvocationReplyMessage>() {

			@Override
			public InvocationReplyMessage process(URI remoteIdentifier, InvocationMessage input) {
				return dispatch(remoteIdentifier, input);
			}

			@Override
			public void shutdown() {
				// the dispatching holds no resources; the skeleton shuts the interceptor down
			}
		};
	}

	@Override
	public InvocationReplyMessage process(URI remoteIdentifier, InvocationMessage input) throws CommunicationStackException {
		if (null != interceptor) {
			// The interceptor decides whether the invocation reaches dispatch at all. It may also
			// answer itself.
			return interceptor.process(remoteIdentifier, input, dispatcher);
		}
		return dispatch(remoteIdentifier, input);
	}

	@Override
	public void shutdown() {
		if (null != interceptor) {
			interceptor.shutdown();
		}
	}

	/**
	 * Invokes the method of the invocation on its target and creates the reply.
	 *
	 * @param caller
	 *            the identifier of the caller (may be <code>null</code>)
	 * @param msg
	 *            the invocation
	 * @return the reply
	 */
	protected InvocationReplyMessage dispatch(URI caller, InvocationMessage msg) {
		Object result;
		int type = InvocationReplyMessage.RESULT;
		try {
			// Failures of the method and of the dispatching become EXCEPTION replies instead of
			// propagating. Errors are not caught and leave this method.
			result = invoke(caller, msg);
		} catch (InvocationTargetException ite) {
			// The wrapper is dropped, so the caller receives the exception the method itself
			// threw. It is logged only at FINER because the failure belongs to the invoked method.
			result = ite.getCause();
			type = InvocationReplyMessage.EXCEPTION;
			if (logger.isLoggable(Level.FINER)) {
				logger.log(Level.FINER, String.format("The invocation %s threw an exception.", msg), ite.getCause());
			}
		} catch (CommunicationStackException | RuntimeException e) {
			// Failures of the dispatching itself (version, target, method, arguments, result
			// conversion) are sent back as they are.
			result = e;
			type = InvocationReplyMessage.EXCEPTION;
			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.INFO, String.format("The invocation %s could not be performed.", msg), e);
			}
		}

		if (InvocationReplyMessage.EXCEPTION == type && suppressServerStack) {
			// The stacks are cleared in place on the exception objects, including those the
			// invoked method threw.
			suppressStacks((Throwable) result);
		}

		Pair<String, Long> invId = msg.getInvocationId();
		// Identifiers start at 1 and are unique per skeleton. The invocation id, answered message
		// ID, reply attributes and session token are echoed so the caller can match the reply.
		return new InvocationReplyMessage(invId.getFirst(), invId.getSecond(), messageCount.incrementAndGet(), msg.getMessageID(), result,
			type, msg.getReplyAttributes(), msg.getSessionToken());
	}

	/**
	 * Performs the invocation.
	 *
	 * @param caller
	 *            the identifier of the caller
	 * @param msg
	 *            the invocation
	 * @return the result to send
	 * @throws InvocationTargetException
	 *             wrapping the exception thrown by the invoked method
	 * @throws CommunicationStackException
	 *             if the invocation cannot be performed
	 */
	protected Object invoke(URI caller, InvocationMessage msg) throws InvocationTargetException, CommunicationStackException {
		String ownVersion = commService.getVersion();
		// Objects.equals lets two null versions match. Any other difference rejects the invocation
		// before a target is looked up.
		if (!Objects.equals(ownVersion, msg.getVersion())) {
			String err = "The version '%s' of the caller does not match the version '%s' of this side. Invocation %s rejected.";
			throw new CommunicationStackException(String.format(err, msg.getVersion(), ownVersion, msg));
		}

		URI targetUri = msg.getTarget();
		// Services are looked up first and callback objects only if no service matches. Only a
		// callback target can have its export revoked below.
		Pair<Class<?>, Object> target = getService(targetUri);
		boolean callback = false;
		if (null == target) {
			target = getCallback(targetUri);
			callback = null != target;
		}
		if (null == target) {
			String err = "There is no object '%s' (anymore) at this side.";
			throw new ServiceConnectionException(String.format(err, targetUri));
		}

		Method method;
		try {
			// getMethod finds public methods only, inherited ones included.
			method = getInterface(msg, target).getMethod(msg.getMethodName(), msg.getParameterTypes());
		} catch (NoSuchMethodException nsme) {
			String err = "The object '%s' (%s) has no method %s%s.";
			err = String.format(err, targetUri, target.getFirst().getName(), msg.getMethodName(), Arrays.toString(msg.getParameterTypes()));
			throw new CommunicationStackException(err, nsme);
		}

		// The arguments are resolved into a copy, and the context is injected into that copy. The
		// message's own array is never changed.
		Object[] args = resolveArguments(msg.getArguments(), method, targetUri);
		if (method.isAnnotationPresent(InjectContext.class)) {
			CommunicationHelperTools.injectContext(caller, method, args, targetUri.getScheme());
		}

		Object ret;
		try {
			// An exception of the method arrives wrapped in InvocationTargetException and is
			// unwrapped in dispatch. IllegalArgumentException here means the resolved arguments do
			// not fit the parameters.
			ret = method.invoke(target.getSecond(), args);
		} catch (IllegalAccessException | IllegalArgumentException e) {
			String err = "The method '%s' cannot be invoked on '%s'.";
			throw new CommunicationStackException(String.format(err, method, targetUri), e);
		}

		// The export is revoked only after the method has returned normally; if it throws, the
		// object stays exported. A second revocation of an already revoked export is only logged.
		if (callback && method.isAnnotationPresent(ServerSideProxyRemove.class)) {
			try {
				commService.getADEPT2CallbackExport().revokeCallbackExport(target.getSecond());
			} catch (IllegalArgumentException iae) {
				logger.log(Level.FINE, String.format("The export of '%s' has already been revoked.", targetUri), iae);
			}
		}

		return convertResult(ret, method);
	}

	/**
	 * @return the interface the invocation names, if the target implements it (an object exported
	 *         with one interface may be invoked through another one it implements, e.g. a service
	 *         returned as its sub-service), otherwise the interface the target has been exported with
	 */
	private static Class<?> getInterface(InvocationMessage msg, Pair<Class<?>, Object> target) {
		// If the names are equal, the exported interface is used without loading any class.
		if (!target.getFirst().getName().equals(msg.getInterfaceName())) {
			try {
				// The interface is loaded through the target's class loader without running static
				// initializers. Only an interface the target really implements replaces the
				// exported one.
				Class<?> iface = Class.forName(msg.getInterfaceName(), false, target.getSecond().getClass().getClassLoader());
				if (iface.isInterface() && iface.isInstance(target.getSecond())) {
					return iface;
				}
			} catch (ClassNotFoundException cnfe) {
				// not known at this side: the exported interface is used
			}
		}
		return target.getFirst();
	}

	/**
	 * @return the exported service with the URI, <code>null</code> if there is none
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected Pair<Class<?>, Object> getService(URI uri) {
		ADEPT2ServiceExport export = commService.getADEPT2ServiceExport();
		if (null == export) {
			return null;
		}
		try {
			return (Pair) export.getService(uri);
		} catch (IllegalArgumentException iae) {
			// no service URI, e.g. a callback URI
			return null;
		}
	}

	/**
	 * @return the exported callback object with the URI, <code>null</code> if there is none
	 */
	protected Pair<Class<?>, Object> getCallback(URI uri) {
		// Only URIs with a query are looked up as callback URIs. Any other URI yields null without
		// asking the export.
		if (null == uri.getQuery()) {
			return null;
		}
		try {
			return commService.getADEPT2CallbackExport().getCallback(uri);
		} catch (IllegalArgumentException iae) {
			// no callback URI of this communication service
			return null;
		}
	}

	/**
	 * Replaces the references in the arguments by the objects they refer to.
	 *
	 * @param args
	 *            the received arguments
	 * @param method
	 *            the invoked method
	 * @param target
	 *            the URI of the invoked object
	 * @return the arguments to invoke the method with
	 * @throws CommunicationStackException
	 *             if a reference cannot be resolved
	 */
	protected Object[] resolveArguments(Object[] args, Method method, URI target) throws CommunicationStackException {
		// The received array is cloned, so resolving references leaves the message unchanged.
		Object[] ret = args.clone();
		for (int i = 0; i < ret.length; i++) {
			if (ret[i] instanceof RemoteReference) {
				ret[i] = resolveReference((RemoteReference) ret[i], method, target);
			}
		}
		return ret;
	}

	/**
	 * Resolves a reference received as argument: an object exported by this side is used directly,
	 * otherwise a stub is created.
	 */
	private Object resolveReference(RemoteReference ref, Method method, URI target) throws CommunicationStackException {
		Class<?> iface;
		try {
			iface = Class.forName(ref.getInterfaceName(), false, method.getDeclaringClass().getClassLoader());
		} catch (ClassNotFoundException cnfe) {
			String err = "The interface '%s' of an argument of '%s' is unknown.";
			throw new CommunicationStackException(String.format(err, ref.getInterfaceName(), method), cnfe);
		}

		if (!ref.isService()) {
			// A callback reference uses only its first URI. An object exported by this side is
			// passed as itself, not as a stub that calls back into this side.
			URI uri = ref.getURIs()[0];
			Pair<Class<?>, Object> local = getCallback(uri);
			if (null != local) {
				return local.getSecond();
			}
			return commService.getADEPT2CallbackStubFactory().getServiceStub(uri, iface);
		}

		// A local service is preferred over any remote URI. A stub is created only for a URI with
		// the same scheme as the invoked target, and only for an ADEPT2Service interface.
		for (URI uri : ref.getURIs()) {
			Pair<Class<?>, Object> local = getService(uri);
			if (null != local) {
				return local.getSecond();
			}
		}
		for (URI uri : ref.getURIs()) {
			if (Objects.equals(uri.getScheme(), target.getScheme()) && ADEPT2Service.class.isAssignableFrom(iface)) {
				return commService.getADEPT2ServiceStubFactory().getServiceStub(uri, iface.asSubclass(ADEPT2Service.class));
			}
		}
		String err = "The service %s passed to '%s' cannot be reached from this communication service.";
		throw new CommunicationStackException(String.format(err, Arrays.toString(ref.getURIs()), method));
	}

	/**
	 * Converts the result of an invocation to what is sent back: references for services, stubs and
	 * objects passed by reference.
	 *
	 * @param result
	 *            the result
	 * @param method
	 *            the invoked method
	 * @return the result to send
	 */
	protected Object convertResult(Object result, Method method) {
		if (null == result) {
			return null;
		}
		// A stub is returned as its reference, so the remote side calls the object's holder
		// directly instead of going through this side.
		RemoteReference ref = InvocationStubFactory.getReference(result);
		if (null != ref) {
			return ref;
		}

		Class<?> retType = method.getReturnType();
		if (result instanceof ADEPT2Service && isExported((ADEPT2Service) result, retType)) {
			// The reference is typed as the declared return type only if that is an ADEPT2Service
			// interface; otherwise it is typed as ADEPT2Service.
			Class<?> iface = retType.isInterface() && ADEPT2Service.class.isAssignableFrom(retType) ? retType : ADEPT2Service.class;
			return new RemoteReference(((ADEPT2Service) result).getURIs(), iface, true);
		}

		Class<?> annotated = InvocationStubFactory.getAnnotatedType(result.getClass(), SSP_ANNOTATIONS, sspAnnotCache);
		if (null != annotated && annotated.isInterface()) {
			ADEPT2CallbackExport cbExport = commService.getADEPT2CallbackExport();
			// This export passes true, unlike the export of a part of a service below.
			URI uri = cbExport.exportCallback(annotated, result, true);
			return new RemoteReference(new URI[] { uri }, annotated, false);
		}
		if (retType.isInterface() && !(result instanceof Serializable)) {
			// a service not exported here as the declared interface, e.g. a service returned as
			// its part (the process manager as its template manager), or a part of a service (the
			// global security manager of the org model manager): it stays here, referenced
			// (weakly) as long as its service holds it, and is called by reference
			URI uri = commService.getADEPT2CallbackExport().exportCallback(retType, result, false);
			return new RemoteReference(new URI[] { uri }, retType, false);
		}
		if (result instanceof ADEPT2Service) {
			// Reaching here, the service is not exported as the declared type and is Serializable.
			// It is still sent by reference, which needs URIs; without them the invocation fails.
			URI[] uris = ((ADEPT2Service) result).getURIs();
			if (null == uris || 0 == uris.length) {
				String err = "The service returned by '%s' is not exported and cannot be passed to the remote side.";
				throw new ServiceConnectionException(String.format(err, method));
			}
			Class<?> iface = retType.isInterface() && ADEPT2Service.class.isAssignableFrom(retType) ? retType : ADEPT2Service.class;
			return new RemoteReference(uris, iface, true);
		}
		return result;
	}

	/**
	 * Whether a returned service is exported by this communication service as (a subtype of) the
	 * declared return type.
	 */
	private boolean isExported(ADEPT2Service result, Class<?> retType) {
		URI[] uris = result.getURIs();
		if (null != uris) {
			for (URI uri : uris) {
				Pair<Class<?>, Object> exported = getService(uri);
				// The identity check requires the exported object to be this very instance, not an
				// equal one.
				if (null != exported && exported.getSecond() == result && retType.isAssignableFrom(exported.getFirst())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Removes the stacks of an exception and its causes.
	 *
	 * @param t
	 *            the exception
	 */
	protected static void suppressStacks(Throwable t) {
		Set<Throwable> seen = new HashSet<>();
		// The seen set stops the loop at a cycle in the cause chain. For A → B → A, the stacks of
		// A and B are each cleared once.
		for (Throwable c = t; null != c && seen.add(c); c = c.getCause()) {
			c.setStackTrace(new StackTraceElement[0]);
		}
	}
}
