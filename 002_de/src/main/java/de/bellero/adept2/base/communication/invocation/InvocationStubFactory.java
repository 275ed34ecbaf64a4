package de.bellero.adept2.base.communication.invocation;

import de.bellero.adept2.base.communication.ADEPT2StubFactory;
import de.bellero.adept2.base.communication.InvocationTarget;
import de.bellero.adept2.base.communication.invocation.InvocationMessage.RemoteReference;
import de.bellero.adept2.base.communication.tools.CommunicationHelperTools;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.model.communication.ProxyCallback;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.types.Pair;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Creates stubs of remote objects as dynamic proxies. Every call of a stub method is passed to the
 * {@link InvocationTarget} with the URI of the remote object and a new invocation number.
 * <p>
 * Before the call, arguments that are to be passed by reference are marked: local objects whose
 * parameter type or class is annotated with {@link ProxyCallback} or {@link ProxyAllow}, local
 * services and objects of the callback type given by a
 * {@link de.bellero.adept2.model.communication.RegisterCallback} annotation become
 * {@link CallbackArgument}s (to be exported by the invocation target), stubs become
 * {@link RemoteReference}s. The results of the parameterless methods of {@link ADEPT2Service} are
 * reused for the lazy method time.
 *
 * @param <T>
 *            the common type of the created stubs
 */
public abstract class InvocationStubFactory<T> implements ADEPT2StubFactory<T> {

	/** The annotations marking types passed by reference. */
	@SuppressWarnings("unchecked")
	private static final Class<? extends Annotation>[] PROXY_ANNOTATIONS = new Class[] { ProxyCallback.class, ProxyAllow.class };

	/** The logger. */
	protected final Logger logger;

	/** The target of the invocations of the stubs. */
	protected final InvocationTarget invocationTarget;

	/** The source of the invocation numbers. */
	protected final AtomicLong invocationCount;

	/** The time in milliseconds the result of a lazy method is reused; 0 or less disables this. */
	protected final long lazyTime;

	/** The cache whether a class has a proxy annotation, <code>null</code> for no caching. */
	protected final Map<Class<?>, Boolean> proxyAnnotCache;

	/**
	 * Creates the factory.
	 *
	 * @param invocationTarget
	 *            the target of the invocations of the stubs
	 * @param invocationCount
	 *            the source of the invocation numbers
	 * @param lazyTime
	 *            the time in milliseconds the result of a lazy method is reused
	 * @param proxyAnnotCache
	 *            the cache whether a class has a proxy annotation (may be <code>null</code>)
	 * @param logService
	 *            the log service
	 */
	protected InvocationStubFactory(InvocationTarget invocationTarget, AtomicLong invocationCount, long lazyTime,
		Map<Class<?>, Boolean> proxyAnnotCache, LogService logService) {
		// The log service must not be null: it is used before the argument checks below.
		this.logger = logService.getClassSpecificJulLogger(getClass());
		this.invocationTarget = ArgChecks.notNull(invocationTarget, "invocationTarget");
		this.invocationCount = ArgChecks.notNull(invocationCount, "invocationCount");
		this.lazyTime = lazyTime;
		// Shared caches are locked on the map itself in getAnnotatedType, so any other user of the
		// same map has to lock it too.
		this.proxyAnnotCache = proxyAnnotCache;
	}

