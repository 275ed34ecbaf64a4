package de.bellero.adept2.base.communication.invocation;

import de.bellero.adept2.base.communication.ADEPT2RemoteObjectIdentifierFactory;
import de.bellero.adept2.base.communication.InvocationTarget;
import de.bellero.adept2.base.communication.ServiceConnectionException;
import de.bellero.adept2.base.communication.invocation.InvocationMessage.RemoteReference;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.util.ArgChecks;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

/**
 * Creates the stubs of callback objects exported by remote nodes, e.g. of listeners registered by
 * clients or of iterators held by servers.
 */
public class CallbackInvocationStubFactory extends InvocationStubFactory<Object> {

	/** The factory of identifiers, used to check callback URIs. */
	protected final ADEPT2RemoteObjectIdentifierFactory roiFactory;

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
	 * @param roiFactory
	 *            the factory of identifiers
	 * @param logService
	 *            the log service
	 */
	public CallbackInvocationStubFactory(InvocationTarget invocationTarget, AtomicLong invocationCount, long lazyTime,
		Map<Class<?>, Boolean> proxyAnnotCache, ADEPT2RemoteObjectIdentifierFactory roiFactory, LogService logService) {
		super(invocationTarget, invocationCount, lazyTime, proxyAnnotCache, logService);
		this.roiFactory = ArgChecks.notNull(roiFactory, "roiFactory");
	}

	@Override
	protected void checkStub(URI remoteIdentifier, Class<?> iface) {
		// throws an IllegalArgumentException if the URI is no callback URI
		String cbIface = roiFactory.getCallbackObjectIface(remoteIdentifier);
		// A different interface is only logged, not rejected, so the stub is still created. The
		// FINE check avoids formatting the message when it would be discarded.
		if (!cbIface.equals(iface.getCanonicalName()) && logger.isLoggable(Level.FINE)) {
			String msg = "The callback '%s' has been exported as '%s'; creating a stub of '%s'.";
			logger.fine(String.format(msg, remoteIdentifier, cbIface, iface.getName()));
		}
	}

	@Override
	protected boolean isServiceStubFactory() {
		// Marks the stubs of this factory as callback stubs rather than service stubs.
		return false;
	}

	@Override
	protected Object resolveServiceReference(RemoteReference reference, Method method, Object[] args) {
		// a callback stub has no access to the services of the registry
		String msg = "The service %s returned by the callback method '%s' cannot be resolved without a registry.";
		// Unchecked, so the caller of the stub method receives it even though the callback
		// interface declares no such exception. Resolving always fails here.
		throw new ServiceConnectionException(String.format(msg, Arrays.toString(reference.getURIs()), method));
	}
}
