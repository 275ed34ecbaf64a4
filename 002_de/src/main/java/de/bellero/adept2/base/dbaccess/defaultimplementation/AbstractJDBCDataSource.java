/*
 * Supplies the shared base for JDBC data sources. It reads advisory statement limits and the
 * meta-update switch from configuration, runs versioned schema updates in start, and expires
 * remote iterators on a background scheduler. Subclasses open the actual connections in
 * getConfiguredConnection and assign dbAccessProvider, and every getConnection variant funnels
 * into that one method. Call order matters: init creates the dropper executor that
 * registerRemoteIterator and shutdown rely on, and start needs dbAccessProvider already set,
 * because the version 4 to 5 update reads it. On shutdown, pending iterator drops run at once
 * instead of waiting for their timers.
 */
package de.bellero.adept2.base.dbaccess.defaultimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.dbaccess.DBAccessProvider;
import de.bellero.adept2.base.dbaccess.DatabaseName;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.base.dbaccess.providers.SQLServerAccessProvider;
import de.bellero.adept2.base.dbaccess.updatemanager.DbUpdateManager;
import de.bellero.adept2.base.dbaccess.updatemanager.UpdateException;
import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.threading.Adept2ThreadFactory;
import de.bellero.adept2.util.threading.ExecutorTools;
import de.bellero.adept2.util.threading.LoggingScheduledThreadPoolExecutor;

import java.net.URI;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

@ConfigurationDescription(properties = {
	@Property(name = AbstractJDBCDataSource.CONF_MAX_STATEMENT_LENGTH, type = Property.Type.INT, defaultValue = "2000000", description = "The maximum length for SQL statements. This limit is not enforced, but should be respected when dynamically creating statements. This limit however should only be relevant for unusually long statements."),
	@Property(name = AbstractJDBCDataSource.CONF_MAX_PARAMETER_COUNT, type = Property.Type.INT, defaultValue = "2000", description = "The maximum number of parameters in prepared statements. This limit is not enforced, but should be respected when dynamically creating statements."),
	@Property(name = AbstractJDBCDataSource.CONF_MAX_IN_OPERATOR_PARAMETER_COUNT, type = Property.Type.INT, defaultValue = "1000", description = "The maximum number of parameters within the IN-operator. This limit is not enforced, but should be respected when dynamically creating statements."),
	@Property(name = AbstractJDBCDataSource.CONF_META_UPDATE_ALLOWED, type = Property.Type.BOOLEAN, defaultValue = "false", description = "Whether this data source is allowed to perform a meta data update, if appropriate. "
		+ "That is, this data source updates sequences, stored procedures and other metadata that is required for implementing the JDBCDataSource interface completely. "
		+ "Since this adds and changes existing data (sequences, stored procedures, ...) and also creates new tables, it can be disabled. This is especially useful for data sources "
		+ "accessing foreign databases, for instance databases providing events. These should not be changed, however, with the meta data updates missing, some functions of this data "
		+ "source may fail at runtime, for instance, sequences or meta data changes like changing primary keys. "),
	@Property(name = "LockTablePollTime", type = Property.Type.LONG, defaultValue = "" + AbstractJDBCDataSource.DEFAULT_LOCK_TABLE_POLL_TIME, description = "The time in milliseconds when to poll for a table lock. This is only relevant for DBMS which do not support locking a table with a timeout."),
	@Property(name = "MaxSequenceCount", type = Property.Type.LONG, defaultValue = "10000", description = "The amount of IDs (entries) in a sequence table before that table is cleared. A higher value causes less but longer clearing runs. This only applies to simulated sequences."),
}
)
public abstract class AbstractJDBCDataSource extends AbstractADEPT2Service  implements JDBCDataSource {
	
	protected final static String CONF_MAX_STATEMENT_LENGTH = "MaxStatementLength";
	
	public final static long DEFAULT_LOCK_TABLE_POLL_TIME = 250;
	
	// Read once in the constructor, like the two limits below, and handed to every connection
	// wrapper a subclass builds; the shown code passes them along without checking statements
	// against them.
	protected final int maxStatementLength;
	
	protected final static String CONF_MAX_PARAMETER_COUNT = "MaxParameterCount";
	
	protected final int maxParameterCount;
	
	protected final static String CONF_MAX_IN_OPERATOR_PARAMETER_COUNT = "MaxInOperatorParameterCount";
	
	protected final int maxInOperatorParameterCount;
	
	protected final static String CONF_META_UPDATE_ALLOWED = "MetaUpdateAllowed";
	