	@Override
	public T getServiceStub(URI remoteIdentifier, Class<? extends T> iface) {
		ArgChecks.notNull(remoteIdentifier, "remoteIdentifier");
		ArgChecks.notNull(iface, "iface");
		// Dynamic proxies can only implement interfaces; checking here gives a clearer message
		// than the proxy factory would.
		if (!iface.isInterface()) {
			String msg = "A stub can only be created for an interface, not for '%s'.";
			throw new IllegalArgumentException(String.format(msg, iface.getName()));
		}
		// Runs before the proxy is created, so a rejected identifier yields no stub at all.
		checkStub(remoteIdentifier, iface);

		// The interface's own class loader is used so that the interface is visible to the proxy
		// class.
		Object proxy = Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] { iface },
			new StubHandler(remoteIdentifier, iface));
		if (logger.isLoggable(Level.FINER)) {
			logger.finer(String.format("Created stub of '%s' for '%s'.", iface.getName(), remoteIdentifier));
		}
		return iface.cast(proxy);
	}

	/**
	 * Checks whether a stub for the remote object may be created.
	 *
	 * @param remoteIdentifier
	 *            the identifier of the remote object
	 * @param iface
	 *            the interface of the stub
	 * @throws IllegalArgumentException
	 *             if no stub may be created
	 */
	protected abstract void checkStub(URI remoteIdentifier, Class<?> iface);

	/**
	 * @return whether the stubs of this factory are service stubs (otherwise callback stubs)
	 */
	protected abstract boolean isServiceStubFactory();

	/**
	 * Turns a reference to a service returned by a remote method into a stub of the service.
	 *
	 * @param reference
	 *            the reference
	 * @param method
	 *            the invoked method
	 * @param args
	 *            the arguments of the invocation
	 * @return the stub
	 */
	protected abstract Object resolveServiceReference(RemoteReference reference, Method method, Object[] args);

	/**
	 * Gets the reference to the remote object of a stub created by any invocation stub factory.
	 *
	 * @param object
	 *            an object
	 * @return the reference, <code>null</code> if the object is no such stub
	 */
	public static RemoteReference getReference(Object object) {
		RemoteReference ret = null;
		if (null != object && Proxy.isProxyClass(object.getClass())) {
			InvocationHandler handler = Proxy.getInvocationHandler(object);
			// Handlers of other dynamic proxies do not count, so a foreign proxy yields null and
			// is not sent as a reference.
			if (handler instanceof InvocationStubFactory.StubHandler) {
				InvocationStubFactory<?>.StubHandler sh = (InvocationStubFactory<?>.StubHandler) handler;
				// The reference carries exactly one URI, the identifier the stub was created with.
				ret = new RemoteReference(new URI[] { sh.remoteIdentifier }, sh.iface, sh.isServiceStub());
			}
		}
		return ret;
	}

	/**
	 * Finds the type (the class itself, a superclass or an implemented interface, interfaces first)
	 * carrying one of the annotations.
	 *
	 * @param cls
	 *            the class to examine
	 * @param annotations
	 *            the annotations
	 * @param cache
	 *            a cache whether a class has one of the annotations (may be <code>null</code>)
	 * @return the annotated type, <code>null</code> if there is none
	 */
	public static Class<?> getAnnotatedType(Class<?> cls, Class<? extends Annotation>[] annotations, Map<Class<?>, Boolean> cache) {
		if (null != cache) {
			// The lock is held only for the lookup and the store. The search runs unlocked, so two
			// threads may search the same class at once, but both store the same result.
			Boolean known;
			synchronized (cache) {
				known = cache.get(cls);
			}
			// Only a negative entry ends the search early. A cached TRUE holds no type, so the
			// search is repeated to find the annotated type.
			if (Boolean.FALSE.equals(known)) {
				return null;
			}
		}
		Class<?> ret = findAnnotatedType(cls, annotations);
		if (null != cache) {
			synchronized (cache) {
				cache.put(cls, Boolean.valueOf(null != ret));
			}
		}
		return ret;
	}

	/**
	 * Depth first: the class's own annotations, then its interfaces recursively, then the
	 * superclass chain. A null class ends the recursion, as at Object or above an interface.
	 */
	private static Class<?> findAnnotatedType(Class<?> cls, Class<? extends Annotation>[] annotations) {
		if (null == cls) {
			return null;
		}
		for (Class<? extends Annotation> a : annotations) {
			if (cls.isAnnotationPresent(a)) {
				return cls;
			}
		}
		// Interfaces come before the superclass, so an annotated interface wins over an annotated
		// superclass.
		for (Class<?> i : cls.getInterfaces()) {
			Class<?> ret = findAnnotatedType(i, annotations);
			if (null != ret) {
				return ret;
			}
		}
		return findAnnotatedType(cls.getSuperclass(), annotations);
	}

	/**
	 * Whether the method is a lazy method, i.e., a parameterless method of {@link ADEPT2Service}
	 * besides <code>ping()</code>, whose result does not change during the life of a service.
	 *
	 * @param method
	 *            the method
	 * @return whether the method is lazy
	 */
	protected static boolean isLazyMethod(Method method) {
		// Only methods whose declaring class is ADEPT2Service itself qualify. ping is excluded so
		// it always reaches the remote side.
		return ADEPT2Service.class.equals(method.getDeclaringClass()) && 0 == method.getParameterCount()
			&& !"ping".equals(method.getName());
	}

	/**
	 * Marks the arguments to be passed by reference.
	 *
	 * @param method
	 *            the invoked method
	 * @param args
	 *            the arguments (may be <code>null</code>)
	 * @return the (copied) arguments with the marked ones replaced
	 */
	protected Object[] markReferences(Method method, Object[] args) {
		// Null or empty arguments are returned as they are, not copied.
		if (null == args || 0 == args.length) {
			return args;
		}
		// Replacements go into the copy only; the caller's array stays unchanged.
		Object[] ret = args.clone();
		Class<?>[] pTypes = method.getParameterTypes();
		Class<?> cbType = CommunicationHelperTools.getCallbackType(method, args);

		for (int i = 0; i < ret.length; i++) {
			Object arg = ret[i];
			// Class objects are never wrapped, since they may name the interface of a local
			// service further on.
			if (null == arg || arg instanceof Class) {
				continue;
			}
			// Stubs become references before any callback check, so a stub is never exported again
			// as a local callback.
			RemoteReference ref = getReference(arg);
			if (null != ref) {
				ret[i] = ref;
				continue;
			}
			Class<?> cbIface = null;
			// Precedence: the registered callback type, then an annotated parameter type, then a
			// local service, then an annotated class of the argument.
			if (null != cbType && cbType.isInterface() && cbType.isInstance(arg)) {
				cbIface = cbType;
			} else if (pTypes[i].isInterface() && null != getAnnotatedType(pTypes[i], PROXY_ANNOTATIONS, proxyAnnotCache)) {
				cbIface = pTypes[i];
			} else if (arg instanceof ADEPT2Service && pTypes[i].isInterface()) {
				// a local service: its interface may be given as further argument
				cbIface = pTypes[i];
				// A Class argument replaces the current interface only if it is a subtype of it
				// and the service implements it. Example: parameter type ADEPT2Service with Class
				// arguments A and then B, where B extends A, gives B.
				for (Object other : args) {
					if (other instanceof Class && ((Class<?>) other).isInterface() && ((Class<?>) other).isInstance(arg)
						&& cbIface.isAssignableFrom((Class<?>) other)) {
						cbIface = (Class<?>) other;
					}
				}
			} else {
				Class<?> annotated = getAnnotatedType(arg.getClass(), PROXY_ANNOTATIONS, proxyAnnotCache);
				// An annotated class that is not an interface gives no export interface, so the
				// argument is passed as it is.
				if (null != annotated && annotated.isInterface()) {
					cbIface = annotated;
				}
			}
			if (null != cbIface) {
				ret[i] = new CallbackArgument(cbIface, arg);
			}
		}
		return ret;
	}

	/**
	 * An argument that is to be exported as callback object and passed by reference.
	 */
	public static final class CallbackArgument {

		/** The interface the callback is exported with. */
		private final Class<?> callbackInterface;

		/** The callback object. */
		private final Object callback;

		/**
		 * @param callbackInterface
		 *            the interface the callback is exported with
		 * @param callback
		 *            the callback object
		 */
		public CallbackArgument(Class<?> callbackInterface, Object callback) {
			this.callbackInterface = callbackInterface;
			this.callback = callback;
		}

		/**
		 * @return the interface the callback is exported with
		 */
		public Class<?> getCallbackInterface() {
			return callbackInterface;
		}

		/**
		 * @return the callback object
		 */
		public Object getCallback() {
			return callback;
		}
	}

	/**
	 * The invocation handler of a stub.
	 */
	protected class StubHandler implements InvocationHandler {

		/** The identifier of the remote object. */
		protected final URI remoteIdentifier;

		/** The interface of the stub. */
		protected final Class<?> iface;

		/** The results of the lazy methods with the time they were received. */
		protected final Map<Method, Pair<Long, Object>> lazyResults;

		/**
		 * @param remoteIdentifier
		 *            the identifier of the remote object
		 * @param iface
		 *            the interface of the stub
		 */
		protected StubHandler(URI remoteIdentifier, Class<?> iface) {
			this.remoteIdentifier = remoteIdentifier;
			this.iface = iface;
			this.lazyResults = new HashMap<>(4);
		}

		/**
		 * @return whether this is the handler of a service stub
		 */
		protected boolean isServiceStub() {
			// Whether the stub is a service stub is decided by the factory, not by the individual
			// handler.
			return isServiceStubFactory();
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			// equals, hashCode and toString are answered locally, without a remote call.
			if (Object.class.equals(method.getDeclaringClass())) {
				return invokeObjectMethod(proxy, method, args);
			}

			// A lazyTime of 0 or less disables the reuse of results.
			boolean lazy = 0 < lazyTime && isLazyMethod(method);
			if (lazy) {
				// The lock is not held during the remote call. Concurrent misses on the same
				// method each go remote, and the last result stored wins.
				synchronized (lazyResults) {
					Pair<Long, Object> cached = lazyResults.get(method);
					// Example: with lazyTime 5000 and a result stored at 1000 ms, the result is
					// reused up to 5999 ms. Null results are cached and reused as well.
					if (null != cached && System.currentTimeMillis() - cached.getFirst().longValue() < lazyTime) {
						return cached.getSecond();
					}
				}
			}

			Object[] marked = markReferences(method, args);
			// The number is taken only after a cache miss, so reused results consume no invocation
			// numbers.
			long number = invocationCount.incrementAndGet();
			if (logger.isLoggable(Level.FINEST)) {
				logger.finest(String.format("Invocation %d of '%s' on '%s'.", number, method, remoteIdentifier));
			}

			Object ret = invocationTarget.invoke(remoteIdentifier, iface, method, marked, number);
			if (ret instanceof RemoteReference && ((RemoteReference) ret).isService()) {
				// The unmarked arguments are passed so that a session token among them is still
				// found.
				ret = resolveServiceReference((RemoteReference) ret, method, args);
			}

			// The resolved stub is cached, not the reference. If the invocation throws, nothing is
			// stored.
			if (lazy) {
				synchronized (lazyResults) {
					lazyResults.put(method, new Pair<>(Long.valueOf(System.currentTimeMillis()), ret));
				}
			}
			return ret;
		}

		/**
		 * Answers the methods of {@link Object} locally: two stubs are equal if they refer to the
		 * same remote object with the same interface.
		 */
		private Object invokeObjectMethod(Object proxy, Method method, Object[] args) {
			switch (method.getName()) {
				case "equals":
					Object other = args[0];
					if (proxy == other) {
						return Boolean.TRUE;
					}
					if (null == other || !Proxy.isProxyClass(other.getClass())) {
						return Boolean.FALSE;
					}
					InvocationHandler h = Proxy.getInvocationHandler(other);
					if (!(h instanceof InvocationStubFactory.StubHandler)) {
						return Boolean.FALSE;
					}
					InvocationStubFactory<?>.StubHandler sh = (InvocationStubFactory<?>.StubHandler) h;
					// Handlers of any invocation stub factory compare equal if URI and interface
					// match. This is consistent with hashCode, which uses only the URI.
					return Boolean.valueOf(remoteIdentifier.equals(sh.remoteIdentifier) && iface.equals(sh.iface));
				case "hashCode":
					return Integer.valueOf(remoteIdentifier.hashCode());
				case "toString":
					return String.format("Stub[%s @ %s]", iface.getName(), remoteIdentifier);
				default:
					// Proxy passes only equals, hashCode and toString of Object to the handler.
					String msg = "The method '%s' of Object cannot be invoked on a stub.";
					throw new IllegalStateException(String.format(msg, method));
			}
		}
	}
}
