package de.bellero.adept2.base.communication;

import java.net.URI;

/**
 * Creates stubs (local proxies) for remote objects.
 *
 * @param <T>
 *            the common type of the created stubs
 */
public interface ADEPT2StubFactory<T> {

	/**
	 * Creates a stub for the remote object with the given identifier. The creation does not contact
	 * the remote side; an unreachable object shows with the first call.
	 *
	 * @param remoteIdentifier
	 *            the identifier (URI) of the remote object
	 * @param iface
	 *            the interface the stub implements
	 * @return the stub
	 */
	T getServiceStub(URI remoteIdentifier, Class<? extends T> iface);
}
