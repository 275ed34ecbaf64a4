package de.bellero.adept2.base.communication;

import de.bellero.adept2.util.types.Pair;

import java.net.URI;

/**
 * Creates the identifiers (URIs) of services and callback objects of a communication service and
 * parses them back.
 */
public interface ADEPT2RemoteObjectIdentifierFactory {

	/**
	 * Combines a host name and a port to the form <code>host:port</code>, the form the hosts of
	 * identifiers are compared in.
	 *
	 * @param hostname
	 *            the host name
	 * @param port
	 *            the port
	 * @return <code>hostname:port</code>
	 */
	static String getHostnameCombined(String hostname, int port) {
		// String.valueOf makes a null host "null" instead of throwing, and the port is not
		// checked: ("node1", 8080) gives "node1:8080", a port of -1 gives "node1:-1".
		return new StringBuilder(String.valueOf(hostname)).append(':').append(port).toString();
	}

	/**
	 * Creates the identifiers of a service.
	 *
	 * @param serviceType
	 *            the type of the service
	 * @param serviceInstance
	 *            the (simple) instance name of the service
	 * @return the URI of the service and its hierarchical name
	 */
	Pair<URI, String> createRemoteObjectIds(String serviceType, String serviceInstance);

	/**
	 * Creates the URI of a service.
	 *
	 * @param serviceType
	 *            the type of the service
	 * @param serviceInstance
	 *            the (simple) instance name of the service
	 * @return the URI of the service
	 */
	default URI createRemoteObjectIdentifier(String serviceType, String serviceInstance) {
		// Drops the hierarchical name; implementations only need createRemoteObjectIds to support
		// both.
		return createRemoteObjectIds(serviceType, serviceInstance).getFirst();
	}

	/**
	 * Creates the URI of a new callback object.
	 *
	 * @param callbackInterface
	 *            the interface of the callback object
	 * @return the URI of the callback
	 */
	default URI createCallbackIdentifier(Class<?> callbackInterface) {
		// Each call creates a new callback object; a caller needing both the URI and the name
		// calls createCallbackIds once, since calling this and then that would give two different
		// callbacks.
		return createCallbackIds(callbackInterface).getFirst();
	}

	/**
	 * Creates the identifiers of a new callback object.
	 *
	 * @param callbackInterface
	 *            the interface of the callback object
	 * @return the URI of the callback and its callback name
	 */
	Pair<URI, String> createCallbackIds(Class<?> callbackInterface);

	/**
	 * Checks whether the URI is a valid service URI of this communication service.
	 *
	 * @param serviceURI
	 *            the URI to check
	 * @throws IllegalArgumentException
	 *             if the URI is not valid
	 */
	void checkServiceURI(URI serviceURI);

	/**
	 * Gets the (hierarchical) name of the service of the URI.
	 *
	 * @param serviceUri
	 *            the URI of the service
	 * @return the name and whether the host of the URI is the local one (<code>null</code> if this
	 *         cannot be decided)
	 */
	Pair<String, Boolean> getServiceInstName(URI serviceUri);

	/**
	 * Gets the type and the simple instance name of the service of the URI.
	 *
	 * @param serviceUri
	 *            the URI of the service
	 * @return the service type and the simple instance name
	 */
	Pair<String, String> getServiceInstNames(URI serviceUri);

	/**
	 * Gets the callback name of the callback URI.
	 *
	 * @param callbackUri
	 *            the URI of the callback object
	 * @return the callback name and whether the host of the URI is the local one (<code>null</code>
	 *         if this cannot be decided)
	 * @throws IllegalArgumentException
	 *             if the URI is no valid callback URI
	 */
	Pair<String, Boolean> getCallbackObjectName(URI callbackUri);

	/**
	 * Gets the name of the interface of the callback URI.
	 *
	 * @param callbackUri
	 *            the URI of the callback object
	 * @return the fully qualified name of the interface
	 * @throws IllegalArgumentException
	 *             if the URI is no valid callback URI
	 */
	String getCallbackObjectIface(URI callbackUri);
}
