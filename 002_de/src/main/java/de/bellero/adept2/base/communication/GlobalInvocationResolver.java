package de.bellero.adept2.base.communication;

import de.bellero.adept2.util.types.Pair;

import java.net.URI;

/**
 * Resolves a (possibly global) URI to the invocation target of the local communication service
 * that can reach it.
 */
public interface GlobalInvocationResolver {

	/**
	 * Gets the invocation target for the given URI. A global URI is first resolved to one of the
	 * local URIs of the service.
	 *
	 * @param uri
	 *            the (global or local) URI of the remote object
	 * @return the invocation target and the (local) URI to invoke it with
	 * @throws ServiceConnectionException
	 *             if no communication service can be found for the URI
	 */
	Pair<InvocationTarget, URI> getInvocationTarget(URI uri);
}
