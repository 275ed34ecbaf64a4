/*
 * Supplies JDBC connections from a container-managed DataSource, either injected through
 * configuration or looked up by JNDI name in init. In init it also chooses the database access
 * provider: a configured class takes precedence, otherwise the product is detected from a test
 * connection and its provider class is loaded. getConfiguredConnection then applies read-only,
 * auto-commit and isolation settings to each connection and wraps it with the provider and the
 * statement limits. On shutdown the provider gets a final connection to terminate, and the nested
 * validator rejects configurations that offer neither a name nor a DataSource.
 */
package de.bellero.adept2.base.dbaccess.defaultimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.dbaccess.DatabaseName;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.base.dbaccess.wrapper.simple.DefaultExtendedConnection;
import de.bellero.adept2.base.dbaccess.wrapper.simple.DefaultExtendedConnectionGuard;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.util.StringTools;

import java.net.URI;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.logging.Level;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.configuration2.Configuration;

@ConfigurationDescription(properties = {
	@Property(name = AppServerJDBCDataSource.CONF_DATASOURCE, defaultNull = true, description = "The injected data source (instead of a JNDI look-up). If an object of type DataSource is provided, this will be preferred to the configured JNDI name."),
	@Property(name = AppServerJDBCDataSource.CONF_DATASOURCE_NAME, defaultNull = true, description = "The logical name of a data source for JNDI look-up. This only applies if no valid DataSource has been injected into the configuration."),
	@Property(name = AppServerJDBCDataSource.CONF_DB_ACCESS_PROVIDER, defaultNull = true, description = "The explicitly configured DB access provider class. If present, this will be used instead of an automatically detected one based on the datasource name."),
}, validator = AppServerJDBCDataSource.ConfigurationValidator.class)
public class AppServerJDBCDataSource extends AbstractJDBCDataSource {

	public final static String CONF_DATASOURCE_NAME = "DataSourceName";
	// JNDI name; used for the lookup only when no DataSource was injected, and in the connection
	// error message.
	private final String dataSourceName;

	public final static String CONF_DATASOURCE = "DataSource";
	// Not final because init replaces a null injected value with the JNDI result.
	private DataSource dataSource;
	
	public final static String CONF_DB_ACCESS_PROVIDER = "DBAccessProvider";
	// Set only when the product is auto-detected; stays null when a provider class is configured.
	private DatabaseName dbName;
	protected final String dbAccessProviderClass;

	public AppServerJDBCDataSource(Configuration configuration,	Registry registry) {
		super(configuration, registry);

		// Read as a raw property, since this value is an object rather than a string.
		this.dataSource = (DataSource) configuration.getProperty(CONF_DATASOURCE);
		this.dataSourceName = configuration.getString(CONF_DATASOURCE_NAME);
		this.dbAccessProviderClass = configuration.getString(CONF_DB_ACCESS_PROVIDER);
	}

	@Override
	public void init(URI[] localExportedUris, URI[] globalExportedUris) throws AbortServiceException {
		super.init(localExportedUris, globalExportedUris);

		// search for data source
		if (null == this.dataSource) {
			// Lookup runs through a default InitialContext.
			try {
				Context ctx = new InitialContext();
				Object object = ctx.lookup(this.dataSourceName);
				// A null lookup result also fails this check; the message then reports the class
				// as null.
				if (!(object instanceof DataSource)) {
					String msg = "The object referenced by the logical name '%s' is no javax.sql.DataSource: %s";
					msg = String.format(msg, this.dataSourceName, (object == null) ? null : object.getClass().getName());
					throw new ConfigurationException(msg);
				} else {
					this.dataSource = (DataSource) object;
				}
			} catch (NamingException ex) {
				String msg = "Failed to retrieve the DataSource by its logical JNDI name '%s'.";
				msg = String.format(msg, this.dataSourceName);
				throw new ConfigurationException(msg, ex);
			}
		}

		// search for corresponding access provider
		if (StringTools.hasValue(this.dbAccessProviderClass)) {// ==configured
			try {
				// Any loading error is reported as a ConfigurationException naming the class.
				this.dbAccessProvider = loadAccessProvider(this.dbAccessProviderClass);
			} catch (Exception ex) {
				String msg = "The configured DBAccessProvider implementation '%s' could not be loaded!";
				msg = String.format(msg, this.dbAccessProviderClass);
				throw new ConfigurationException(msg, ex);
			}
			
		} else {
			String productName = null;
			// try-with-resources closes the detection connection; productName is read first so
			// later failures can still name the product, but it stays null if opening the
			// connection fails.
			try (Connection con = this.dataSource.getConnection()){
				productName = con.getMetaData().getDatabaseProductName();

				this.dbName = DatabaseName.getDatabaseName(con);
				// An unrecognised product yields a null dbName, leaving no provider and triggering
				// the abort below.
				if (null != this.dbName) {
					this.dbAccessProvider = loadAccessProvider(this.dbName.getProviderClass());
				}
			} catch (Exception ex) {
				// Failed to detect the product nor to load a JDBC provider -> shut down
				String msg = "Failed to detect or load an appropriate DBAccessProvider (product name: %s).";
				msg = String.format(msg, productName);
				
				SQLException sqlEx = new SQLException(msg);
				sqlEx.initCause(ex);
				throw new AbortServiceException(sqlEx);
			}
			
			// if the provider is not present, shut down
			if (this.dbAccessProvider == null) {
				String msg = "Could not find an appropriate DBAccessProvider (product name: %s).";
				msg = String.format(msg, productName);
				throw new AbortServiceException(msg);
			}
		}
	}

