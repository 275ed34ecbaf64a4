package de.bellero.adept2.base.configuration;

import java.util.Locale;

/**
 * Constants shared by the configuration of the platform.
 */
public interface ConfigurationConstants
{
	/**
	 * The communication protocols the platform knows. A protocol is named by the scheme of the service URIs it
	 * handles; the scheme is also the instance name of the communication service providing the protocol. The order
	 * of the constants is the priority used to choose between several URIs of one service: the lower the ordinal, the
	 * higher the priority.
	 */
	public static enum CommunicationProtocol
	{
		/** Services within the same registry. */
		COMM_LOCAL("local"),
		/** Services published at the global registry, resolved to the URIs of another protocol. */
		COMM_GLOBAL("global"),
		/** Netty with a single bidirectional connection. */
		COMM_NETTY_ONE_CONN_ONLY("nettyc"),
		/** Netty. */
		COMM_NETTY("netty"),
		/** MINA with a single connection. */
		COMM_MINA_ONE_CONN_ONLY("minac"),
		/** MINA with a single connection and XStream serialisation. */
		COMM_MINA_ONE_CONN_ONLY_XSTREAM("minacxs"),
		/** MINA. */
		COMM_MINA("mina"),
		/** MINA with XStream serialisation. */
		COMM_MINA_XSTREAM("minaxs"),
		/** Web services via HTTPS. */
		COMM_HTTPS("https"),
		/** Web services via HTTP. */
		COMM_HTTP("http");

		private final String scheme;

		private CommunicationProtocol(String scheme)
		{
			this.scheme = scheme;
		}

		/**
		 * @return the URI scheme of the protocol
		 */
		public String getScheme()
		{
			return scheme;
		}

		/**
		 * Returns the protocol for the given scheme or constant name (both case-insensitive).
		 * 
		 * @param protocol
		 *            the scheme or the name of the constant
		 * @return the protocol
		 * @throws IllegalArgumentException
		 *             if there is no such protocol
		 */
		public static CommunicationProtocol fromString(String protocol)
		{
			if (null != protocol)
			{
				// The trimmed input is compared case-insensitively with the scheme, or upper-cased
				// with the English locale against the constant name, so " Netty " gives COMM_NETTY
				// and "comm_http" gives COMM_HTTP. The fixed locale keeps upper-casing independent
				// of the default locale.
				String trimmed = protocol.trim();
				for (CommunicationProtocol p : values())
				{
					if (p.scheme.equalsIgnoreCase(trimmed) || p.name().equals(trimmed.toUpperCase(Locale.ENGLISH)))
						return p;
				}
			}
			// null and unmatched input both end here; the message shows the untrimmed value.
			throw new IllegalArgumentException(String.format("Unknown communication protocol '%s'.", protocol));
		}
	}
}
