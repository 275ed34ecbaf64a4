package de.bellero.adept2.extensions.filerodatasource;

import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.InvalidServiceStateException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.filero.datasource.FileroAuthenticationException;
import de.bellero.filero.datasource.FileroConnection;
import de.bellero.filero.datasource.FileroDataSourceProperties;
import de.bellero.filero.datasource.FileroException;
import de.bellero.filero.datasource.ext.UserAuthentication;
import de.bellero.filero.datasource.ws.WsFileroDataSourceProperties;
import de.bellero.filero.datasource.ws.jaxws.JaxWsFileroDataSource;

/**
 * The FILERO data source service: it connects to the FILERO server at the configured URL as the
 * configured user through the JAX-WS data source of the FILERO library. Further settings of the
 * library (keys starting with <code>de.bellero.filero.datasource.</code>) are passed on to it;
 * timeouts and counts as numbers, the SSL flags as booleans, the others as strings.
 */
@ConfigurationDescription(properties = {
		@Property(name = DefaultFileroDataSource.CONF_URL, isRequired = true,
				description = "The URL of the FILERO API, e.g. https://filero.example.com/api"),
		@Property(name = DefaultFileroDataSource.CONF_USER, isRequired = true,
				description = "The name of the FILERO user the service connects as."),
		@Property(name = DefaultFileroDataSource.CONF_PASSWORD, defaultValue = "",
				description = "The (encrypted) password of the FILERO user.") })
public class DefaultFileroDataSource extends AbstractADEPT2Service implements FileroDataSource {

	/** the key of the URL of the FILERO API */
	protected static final String CONF_URL = "URL";

	/** the key of the user name */
	protected static final String CONF_USER = "User";

	/** the key of the password */
	protected static final String CONF_PASSWORD = "Password";

	/** the prefix of the settings passed on to the FILERO library */
	protected static final String LIBRARY_PREFIX = "de.bellero.filero.datasource.";

	/** the library settings with number values */
	private static final String[] NUMBER_PROPERTIES = { FileroDataSourceProperties.MAX_CONNECTIONS,
			FileroDataSourceProperties.MAX_CONNECTIONS_PER_USER, FileroDataSourceProperties.CONNECTION_TIMEOUT,
			FileroDataSourceProperties.REQUEST_TIMEOUT, FileroDataSourceProperties.POOL_TIMEOUT,
			FileroDataSourceProperties.TICKET_LIFETIME, FileroDataSourceProperties.TICKET_PRE_EXPIRATION_THRESHOLD,
			FileroDataSourceProperties.CACHE_CATALOG_MAX_AGE };

	/** the library settings with boolean values */
	private static final String[] BOOLEAN_PROPERTIES = { WsFileroDataSourceProperties.SKIP_HOSTNAME_VERIFICATION,
			WsFileroDataSourceProperties.SKIP_CERTIFICATE_VALIDATION };

	/** the data source of the FILERO library, created by {@link #init(URI[], URI[])} */
	private volatile JaxWsFileroDataSource dataSource;

	/**
	 * @param configuration the configuration of the service
	 * @param registry the registry
	 */
	public DefaultFileroDataSource(Configuration configuration, Registry registry) {
		super(configuration, registry, FileroDataSource.class);
	}

	@Override
	public void init(URI[] localUris, URI[] globalUris) throws AbortServiceException {
		super.init(localUris, globalUris);
		String url = configuration.getString(CONF_URL);
		String user = configuration.getString(CONF_USER);
		String password = ConfigurationTools.parsePasswordTolerant(configuration, CONF_PASSWORD);
		try {
			this.dataSource = new JaxWsFileroDataSource(url, user, password, libraryConfiguration());
		}
		catch (FileroException | IllegalArgumentException ex) {
			String msg = "The FILERO data source for '%s' (user '%s') cannot be created.";
			throw new AbortServiceException(String.format(msg, url, user), ex);
		}
		if (logger.isLoggable(Level.INFO)) {
			logger.info(String.format("FILERO data source for '%s' (user '%s') created.", url, user));
		}
	}

	/**
	 * @return the settings of the configuration that are passed on to the FILERO library
	 */
	protected Map<String, Object> libraryConfiguration() {
		Map<String, Object> ret = new HashMap<>();
		// getKeys(prefix) of Commons Configuration returns the keys equal to the prefix or
		// starting with the prefix and a dot. That is why the trailing dot is cut off:
		// "de.bellero.filero.datasource." becomes "de.bellero.filero.datasource".
		Iterator<String> keys = configuration.getKeys(LIBRARY_PREFIX.substring(0, LIBRARY_PREFIX.length() - 1));
		while (keys.hasNext()) {
			String key = keys.next();
			Object value;
			// A key matches only if a library constant equals the full configuration key, prefix
			// included. A value that is not a number makes getLong throw a ConversionException,
			// e.g. "abc"; "30000" becomes the Long 30000.
			if (contains(NUMBER_PROPERTIES, key)) {
				value = configuration.getLong(key);
			}
			else if (contains(BOOLEAN_PROPERTIES, key)) {
				value = configuration.getBoolean(key);
			}
			else {
				// Every key that is in neither list is passed on as a string.
				value = configuration.getString(key);
			}
			ret.put(key, value);
		}
		return ret;
	}

	// A linear search; the arrays hold eight keys and two keys.
	private static boolean contains(String[] keys, String key) {
		for (String k : keys) {
			if (k.equals(key)) {
				return true;
			}
		}
		return false;
	}

	private JaxWsFileroDataSource getDataSource() {
		// The field is read once into a local, so a concurrent shutdown cannot set it to null
		// between the check and the return.
		JaxWsFileroDataSource ret = this.dataSource;
		if (null == ret) {
			throw new InvalidServiceStateException("The FILERO data source has not been initialised.");
		}
		return ret;
	}

	@Override
	public FileroConnection getConnection() throws FileroException {
		return getDataSource().getConnection();
	}

	@Override
	public boolean authenticate(String user, String password) throws FileroException {
		boolean ret;
		try {
			// Only refused credentials turn into false. Any other FileroException passes to the
			// caller.
			getDataSource().getExtension(UserAuthentication.class).authenticate(user, password);
			ret = true;
		}
		catch (FileroAuthenticationException fae) {
			if (logger.isLoggable(Level.FINE)) {
				// Only the user name is logged, never the password.
				logger.log(Level.FINE, String.format("FILERO refused the credentials of '%s'.", user), fae);
			}
			ret = false;
		}
		return ret;
	}

	@Override
	public void shutdown(boolean emergency) {
		// The field is cleared before the base shutdown. From then on, calls fail in getDataSource
		// with InvalidServiceStateException until init runs again.
		this.dataSource = null;
		super.shutdown(emergency);
	}
}