	// When false, start touches no schema at all: no SchemaVersions table and no updates, only the
	// parent start.
	protected final boolean metaUpdate;
	
	// Created in init and null before it, so registerRemoteIterator must not be called earlier;
	// its shutdown state is what makes pending drop tasks drop immediately in dropNow.
	protected LoggingScheduledThreadPoolExecutor dropper;
	
	// Assigned by subclasses (in init for the app-server variant); the 4 to 5 update casts it to
	// SQLServerAccessProvider on SQL Server and Azure, so it must be set before start.
	protected DBAccessProvider dbAccessProvider;
	
	protected AbstractJDBCDataSource(Configuration configuration, Registry registry) {
		// Delegates with empty arrays, meaning no startup or runtime service dependencies.
		this(configuration, registry, new String[0], new String[0]);
	}

	protected AbstractJDBCDataSource(Configuration configuration, Registry registry, String[] startupRequiredServices, String[] runtimeRequiredServices) {
		// Registers the service under the JDBCDataSource interface; the four values below stay
		// fixed for the lifetime of the instance.
		super(configuration, registry, startupRequiredServices, runtimeRequiredServices, JDBCDataSource.class);
		this.maxStatementLength = configuration.getInt(CONF_MAX_STATEMENT_LENGTH);
		this.maxParameterCount = configuration.getInt(CONF_MAX_PARAMETER_COUNT);
		this.maxInOperatorParameterCount = configuration.getInt(CONF_MAX_IN_OPERATOR_PARAMETER_COUNT);
		this.metaUpdate = configuration.getBoolean(CONF_META_UPDATE_ALLOWED);
	}

	@Override
	public void init(URI[] localExportedUris, URI[] globalExportedUris)	throws AbortServiceException {
		super.init(localExportedUris, globalExportedUris);
		
		Adept2ThreadFactory factory = new Adept2ThreadFactory("Remote iterator dropper", logger);
		// A pool of one thread runs all iterator drop tasks in sequence.
		this.dropper = ExecutorTools.createScheduledExecutor(1, factory, true);
	}
	
