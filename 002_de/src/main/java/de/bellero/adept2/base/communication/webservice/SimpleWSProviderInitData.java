package de.bellero.adept2.base.communication.webservice;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.function.Supplier;

/**
 * Basic implementation of {@link WSProviderInitData}. Provides meaningful parameters for extensions.
 */
public class SimpleWSProviderInitData implements WSProviderInitData {
  /** provides the actual session factory */
  protected final Supplier<SessionFactory> sfProvider;
  /** provides access to all services */
  protected final Registry registry;
  /** all traditional service URIs of the corresponding server */
  protected final URI[] serviceURIs;
  /** specifies the URL scheme for the URIs used for ROIs (on the client side) accessing the ADEPT2 server */
  protected final String scheme;

  /**
   * Creates a new init data.
   * 
   * @param sfProvider provides the actual session factory
   * @param registry provides access to all services
   * @param serviceURIs all traditional service URIs of the corresponding server
   * @param scheme used for encoding client-side WebService URIs on the server side
   */
  protected SimpleWSProviderInitData(Supplier<SessionFactory> sfProvider, Registry registry, URI[] serviceURIs, String scheme) {
    this.sfProvider = sfProvider;
    // Copied on the way in and out so that neither callers nor this object can change the other's
    // array.
    this.serviceURIs = serviceURIs.clone();
    this.registry = registry;
    this.scheme = scheme;
  }

  @Override
  public SessionFactory get() {
    // Asks the supplier on every call rather than caching, so a replaced session factory is picked
    // up.
    return sfProvider.get();
  }

  @Override
  public Registry getRegistry() {
    return registry;
  }

  @Override
  public URI[] getServiceURIs() {
    return serviceURIs.clone();
  }

  @Override
  public String getScheme() {
    return scheme;
  }

  @Override
  public URI encodedScheme(URI uri) throws URISyntaxException {
    String oldScheme = uri.getScheme();
    String oldFragment = uri.getFragment() != null ? uri.getFragment() : "";
    // The old scheme is appended after a dot at the end of the fragment, so it can be recovered
    // from the part after the last dot.
    String newFragment = String.format("%s.%s", oldFragment, oldScheme);
    // Only the scheme and fragment change; user info, host, port, path and query stay as they
    // were.
    return new URI(scheme, uri.getUserInfo(), uri.getHost(), uri.getPort(), uri.getPath(), uri.getQuery(), newFragment);
  }


}