	@Override
	public void shutdown(boolean emergency) {
		// The parent shutdown, which drops pending iterators, runs before the provider is
		// terminated.
		super.shutdown(emergency);

		ExtendedConnection con = null;
		try {
			con = this.getConnection(false);
			// terminate receives a fresh writable connection; a failure is only logged as a
			// warning, so shutdown still completes.
			this.dbAccessProvider.terminate(con);
			con = JDBCTools.close(con);
		} catch (SQLException ex) {
			String msg = "No connection could be established to data source '%s' via access provider '%s' for shutting down.";
			// With a configured provider dbName is null, so the message names the configured class
			// instead.
			msg = String.format(msg, this.dbName, (this.dbName == null) ? this.dbAccessProviderClass : this.dbName.getProviderClass());
			this.logger.log(Level.WARNING, msg, ex);
		} finally {
			JDBCTools.closeQuietly(con);
		}
	}

	@Override
	protected String getConnectionExceptionMessage() {
		String msg = "No connection could be established to the data source: %s";
		return String.format(msg, this.dataSourceName);
	}

	@Override
	protected ExtendedConnection getConfiguredConnection(Boolean readOnly, Integer isolation) throws SQLException {
		// Both guards fail when init has not completed.
		if (this.dataSource == null) {
			throw new IllegalStateException("No data source set.");
		}
		if (this.dbAccessProvider == null) {
			throw new IllegalStateException("No appropriate access provider found for data source.");
		}
		
		boolean successful = false;
		Connection con = null;
		try {
			con = this.dataSource.getConnection(); 

			// This throwable is never thrown; logged at FINER, it records where and when each
			// connection was checked out, which helps trace connections left open.
			Throwable dummy = new Throwable(String.format("stacktrace of where the connection was checked out (timestamp %s)",  new Timestamp(System.currentTimeMillis()).toString()));
			String logmsg = "Connection checked out.";
			logger.log(Level.FINER, logmsg, dummy);
			
			// Example: readOnly TRUE gives a read-only auto-commit connection, FALSE a writable
			// one with manual commit, and null leaves the read-only flag untouched but still
			// disables auto-commit.
			boolean autoCommit = false;
			if (readOnly != null) {
				con.setReadOnly(readOnly); // read-only connections use auto commit
				autoCommit = readOnly;
			}
			con.setAutoCommit(autoCommit);
			
			// Null isolation keeps the connection's current level.
			if (isolation != null) {
				con.setTransactionIsolation(isolation);
			}
			
			ExtendedConnection eCon = new DefaultExtendedConnection(con, this.dbAccessProvider,
					this.maxStatementLength, this.maxParameterCount, this.maxInOperatorParameterCount, this.logger);
			
			// The provider-aware wrapper is wrapped once more in a guard before it is returned.
			eCon = new DefaultExtendedConnectionGuard(eCon, false, false, logger);
			
			successful = true;
			return eCon;
		} catch (SQLException ex) {
			throw JDBCTools.generalise(ex, this.logger);
		} finally {
			// Any failure before the return, including a non-SQL exception from the wrappers,
			// closes the raw connection so it is not leaked.
			if (!successful) {
				JDBCTools.closeQuietly(con);
			}
		}
	}

	// Rejects configurations that give neither a usable JNDI name nor a DataSource.
	public static class ConfigurationValidator extends de.bellero.adept2.base.configuration.ConfigurationValidator {

		@Override
		protected void validate(Configuration conf) throws ConfigurationException {
			// either a JNDI name must be provided
			if (!StringTools.hasValue((String) conf.getProperty(CONF_DATASOURCE_NAME))) {
				// or the DataSource must be injected
				if (conf.getProperty(CONF_DATASOURCE) == null) {
					String msg = "The configuration of the app server JDBC data source has either to contain a JNDI name of the DataSource to use or it has to provide an instance of the DataSource directly.";
					throw new ConfigurationException(msg);
				}
			}

			// if the JNDI name is missing, then there must be an injected DS
			Object ds = conf.getProperty(CONF_DATASOURCE);
			// Also checks type: with no DataSourceName key at all, an injected object that is not
			// a DataSource is rejected. Example: no name key and a String under DataSource passes
			// the first check because the property is not null, but fails here.
			if (!conf.containsKey(CONF_DATASOURCE_NAME) && (null == ds || !(ds instanceof DataSource))) {
				String msg = "The configuration of the app server JDBC data source does not contain a JNDI name of the DataSource to use and no instance of a DataSource has been injected.";
				throw new ConfigurationException(msg);
			}
		}
	}
}