	@Override
	public void start() throws AbortServiceException {
		if (!this.metaUpdate) {
			super.start();
			return;
		}

		ExtendedConnection eCon = null;
		Statement stmt = null;
		
		try {
			// Writable connection, because table creation and the updates change the schema.
			eCon = this.getConnection(false);
			final DatabaseName dbName = eCon.getDatabaseName();

			if (!eCon.tableExists("SchemaVersions")) {
				// create the schema version table if it is missing
				
				stmt = eCon.createStatement();
				String sql = "CREATE TABLE SchemaVersions (serviceName %s NOT NULL, version %s NOT NULL, PRIMARY KEY (serviceName))";
				// Column types are resolved through the connection so the DDL fits the DBMS, e.g.
				// a VARCHAR of length 50 for serviceName and an INTEGER for version.
				sql = String.format(sql, eCon.getCorrespondingDBType(Types.VARCHAR, 50), eCon.getCorrespondingDBType(Types.INTEGER));
				stmt.executeUpdate(sql);
				// Closed right after use; the reference is replaced with close's result, which the
				// finally block later passes to closeQuietly.
				stmt = JDBCTools.close(stmt);
			}

			// Updates are keyed by this class; each step's target version is the next step's
			// source, forming the chain -1, 2, 4, 5.
			DbUpdateManager um = new DbUpdateManager(AbstractJDBCDataSource.class, this.logger);
			// The step from -1 to 2 performs no work.
			um.registerUpdate(new DbUpdateManager.Update(-1, 2) { // initial version

				@Override
				public void performUpdate(ExtendedConnection con) throws Exception {
					
				}
				
			});
			
			um.registerUpdate(new DbUpdateManager.Update(2, 4) { // JDBC data gateway locking requires read committed snapshot isolation to be on
				
				@Override
				public void performUpdate(ExtendedConnection con) throws Exception {
					// Only SQL Server is checked in this step; for any other product the method
					// returns without work.
					if(dbName.equals(DatabaseName.SQL_SERVER)) {
						// SQL Server does not allow ALTER DATABASE inside a user transaction, so
						// auto-commit is switched on and the caller's setting is restored in the
						// outer finally.
						boolean autoCommit = con.getAutoCommit();
						con.setAutoCommit(true);
						
						try {
							String msg1 = "";
							String msg2 = null;
							
							String sql = "SELECT is_read_committed_snapshot_on, user_access FROM sys.databases WHERE name=db_name()";
							Statement stmt = null;
							ResultSet rs = null;
							
							try {
								// msg2 is reassigned before each stage so that a SQLException logs
								// text describing the stage that failed; msg1 names the specific
								// ALTER statement that was running.
								msg2 = "The configured database user does not have sufficient rights to check for whether read committed snapshot isolation is on or off.\n"
									+ "Either grant the user the rights and restart the platform. Or enable read committed snapshot isolation manually and execute the statement:\n"
									+ "UPDATE SchemaVersions SET version = 4 WHERE serviceName = 'AbstractJDBCDataSource'";
							
								stmt = con.createStatement();
								rs = stmt.executeQuery(sql);
								msg2 = "Cannot check for whether the configured database has read committed snapshot isolation on or off.\n"
									+ "Please enable read committed snapshot isolation manually or make sure it is enabled. Afterwards execute the statement:\n"
									+ "UPDATE SchemaVersions SET version = 4 WHERE serviceName = 'AbstractJDBCDataSource'";
								
								// No row for the current database aborts with an UpdateException,
								// which bypasses the SQLException handler below.
								if (!rs.next()) {
									throw new UpdateException(msg2);
								} else if (rs.getByte(1) < 1) {
									boolean multiUser = rs.getByte(2) < 1; // in case of multi user mode enabling rcsi will fail, so set single user mode temporally
									
									// The result set is closed before the same statement object
									// runs the ALTER commands.
									rs = JDBCTools.close(rs);
									msg2 = "Cannot enable read committed snapshot isolation for configured database.\n"
										+ "Either grant the corresponding dabase user sufficient access rights and restart the platform. Or enable read committed snapshot isolation manually and execute the statement:\n"
										+ "UPDATE SchemaVersions SET version = 4 WHERE serviceName = 'AbstractJDBCDataSource'";
									
									if (multiUser) {
										// WITH ROLLBACK IMMEDIATE rolls back other sessions' open
										// transactions so the switch to single-user mode does not
										// wait for them.
										sql = "ALTER DATABASE \"%s\" SET SINGLE_USER WITH ROLLBACK IMMEDIATE";
										sql = String.format(sql, con.getCatalog());
										msg1 = "Setting single user mode failed.\n";
										stmt.executeUpdate(sql);
									}
									
									try {
										sql = "ALTER DATABASE \"%s\" SET READ_COMMITTED_SNAPSHOT ON";
										sql = String.format(sql, con.getCatalog());
										msg1 = "Enabling read committed snapshot isolation failed.\n";
										stmt.executeUpdate(sql);
										// Clearing msg2 after success means a failure while
										// restoring multi-user mode logs only msg1.
										msg2 = "";
									} finally {
										// Runs even when enabling snapshot isolation fails, so
										// single-user mode is reverted in either case.
										if (multiUser) {
											sql = "ALTER DATABASE \"%s\" SET MULTI_USER";
											sql = String.format(sql, con.getCatalog());
											msg1 = "Re-enabling multi-user failed. Please enable it manually and restart the platform.\n";
											stmt.executeUpdate(sql);
										}									
									}
								}
								
								rs = JDBCTools.close(rs);
								stmt = JDBCTools.close(stmt);
							} catch(SQLException sqle) {
								getLogger().log(Level.SEVERE, msg1 + msg2, sqle);
								throw JDBCTools.generalise(sqle, null); // let the caller handle this
							} finally {
								JDBCTools.closeQuietly(stmt, rs);
							}
						} finally {
							con.setAutoCommit(autoCommit);
						}
					}
				}
			});
				
			um.registerUpdate(new DbUpdateManager.Update(4, 5) {
				
				@Override
				public void performUpdate(ExtendedConnection con) throws Exception {
					// Uses the provider's database name rather than dbName from the start
					// connection, and covers Azure as well; for both products the provider must be
					// a SQLServerAccessProvider or the cast throws.
					if ( DatabaseName.SQL_SERVER == dbAccessProvider.getDatabaseName() || DatabaseName.AZURE == dbAccessProvider.getDatabaseName()) {
						((SQLServerAccessProvider) dbAccessProvider).upgradeTo5(con);
					}
				}
			});
			
			// update (if necessary)
			um.performUpdates(eCon);
			
			eCon = JDBCTools.close(eCon);
		} catch (SQLException sqle) {
			// Any connection or update SQL error becomes an AbortServiceException with the
			// subclass's message, so the parent start is never reached.
			Throwable gen = JDBCTools.generalise(sqle, this.logger);
			String msg = this.getConnectionExceptionMessage();
			throw new AbortServiceException(msg, gen);
		} catch (UpdateException ue) {
			String msg = "Could not apply updates for AbstractJDBCDataSource.";
			throw new AbortServiceException(msg, ue);
		} finally {
			JDBCTools.closeQuietly(eCon, stmt);
		}
		
		// Reached only after all updates succeeded or meta updates are disabled.
		super.start();
	}
	
