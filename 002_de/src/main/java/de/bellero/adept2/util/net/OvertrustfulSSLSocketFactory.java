package de.bellero.adept2.util.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import de.bellero.adept2.util.SecurityTools;

/**
 * An SSL socket factory that trusts every server certificate, e.g. for mail or directory servers
 * with self-signed certificates. Libraries that take the name of a socket factory class (JavaMail,
 * JNDI LDAP) get their instance through {@link #getDefault()}.
 */
public class OvertrustfulSSLSocketFactory extends SSLSocketFactory {

	/** accepts every certificate chain */
	private static final X509TrustManager TRUST_ALL = new X509TrustManager() {

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
			// every client is trusted
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) {
			// every server is trusted
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			// An empty array, not null.
			return new X509Certificate[0];
		}
	};

	/** the factory the sockets come from */
	private final SSLSocketFactory delegate;

	/**
	 * Creates the factory with a TLS context that trusts every certificate.
	 */
	public OvertrustfulSSLSocketFactory() {
		try {
			SSLContext ctx = SecurityTools.getTLSContext();
			// This trust manager decides on every certificate chain for all sockets from this
			// context; the context is initialised here instead of being used as returned.
			ctx.init(null, new TrustManager[] { TRUST_ALL }, new SecureRandom());
			this.delegate = ctx.getSocketFactory();
		}
		catch (GeneralSecurityException gse) {
			throw new IllegalStateException("Cannot create the TLS context.", gse);
		}
	}

	/**
	 * @return a new factory
	 */
	public static SocketFactory getDefault() {
		// A new instance with its own context on every call. Libraries given this class name call
		// this static method.
		return new OvertrustfulSSLSocketFactory();
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return delegate.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return delegate.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket() throws IOException {
		// Every socket comes from the delegate, so it uses the context set up in the constructor.
		return delegate.createSocket();
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		return delegate.createSocket(s, host, port, autoClose);
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return delegate.createSocket(host, port);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return delegate.createSocket(host, port, localHost, localPort);
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return delegate.createSocket(host, port);
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return delegate.createSocket(address, port, localAddress, localPort);
	}
}
