package de.bellero.adept2.base.communication;

import java.lang.reflect.Method;
import java.net.URI;

/**
 * The target of the method invocations of stubs: it carries an invocation to the remote object
 * identified by a URI and returns its result.
 */
public interface InvocationTarget {

	/**
	 * Invokes the method on the remote object.
	 *
	 * @param remoteIdentifier
	 *            the identifier of the remote object
	 * @param iface
	 *            the interface of the remote object declaring the method
	 * @param method
	 *            the invoked method
	 * @param args
	 *            the arguments (may be <code>null</code> for none)
	 * @param invocationNumber
	 *            the number of this invocation, unique on this node; a repeated invocation keeps its
	 *            number
	 * @return the result of the invocation
	 * @throws Throwable
	 *             the exception thrown by the remote method, or a
	 *             {@link ServiceConnectionException} if the remote object cannot be reached
	 */
	Object invoke(URI remoteIdentifier, Class<?> iface, Method method, Object[] args, long invocationNumber)
		throws Throwable;
}
