package de.bellero.filero.datasource;

/**
 * Property keys for configuring a FILERO data source.
 */
public interface FileroDataSourceProperties {

	/**
	 * Communication provider name (see {@link de.bellero.filero.datasource}).
	 */
	String PROVIDER = "de.bellero.filero.datasource.communicationProvider";

	/**
	 * Maximum number of connections in the pool.
	 */
	@Deprecated
	String MAX_CONNECTIONS = "de.bellero.filero.datasource.maxConnections";

	/**
	 * Maximum number of connections per user in the pool.
	 */
	String MAX_CONNECTIONS_PER_USER = "de.bellero.filero.datasource.maxConnectionsPerUser";

	/**
	 * Connection timeout in seconds.
	 */
	String CONNECTION_TIMEOUT = "de.bellero.filero.datasource.connectionTimeout";

	/**
	 * Request timeout in seconds.
	 */
	String REQUEST_TIMEOUT = "de.bellero.filero.datasource.requestTimeout";

	/**
	 * Pool timeout in seconds.
	 * <p>
	 * This determines how long to wait for a free connection from the pool.
	 */
	String POOL_TIMEOUT = "de.bellero.filero.datasource.poolTimeout";

	/**
	 * After how many seconds a ticket should expire.
	 */
	String TICKET_LIFETIME = "de.bellero.filero.datasource.ticketExpirationAge";

	/**
	 * After how many seconds a ticket should be replaced in the local ticket cache by a new ticket.
	 */
	String TICKET_PRE_EXPIRATION_THRESHOLD = "de.bellero.filero.datasource.ticketPreExpirationThreshold";

	/**
	 * After how many seconds the local cache for catalog data should be replaced by a new instance.
	 */
	String CACHE_CATALOG_MAX_AGE = "de.bellero.filero.datasource.cacheCatalogMaxAge";

	/**
	 * Base URL for generating weblinks to records.
	 * 
	 * @see FileroConnection#getWebLinkForRecord(long)
	 */
	String WEB_LINK_BASE_URL = "de.bellero.filero.datasource.webLinkBaseUrl";

	/**
	 * Callback used when generating weblinks to records.
	 */
	String WEB_LINK_CALLBACK = "de.bellero.filero.datasource.webLinkCallback";

	/**
	 * Domain for messages.
	 */
	String MESSAGE_DOMAIN = "de.bellero.filero.datasource.messageDomain";
}
