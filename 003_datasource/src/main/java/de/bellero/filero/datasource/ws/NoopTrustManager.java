package de.bellero.filero.datasource.ws;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * A trust manager that accepts every certificate. Used only when certificate validation is switched off
 * ({@link WsFileroDataSourceProperties#SKIP_CERTIFICATE_VALIDATION}).
 */
public class NoopTrustManager implements X509TrustManager {

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) {
		// every client certificate is accepted
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) {
		// every server certificate is accepted
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// The X509TrustManager contract asks for a non-null array; an empty one names no issuer.
		return new X509Certificate[0];
	}
}
