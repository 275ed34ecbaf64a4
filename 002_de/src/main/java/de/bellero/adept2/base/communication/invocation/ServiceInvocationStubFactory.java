package de.bellero.adept2.base.communication.invocation;

import de.bellero.adept2.base.communication.InvocationTarget;
import de.bellero.adept2.base.communication.ServiceConnectionException;
import de.bellero.adept2.base.communication.invocation.InvocationMessage.RemoteReference;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.util.ArgChecks;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

/**
 * Creates the stubs of remote services. A service returned by a remote method arrives as reference
 * with its URIs and is turned into a stub through the service access, using the session token
 * passed to the method.
 */
public class ServiceInvocationStubFactory extends InvocationStubFactory<ADEPT2Service> {

	/** The access to the services, used to resolve returned services. */
	protected final ServiceAccess serviceAccess;

	/** The mapping of the hosts of remote identifiers to the network addresses used instead. */
	protected final Map<String, String> hostMapping;

	/**
	 * Creates the factory.
	 *
	 * @param serviceAccess
	 *            the access to the services
	 * @param invocationTarget
	 *            the target of the invocations of the stubs
	 * @param invocationCount
	 *            the source of the invocation numbers
	 * @param lazyTime
	 *            the time in milliseconds the result of a lazy method is reused
	 * @param hostMapping
	 *            the mapping of hosts (may be <code>null</code>)
	 * @param proxyAnnotCache
	 *            the cache whether a class has a proxy annotation (may be <code>null</code>)
	 * @param logService
	 *            the log service
	 */
	public ServiceInvocationStubFactory(ServiceAccess serviceAccess, InvocationTarget invocationTarget, AtomicLong invocationCount,
		long lazyTime, Map<String, String> hostMapping, Map<Class<?>, Boolean> proxyAnnotCache, LogService logService) {
		super(invocationTarget, invocationCount, lazyTime, proxyAnnotCache, logService);
		this.serviceAccess = ArgChecks.notNull(serviceAccess, "serviceAccess");
		// A null mapping becomes an empty map, so the lookups below need no null checks.
		this.hostMapping = null == hostMapping ? Collections.emptyMap() : hostMapping;
	}

	@Override
	protected void checkStub(URI remoteIdentifier, Class<?> iface) {
		if (!ADEPT2Service.class.isAssignableFrom(iface)) {
			String msg = "The interface '%s' of the service '%s' is no service interface.";
			throw new IllegalArgumentException(String.format(msg, iface.getName(), remoteIdentifier));
		}
		// The mapping is consulted here only for the log message.
		if (logger.isLoggable(Level.FINE)) {
			// the network address is mapped when the connection is created; the identifier is kept
			String mapped = hostMapping.get(remoteIdentifier.getRawAuthority());
			// The raw authority (host and port) is tried first, so a mapping for host with port
			// wins over one for the host alone.
			if (null == mapped) {
				mapped = hostMapping.get(remoteIdentifier.getHost());
			}
			String msg = "Creating stub for service '%s'%s.";
			logger.fine(String.format(msg, remoteIdentifier, null == mapped ? "" : String.format(" (connecting to '%s')", mapped)));
		}
	}

	@Override
	protected boolean isServiceStubFactory() {
		return true;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Object resolveServiceReference(RemoteReference reference, Method method, Object[] args) {
		SessionToken session = null;
		if (null != args) {
			// The first session token among the arguments is used. Without one, a null session is
			// passed to the service access.
			for (Object arg : args) {
				if (arg instanceof SessionToken) {
					session = (SessionToken) arg;
					break;
				}
			}
		}

		Class<?> iface;
		try {
			// The return type is used directly if its name matches, which avoids a class loader
			// lookup. Otherwise the named interface, for example a subinterface of a declared
			// ADEPT2Service return type, is loaded without initialising it through the declaring
			// interface's loader.
			iface = method.getReturnType().getName().equals(reference.getInterfaceName()) ? method.getReturnType()
				: Class.forName(reference.getInterfaceName(), false, method.getDeclaringClass().getClassLoader());
		} catch (ClassNotFoundException cnfe) {
			String msg = "The interface '%s' of the service returned by '%s' is unknown.";
			throw new ServiceConnectionException(String.format(msg, reference.getInterfaceName(), method), cnfe);
		}
		// This check makes the unchecked cast below hold.
		if (!ADEPT2Service.class.isAssignableFrom(iface)) {
			String msg = "The type '%s' of the service returned by '%s' is no service interface.";
			throw new ServiceConnectionException(String.format(msg, iface.getName(), method));
		}

		try {
			return serviceAccess.getService(session, reference.getURIs(), (Class<? extends ADEPT2Service>) iface);
		} catch (ServiceNotKnownException snke) {
			String msg = "The service with the URIs %s returned by '%s' cannot be reached.";
			throw new ServiceConnectionException(String.format(msg, Arrays.toString(reference.getURIs()), method), snke);
		}
	}
}
