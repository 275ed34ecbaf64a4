package de.bellero.adept2.base.communication.defaultimplementation;

import de.bellero.adept2.base.communication.ADEPT2CallbackExport;
import de.bellero.adept2.base.communication.ADEPT2RemoteObjectIdentifierFactory;
import de.bellero.adept2.base.communication.InvocationTarget;
import de.bellero.adept2.base.communication.invocation.InvocationMessage.RemoteReference;
import de.bellero.adept2.base.communication.invocation.InvocationStubFactory.CallbackArgument;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.types.Pair;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;

/**
 * The invocation target of the stubs of a communication service. It exports the callback arguments
 * of an invocation with the callback export and forwards the invocation to the delegate (which
 * sends it to the remote side). An invocation of a callback object exported by this communication
 * service itself is performed directly on the object.
 */
public class ForwardingInvocationTarget implements InvocationTarget {

	/** The target the invocations are forwarded to. */
	protected final InvocationTarget delegate;

	/** The export of the callback objects. */
	protected final ADEPT2CallbackExport callbackExport;

	/** The factory of the identifiers. */
	protected final ADEPT2RemoteObjectIdentifierFactory roiFactory;

	/**
	 * Creates the target.
	 *
	 * @param delegate
	 *            the target the invocations are forwarded to
	 * @param callbackExport
	 *            the export of the callback objects
	 * @param roiFactory
	 *            the factory of the identifiers
	 */
	public ForwardingInvocationTarget(InvocationTarget delegate, ADEPT2CallbackExport callbackExport,
		ADEPT2RemoteObjectIdentifierFactory roiFactory) {
		this.delegate = ArgChecks.notNull(delegate, "delegate");
		this.callbackExport = ArgChecks.notNull(callbackExport, "callbackExport");
		this.roiFactory = ArgChecks.notNull(roiFactory, "roiFactory");
	}

	@Override
	public Object invoke(URI remoteIdentifier, Class<?> iface, Method method, Object[] args, long invocationNumber) throws Throwable {
		// A callback exported by this communication service is invoked in-process, bypassing the
		// delegate.
		Object local = getLocalCallback(remoteIdentifier);
		if (null != local) {
			Object[] plain = null;
			if (null != args) {
				// Cloned so that the caller's array stays unchanged while the callback wrappers
				// are unwrapped.
				plain = args.clone();
				for (int i = 0; i < plain.length; i++) {
					if (plain[i] instanceof CallbackArgument) {
						// The local receiver gets the callback object itself, not a remote
						// reference.
						plain[i] = ((CallbackArgument) plain[i]).getCallback();
					}
				}
			}
			try {
				// plain is null for an invocation without arguments.
				return method.invoke(local, plain);
			} catch (InvocationTargetException ite) {
				// Rethrows what the callback threw rather than the reflection wrapper, as a remote
				// invocation would.
				throw ite.getCause();
			}
		}

		Object[] exported = null;
		if (null != args) {
			exported = args.clone();
			for (int i = 0; i < exported.length; i++) {
				if (exported[i] instanceof CallbackArgument) {
					CallbackArgument cba = (CallbackArgument) exported[i];
					// Each callback argument is exported first, so the remote side can call it. It
					// is then sent as a non-service reference with exactly one URI.
					URI uri = callbackExport.exportCallback(cba.getCallbackInterface(), cba.getCallback(), false);
					exported[i] = new RemoteReference(new URI[] { uri }, cba.getCallbackInterface(), false);
				}
			}
		}
		return delegate.invoke(remoteIdentifier, iface, method, exported, invocationNumber);
	}

	/**
	 * @return the callback object if the URI identifies one exported by this communication service,
	 *         otherwise <code>null</code>
	 */
	protected Object getLocalCallback(URI uri) {
		// A URI without a query is treated as no local callback, and the factory is not asked.
		if (null == uri.getQuery()) {
			return null;
		}
		try {
			Pair<String, Boolean> name = roiFactory.getCallbackObjectName(uri);
			// Only TRUE counts as a callback of this communication service. False or null goes the
			// remote way.
			if (!Boolean.TRUE.equals(name.getSecond())) {
				return null;
			}
			Pair<Class<?>, Object> cb = callbackExport.getCallback(uri);
			// A matching URI without a registered callback also goes the remote way.
			return null == cb ? null : cb.getSecond();
		} catch (IllegalArgumentException iae) {
			// no callback URI of this communication service
			return null;
		}
	}
}
