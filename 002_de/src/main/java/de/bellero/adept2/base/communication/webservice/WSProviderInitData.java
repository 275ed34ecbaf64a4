package de.bellero.adept2.base.communication.webservice;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.function.Supplier;

/**
 * Interface containing all the necessary initialization data for the {@link javax.xml.ws.Provider} creating a WebService server for the
 * implementation of an ADEPT2 service.
 */
public interface WSProviderInitData extends Supplier<SessionFactory> {
  /**
   * Returns the actual session factory.
   * 
   * @return session factory
   */
  @Override
  SessionFactory get();

  /**
   * Returns the registry providing access to all services.
   * 
   * @return the registry
   */
  Registry getRegistry();

  /**
   * Returns all traditional service URIs of the corresponding server that can be used for looking up a (not web service-based) service instance.
   * 
   * @return array of ADEPT2 service URIs
   */
  URI[] getServiceURIs();

  /**
   * Returns the URI scheme used by URIs for accessing the corresponding ADEPT2 server.
   * 
   * In general, this does not correspond to the scheme used by the URI we are currently processing, but describes the URI of the WebService
   * endpoint of the implementing server.
   * 
   * @return uri scheme used for encoding client-side WebService URIs on the server side
   */
  String getScheme();

  /**
   * Creates and returns an extended URI to enable the server-side application to forward the calls to the right webservice of the client.
   * 
   * Basically, {@code uri} is re-encoded to use the {@link WSProviderInitData#getScheme()} scheme and the original scheme of {@code uri} is
   * remembered.
   * 
   * @param uri the URI to encode
   * @return the encoded uri
   * @throws URISyntaxException if the encoded URI cannot be created
   */
  URI encodedScheme(URI uri) throws URISyntaxException;
}
