/*
 * Exports a callback object under a URI, resolves a URI back to its interface and object, and
 * revokes an export by object.
 */
package de.bellero.adept2.base.communication;

import de.bellero.adept2.util.types.Pair;

import java.net.URI;

public interface ADEPT2CallbackExport {

    URI exportCallback(Class<?> cbInterface, Object cbObject, boolean withIterator);

    Pair<Class<?>, Object> getCallback(URI resource);

    URI revokeCallbackExport(Object cbObject);

}
