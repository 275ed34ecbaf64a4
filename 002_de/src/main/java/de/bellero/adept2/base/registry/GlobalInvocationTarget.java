package de.bellero.adept2.base.registry;

import de.bellero.adept2.base.communication.GlobalInvocationResolver;
import de.bellero.adept2.base.communication.InvocationTarget;
import de.bellero.adept2.util.types.Pair;

import java.lang.reflect.Method;
import java.net.URI;

/**
 * The invocation target of stubs of services with global URIs: each invocation resolves the
 * global URI to a local URI and the invocation target of the communication service handling it,
 * then passes the invocation on.
 */
public class GlobalInvocationTarget implements InvocationTarget
{
	private final GlobalInvocationResolver resolver;

	/**
	 * @param resolver
	 *            resolves the global URIs
	 */
	public GlobalInvocationTarget(GlobalInvocationResolver resolver)
	{
		this.resolver = resolver;
	}

	@Override
	public Object invoke(URI remoteIdentifier, Class<?> iface, Method method, Object[] args, long invocationNumber) throws Throwable
	{
		// The global URI is resolved again for every invocation; nothing is cached here.
		Pair<InvocationTarget, URI> target = resolver.getInvocationTarget(remoteIdentifier);
		// The invocation number is passed on unchanged to the resolved target.
		return target.getFirst().invoke(target.getSecond(), iface, method, args, invocationNumber);
	}
}
