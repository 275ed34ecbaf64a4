package de.bellero.filero.datasource.ws;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * {@link HostnameVerifier} that accepts every host name. Used only when host name verification is
 * switched off ({@link WsFileroDataSourceProperties#SKIP_HOSTNAME_VERIFICATION}).
 */
class NoopHostnameVerifier implements HostnameVerifier {

  @Override
  public boolean verify(String hostname, SSLSession session) {
    return true;
  }
}
