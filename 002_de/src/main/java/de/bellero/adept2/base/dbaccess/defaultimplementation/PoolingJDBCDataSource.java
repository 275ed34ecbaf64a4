/*
 * Opens JDBC connections itself through the driver manager and keeps them in a generic object pool
 * whose objects are proxies that give the connection back on close. The constructor only reads the
 * configuration. init() must run next: it loads the driver, chooses the access provider and then
 * builds the pool. getConfiguredConnection checks a proxy out of the pool, sets its read-only,
 * auto-commit and isolation state, and wraps it twice. Closing the proxy checks it back in, where
 * passivate rolls back uncommitted work. shutdown() lets the provider terminate the database
 * through one last connection and then shuts the pool down.
 */
package de.bellero.adept2.base.dbaccess.defaultimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.dbaccess.DBAccessProvider;
import de.bellero.adept2.base.dbaccess.DatabaseName;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.base.dbaccess.wrapper.simple.DefaultExtendedConnection;
import de.bellero.adept2.base.dbaccess.wrapper.simple.DefaultExtendedConnectionGuard;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.objectpool.ObjectLifeCycle;
import de.bellero.adept2.util.objectpool.ObjectPool;
import de.bellero.adept2.util.objectpool.ObjectWrapperLifeCycle;
import de.bellero.adept2.util.objectpool.generic.GenericObjectPool;
import de.bellero.adept2.util.objectpool.generic.PoolConfiguration;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * A {@link de.bellero.adept2.base.dbaccess.JDBCDataSource} opening its connections itself by the
 * JDBC driver manager and keeping them in a pool. Closing a connection handed out gives it back to
 * the pool (rolled back if not committed). The {@link DBAccessProvider} is configured or found by
 * the JDBC URL (see {@link DBAccessProvider#isSupportedConnectionURL(String, String)}).
 */
@ConfigurationDescription(properties = {
	@Property(name = PoolingJDBCDataSource.CONF_URL, isRequired = true, description = "The JDBC URL of the database, e.g. jdbc:derby:/path/to/db;create=true."),
	@Property(name = PoolingJDBCDataSource.CONF_DRIVER, defaultNull = true, description = "The class of the JDBC driver. Only needed for drivers that do not register themselves."),
	@Property(name = PoolingJDBCDataSource.CONF_USER, defaultNull = true, description = "The user of the database."),
	@Property(name = PoolingJDBCDataSource.CONF_PASSWORD, defaultNull = true, description = "The password of the user of the database."),
	@Property(name = PoolingJDBCDataSource.CONF_DB_ACCESS_PROVIDER, defaultNull = true, description = "The explicitly configured DB access provider class. If present, this will be used instead of one detected by the JDBC URL."),
	@Property(name = PoolingJDBCDataSource.CONF_MAX_CONNECTIONS, type = Property.Type.INT, defaultValue = "20", description = "The maximum number of open connections."),
	@Property(name = PoolingJDBCDataSource.CONF_MAX_IDLE_CONNECTIONS, type = Property.Type.INT, defaultValue = "5", description = "The maximum number of unused connections kept open."),
	@Property(name = PoolingJDBCDataSource.CONF_IDLE_TIMEOUT, type = Property.Type.LONG, defaultValue = "300000", description = "The time in milliseconds after which an unused connection is closed; -1 keeps it."),
	@Property(name = PoolingJDBCDataSource.CONF_CHECK_OUT_TIMEOUT, type = Property.Type.LONG, defaultValue = "60000", description = "The time in milliseconds to wait for a connection when all are in use."),
})
public class PoolingJDBCDataSource extends AbstractJDBCDataSource {

	// These keys are used both by the configuration description above and by the lookups in the
	// constructor, so renaming one changes both.
	public static final String CONF_URL = "ConnectionURL";
	public static final String CONF_DRIVER = "DriverClass";
	public static final String CONF_USER = "User";
	public static final String CONF_PASSWORD = "Password";
	public static final String CONF_DB_ACCESS_PROVIDER = "DBAccessProvider";
	public static final String CONF_MAX_CONNECTIONS = "MaxConnections";
	public static final String CONF_MAX_IDLE_CONNECTIONS = "MaxIdleConnections";
	public static final String CONF_IDLE_TIMEOUT = "IdleTimeout";
	public static final String CONF_CHECK_OUT_TIMEOUT = "CheckOutTimeout";

	/** The JDBC URL. */
	protected final String url;

	/** The class of the JDBC driver, may be <code>null</code>. */
	protected final String driverClass;

	/** The user, may be <code>null</code>. */
	protected final String user;

	/** The password, may be <code>null</code>. */
	protected final String password;

	/** The configured class of the access provider, may be <code>null</code>. */
	protected final String dbAccessProviderClass;

	/** The configuration of the pool. */
	protected final PoolConfiguration poolConfiguration;

	/** The time in milliseconds to wait for a connection. */
	protected final long checkOutTimeout;

	/** The pool of the connections; it hands out wrappers giving the connection back on close. */
	protected ObjectPool<Connection, SQLException> pool;

	/**
	 * @param configuration
	 *            The configuration.
	 * @param registry
	 *            The registry.
	 * @throws ConfigurationException
	 *             If the JDBC URL is missing.
	 */
	public PoolingJDBCDataSource(Configuration configuration, Registry registry) throws ConfigurationException {
		super(configuration, registry);

		this.url = configuration.getString(CONF_URL);
		// The URL is the only required setting; driver, user, password and provider class stay
		// null when absent.
		if (!StringTools.hasValue(this.url)) {
			throw new ConfigurationException("The JDBC URL of the pooling JDBC data source is missing.");
		}
		this.driverClass = configuration.getString(CONF_DRIVER);
		this.user = configuration.getString(CONF_USER);
		this.password = configuration.getString(CONF_PASSWORD);
		this.dbAccessProviderClass = configuration.getString(CONF_DB_ACCESS_PROVIDER);

		this.poolConfiguration = new PoolConfiguration();
		int maxConnections = configuration.getInt(CONF_MAX_CONNECTIONS);
		this.poolConfiguration.setMaxObjectCount(maxConnections);
		// Idle connections are capped by the total, e.g. MaxConnections 3 with MaxIdleConnections
		// 5 keeps at most 3 idle.
		this.poolConfiguration.setMaxAvailableObjectCount(Math.min(maxConnections, configuration.getInt(CONF_MAX_IDLE_CONNECTIONS)));
		this.poolConfiguration.setAvailableObjectExpirationPeriod(configuration.getLong(CONF_IDLE_TIMEOUT));
		// Validation at check-out is switched on; ConnectionLifeCycle.isValid is the check this
		// data source supplies.
		this.poolConfiguration.setValidateOnCheckOut(true);
		this.checkOutTimeout = configuration.getLong(CONF_CHECK_OUT_TIMEOUT);
	}

	@Override
	public void init(URI[] localExportedUris, URI[] globalExportedUris) throws AbortServiceException {
		super.init(localExportedUris, globalExportedUris);

		// Loading the class runs the driver's static initialiser, which is how older drivers
		// register with DriverManager; without a configured class the driver must register itself.
		if (StringTools.hasValue(this.driverClass)) {
			try {
				Class.forName(this.driverClass);
			} catch (ClassNotFoundException ex) {
				String msg = "The JDBC driver '%s' cannot be loaded.";
				throw new ConfigurationException(String.format(msg, this.driverClass), ex);
			}
		}

		// An explicitly configured provider wins over URL detection, and any failure to load it
		// aborts init.
		if (StringTools.hasValue(this.dbAccessProviderClass)) {
			try {
				this.dbAccessProvider = loadAccessProvider(this.dbAccessProviderClass);
			} catch (Exception ex) {
				String msg = "The configured DBAccessProvider implementation '%s' could not be loaded!";
				throw new ConfigurationException(String.format(msg, this.dbAccessProviderClass), ex);
			}
		} else {
			this.dbAccessProvider = findAccessProvider();
		}

		// The pool is built last because ConnectionLifeCycle.create calls
		// dbAccessProvider.adaptProperties, so the provider must already be set.
		this.pool = new GenericObjectPool<Connection, SQLException>(new ConnectionLifeCycle(), new ConnectionWrapperLifeCycle(),
				this.poolConfiguration, this.logger);
	}

	/**
	 * Finds the provider serving the JDBC URL among the providers of the known databases.
	 * 
	 * @return The provider.
	 * @throws AbortServiceException
	 *             If no provider serves the URL.
	 */
	protected DBAccessProvider findAccessProvider() throws AbortServiceException {
		// jdbc:<sub protocol>:<sub name>
		String[] parts = this.url.split(":", 3);
		if (parts.length < 3 || !"jdbc".equalsIgnoreCase(parts[0])) {
			throw new ConfigurationException(String.format("'%s' is no JDBC URL.", this.url));
		}
		// Azure uses the URLs of SQL Server, so it is asked last
		List<DatabaseName> dbNames = new ArrayList<>(Arrays.asList(DatabaseName.values()));
		dbNames.remove(DatabaseName.AZURE);
		// Removing and re-adding keeps the enum order of the other names and puts AZURE once, at
		// the end.
		dbNames.add(DatabaseName.AZURE);
		for (DatabaseName dbName : dbNames) {
			// Databases without a provider class cannot be matched and are skipped.
			if (dbName.getProviderClass() == null) {
				continue;
			}
			try {
				// The first provider that accepts the sub-protocol and sub-name wins. A provider
				// that fails to load, including with a LinkageError such as a missing driver
				// class, is logged at FINE and the search goes on.
				DBAccessProvider provider = loadAccessProvider(dbName.getProviderClass());
				if (provider.isSupportedConnectionURL(parts[1], parts[2])) {
					return provider;
				}
			} catch (Exception | LinkageError ex) {
				String msg = "The DBAccessProvider '%s' cannot be loaded. Skipping it.";
				this.logger.log(Level.FINE, String.format(msg, dbName.getProviderClass()), ex);
			}
		}
		String msg = "Could not find an appropriate DBAccessProvider for the JDBC URL '%s'.";
		// Only reached when no candidate accepted the URL.
		throw new AbortServiceException(String.format(msg, this.url));
	}

	@Override
	public void shutdown(boolean emergency) {
		super.shutdown(emergency);

		// One connection is borrowed so that the provider can terminate the database. A failure is
		// only logged as a warning, so the pool below is still shut down.
		ExtendedConnection con = null;
		try {
			con = this.getConnection(false);
			this.dbAccessProvider.terminate(con);
			con = JDBCTools.close(con);
		} catch (SQLException | RuntimeException ex) {
			String msg = "No connection could be established to '%s' for shutting down.";
			this.logger.log(Level.WARNING, String.format(msg, this.url), ex);
		} finally {
			// This covers the case where terminate threw before the connection was closed above.
			JDBCTools.closeQuietly(con);
		}

		// An emergency shutdown forces the pool down; otherwise the pool is shut down normally.
		if (emergency) {
			this.pool.forceShutdown();
		} else {
			this.pool.shutdown();
		}
	}

	@Override
	protected String getConnectionExceptionMessage() {
		return String.format("No connection could be established to the database: %s", this.url);
	}

	@Override
	protected ExtendedConnection getConfiguredConnection(Boolean readOnly, Integer isolation) throws SQLException {
		// This guards against use before init() has set both fields.
		if (this.pool == null || this.dbAccessProvider == null) {
			throw new IllegalStateException("The data source has not been initialised.");
		}

		Connection con;
		try {
			con = this.pool.checkOutInterruptibly(this.checkOutTimeout);
		} catch (InterruptedException ex) {
			// The interrupt flag is restored so that callers up the stack still see the
			// interruption.
			Thread.currentThread().interrupt();
			throw new SQLException("Interrupted while waiting for a connection.", ex);
		}
		// A null result is treated as the timeout having passed with every connection in use.
		if (con == null) {
			String msg = "No connection to '%s' became available within %,d ms.";
			throw new SQLException(String.format(msg, this.url, this.checkOutTimeout));
		}

		// The flag makes the finally block give the connection back to the pool if setting its
		// state or wrapping it fails.
		boolean successful = false;
		try {
			// read-only connections use auto commit, writable ones do not; null leaves the read-only
			// flag and turns auto commit off
			boolean autoCommit = false;
			// The auto-commit choice decides later cleanup: passivate rolls back only connections
			// without auto-commit.
			if (readOnly != null) {
				con.setReadOnly(readOnly);
				autoCommit = readOnly;
			}
			con.setAutoCommit(autoCommit);
			if (isolation != null) {
				con.setTransactionIsolation(isolation);
			}

			// The pooled proxy is wrapped, so closing the outer wrapper is expected to reach the
			// proxy's close and check the connection back in.
			ExtendedConnection eCon = new DefaultExtendedConnection(con, this.dbAccessProvider, this.maxStatementLength,
					this.maxParameterCount, this.maxInOperatorParameterCount, this.logger);
			eCon = new DefaultExtendedConnectionGuard(eCon, false, false, this.logger);
			successful = true;
			return eCon;
		} catch (SQLException ex) {
			// SQL errors are passed through JDBCTools.generalise before rethrowing, and the
			// finally block still returns the connection.
			throw JDBCTools.generalise(ex, this.logger);
		} finally {
			if (!successful) {
				JDBCTools.closeQuietly(con);
			}
		}
	}

	/**
	 * Opens, cleans and closes the pooled connections.
	 */
	protected class ConnectionLifeCycle implements ObjectLifeCycle<Connection, SQLException> {

		@Override
		public Connection create() throws SQLException {
			// User and password are set only when configured, and the provider may adapt the
			// properties before the driver sees them. The class reads the outer instance's fields,
			// so it depends on init having set dbAccessProvider.
			Properties props = new Properties();
			if (user != null) {
				props.setProperty("user", user);
			}
			if (password != null) {
				props.setProperty("password", password);
			}
			dbAccessProvider.adaptProperties(props);
			return DriverManager.getConnection(url, props);
		}

		@Override
		public void activate(Connection object) throws SQLException {
			// Warnings left by an earlier borrower are cleared before the next one gets the
			// connection.
			object.clearWarnings();
		}

		/**
		 * Rolls back what the user has not committed.
		 */
		@Override
		public void passivate(Connection object) throws SQLException {
			// JDBC rejects rollback in auto-commit mode, so only transactional connections are
			// rolled back.
			if (!object.getAutoCommit()) {
				object.rollback();
			}
			object.clearWarnings();
		}

		@Override
		public boolean isValid(Connection object) {
			try {
				// The closed check comes first; isValid waits up to 5 seconds, and any
				// SQLException counts as invalid.
				return !object.isClosed() && object.isValid(5);
			} catch (SQLException ex) {
				return false;
			}
		}

		@Override
		public void destroy(Connection object) throws SQLException {
			// This closes the physical connection, not a proxy.
			object.close();
		}

		@Override
		public long getLastActiveTime(Connection object) {
			// Raw connections report no activity time; the wrappers track their own through the
			// handler.
			return -1;
		}
	}

	/**
	 * Hands out proxies of the pooled connections whose <code>close()</code> gives the connection
	 * back to the pool; a proxy cannot be used after that.
	 */
	protected static class ConnectionWrapperLifeCycle implements ObjectWrapperLifeCycle<Connection, SQLException> {

		@Override
		public Connection wrap(ObjectPool<Connection, SQLException> pool, Connection object) {
			// The proxy implements only Connection, and its handler keeps the pool and the
			// physical connection.
			return (Connection) Proxy.newProxyInstance(PoolingJDBCDataSource.class.getClassLoader(),
					new Class<?>[] { Connection.class }, new PooledConnectionHandler(pool, object));
		}

		@Override
		public Connection unwrap(Connection wrapper) {
			return handler(wrapper).connection;
		}

		@Override
		public void invalidate(Connection wrapper) {
			// Marking the handler closed makes every later call on this proxy throw, and makes
			// close() no longer check in.
			handler(wrapper).closed = true;
		}

		@Override
		public boolean isWrapper(Connection object) {
			// Any other Connection, including proxies with a different handler, is not a wrapper
			// here.
			return Proxy.isProxyClass(object.getClass()) && Proxy.getInvocationHandler(object) instanceof PooledConnectionHandler;
		}

		@Override
		public long getLastActiveTime(Connection wrapper) {
			return handler(wrapper).lastActive;
		}

		/**
		 * Proxy.getInvocationHandler throws IllegalArgumentException for a non-proxy, so callers
		 * must pass a wrapper.
		 */
		private static PooledConnectionHandler handler(Connection wrapper) {
			return (PooledConnectionHandler) Proxy.getInvocationHandler(wrapper);
		}
	}

	/**
	 * The handler of a pooled connection proxy.
	 */
	protected static class PooledConnectionHandler implements InvocationHandler {

		/** The pool. */
		private final ObjectPool<Connection, SQLException> pool;

		/** The pooled connection. */
		private final Connection connection;

		/** Whether the proxy has been closed (given back). */
		private volatile boolean closed;

		/** The time of the last call. */
		private volatile long lastActive;

		PooledConnectionHandler(ObjectPool<Connection, SQLException> pool, Connection connection) {
			this.pool = pool;
			this.connection = connection;
			// A new proxy counts as active from creation, even before any call.
			this.lastActive = System.currentTimeMillis();
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			String name = method.getName();
			// close() does not set the flag itself; a repeated close is ignored only after
			// invalidate has set it.
			if ("close".equals(name) && method.getParameterCount() == 0) {
				if (!this.closed) {
					this.pool.checkIn((Connection) proxy);
				}
				return null;
			}
			if ("isClosed".equals(name) && method.getParameterCount() == 0) {
				// The proxy reports closed once given back, or when the physical connection has
				// closed.
				return this.closed || this.connection.isClosed();
			}
			if ("equals".equals(name) && method.getParameterCount() == 1) {
				// Identity equality is kept consistent with identityHashCode below, so two proxies
				// over the same connection are never equal.
				return proxy == args[0];
			}
			if ("hashCode".equals(name) && method.getParameterCount() == 0) {
				return System.identityHashCode(proxy);
			}
			// toString works even after close, since it comes before the closed check.
			if ("toString".equals(name) && method.getParameterCount() == 0) {
				return "Pooled " + this.connection;
			}
			// Every other method fails once the proxy has been given back.
			if (this.closed) {
				throw new SQLException("The connection has been closed.");
			}
			// The time is updated before delegating, so it also counts calls that fail.
			this.lastActive = System.currentTimeMillis();
			try {
				return method.invoke(this.connection, args);
			} catch (InvocationTargetException ex) {
				// Reflection wraps the target's exception, so it is unwrapped for callers to see
				// the original SQLException.
				throw ex.getCause();
			}
		}
	}
}
