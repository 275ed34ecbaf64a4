package de.bellero.filero.datasource.ws;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * {@link HostnameVerifier} that adds no checks of its own and leaves host name verification to the
 * platform's default verifier.
 */
class NoopHostnameVerifier implements HostnameVerifier {

  /**
   * The platform default is read once at class load; later changes to the default are not seen.
   */
  private static final HostnameVerifier PLATFORM_DEFAULT =
      HttpsURLConnection.getDefaultHostnameVerifier();

  @Override
  public boolean verify(String hostname, SSLSession session) {
    // The decision is left wholly to the platform default verifier.
    return PLATFORM_DEFAULT.verify(hostname, session);
  }
}