	protected DBAccessProvider loadAccessProvider(String accessProviderClass) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		// Instantiated reflectively through the no-argument constructor, then initialised with
		// this service's configuration.
		DBAccessProvider ret = (DBAccessProvider) Class.forName(accessProviderClass).newInstance();
		
		String appName = null;
		// Without a registry the provider gets a null application name; otherwise a fixed prefix
		// followed by the registry's instance name.
		if (this.registry != null) {
			appName = "BelleRo:" + this.registry.getInstanceName();
		}
		
		ret.init(this.configuration, appName);
		return ret;
	}
	
	// Subclasses open and prepare a connection here; a null readOnly or isolation means that
	// setting is not explicitly chosen by the caller.
	protected abstract ExtendedConnection getConfiguredConnection(Boolean readOnly, Integer isolation) throws SQLException;
	
	@Override
	public ExtendedConnection getConnection(boolean readOnly) throws SQLException {
		// Null isolation leaves the connection's level unchanged.
		return getConfiguredConnection(readOnly, null);
	}

	@Override
	public ExtendedConnection getConnection(boolean readOnly, int isolation) throws SQLException {
		return getConfiguredConnection(readOnly, isolation);
	}

	@Override
	public ExtendedConnection getIteratorConnection() throws SQLException {
		// Iterator connections are read-only with read-committed isolation.
		return getConfiguredConnection(Boolean.TRUE, Connection.TRANSACTION_READ_COMMITTED);
	}
	
	@Override
	public void registerRemoteIterator(final RemoteIterator<?> iterator, long aliveTime) {
		
		// Each drop task rechecks the iterator when it fires. Example: registered with aliveTime
		// 1000, if the iterator reports 300 ms left then, the task reschedules itself 300 ms
		// later; at 0 or below it drops the iterator.
		Runnable drop = new Runnable() {

			@Override
			public void run() {
				try {
					long remAliveTime = iterator.getRemainingAliveTime();
					
					// Once the dropper is shut down, a task with time left skips rescheduling and
					// falls through to the drop; dropNow relies on this.
					if (remAliveTime > 0 && !dropper.isShutdown()) { // still alive, check again later
						dropper.schedule(this, remAliveTime, TimeUnit.MILLISECONDS, true, false);
					} else if(remAliveTime > Long.MIN_VALUE) {
						
						// Reached for remaining times of zero or less and for live iterators after
						// shutdown; exactly Long.MIN_VALUE matches neither branch, so nothing
						// happens.
						iterator.drop();
					}
				} catch (DataSourceException dse) {
					// A failed drop is only logged as a warning and never retried.
					String msg = "A data source exception occured while dropping a remote iterator. Ignoring it. Dropping failed.";
					logger.log(Level.WARNING, msg, dse);
				}
			}
		};
		
		// The first check happens aliveTime milliseconds after registration.
		this.dropper.schedule(drop, aliveTime, TimeUnit.MILLISECONDS, true, false);
	}
	
	@Override
	public void shutdown(boolean emergency) {
		// The parent shuts down first, then pending drops run and the dropper thread is awaited.
		super.shutdown(emergency);
		dropNow();
		ExecutorTools.awaitTermination(this.dropper);
	}
	
	private void dropNow() {
		if (this.dropper != null) {
			// shutdownNow returns queued tasks without running them; running each here drops its
			// iterator at once because the executor now reports itself shut down.
			List<Runnable> dropIterators = this.dropper.shutdownNow();
			
			for (Runnable drop : dropIterators) {
				try {
					drop.run();
				} catch (RuntimeException re) {
					// A runtime exception from one task is logged at INFO so the remaining
					// iterators are still dropped.
					String msg = "A runtime exception occured while shutting down the executor service dropping active iterators. Ignoring it.";
					this.logger.log(Level.INFO, msg, re);
				}
			}
		}
	}

	// Supplies the message used when start fails with a SQLException.
	protected abstract String getConnectionExceptionMessage();
}
