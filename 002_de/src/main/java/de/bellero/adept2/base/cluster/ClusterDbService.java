package de.bellero.adept2.base.cluster;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.dbaccess.DatabaseName;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.base.dbaccess.SQLTools;
import de.bellero.adept2.base.dbaccess.updatemanager.DbUpdateManager;
import de.bellero.adept2.model.cluster.ClusterNodeInformation;
import de.bellero.adept2.model.cluster.Status;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.UriTools;
import de.bellero.adept2.util.types.Pair;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * This service comprises the database part of the cluster service. It keeps track of the nodes of a cluster in the
 * {@code CS_Nodes} table and determines which node is the server.
 * </p>
 * 
 * @deprecated Do not use anymore.
 */
@Deprecated
public class ClusterDbService {

	// TODO The class is not very nice; most likely it could be improved from a technical point of view.

	/** The default maximum time to wait for a lock on the table before throwing an exception. */
	protected static final long DEFAULT_LOCK_TIMEOUT = 60 * 1000;

	/** The number of lock timeouts without own update after which the server is considered doubtful. */
	public static final long DEFAULT_NODE_ABSENCE = 3;

	/**
	 * The duration to wait until the node checks the status of the cluster again once the node has signalled it is
	 * starting.
	 */
	protected static final long DEFAULT_SERVER_WAIT_TIME = 5 * 1000;

	/** The maximum number of wait periods that the node will wait for the table to change. */
	private static final int MAX_SERVER_WAIT_RETRIES = 10;

	/** The logger. */
	protected final Logger logger;

	/** The source for obtaining connections to the database. */
	protected final JDBCDataSource dataSource;

	/** The cluster name to use. */
	protected final String clusterName;

	/** The identifier of this node within the cluster. */
	protected final String nodeName;

	/** The address of this node. */
	protected final String nodeAddress;

	/** The number of milliseconds to wait for table lock requests before submitting a {@link TimeoutException}. */
	protected final long lockTimeout;

	/**
	 * <p>
	 * Creates a new instance.
	 * </p>
	 * 
	 * @param dataSource The data source from which to retrieve connections to the database.
	 * @param clusterName The name to use for the cluster this node should belong to.
	 * @param nodeName The name of this node within the cluster.
	 * @throws AbortServiceException In case the service should be aborted.
	 */
	public ClusterDbService( JDBCDataSource dataSource, String clusterName, String nodeName ) throws AbortServiceException {

		this( dataSource, clusterName, nodeName, null, null );
	}

	/**
	 * <p>
	 * Creates a new instance.
	 * </p>
	 * 
	 * @param dataSource The data source from which to retrieve connections to the database.
	 * @param clusterName The name to use for the cluster this node should belong to.
	 * @param nodeName The name of this node within the cluster.
	 * @param foreignClustersLastUpdateSeconds The number of seconds to allow non-updated {@code CS_Nodes} entries to
	 *            exist other than this cluster, in order for this call to clean up the database.
	 * @param foreignClusters The names of those clusters (other than {@code clusterName}) for which possibly existing
	 *            nodes may be removed from the {@code CS_Nodes} table, if their last update is as nmed by the key and
	 *            is not current (more oder less). May be {@code null} or empty.
	 * @throws AbortServiceException In case the service should be aborted.
	 */
	public ClusterDbService( JDBCDataSource dataSource, String clusterName, String nodeName,
			Long foreignClustersLastUpdateSeconds, Collection<String> foreignClusters ) throws AbortServiceException {

		this( dataSource, clusterName, nodeName, foreignClusters, foreignClustersLastUpdateSeconds, DEFAULT_LOCK_TIMEOUT );
	}

	/**
	 * <p>
	 * Creates a new instance.
	 * </p>
	 * 
	 * @param dataSource The data source from which to retrieve connections to the database.
	 * @param clusterName The name to use for the cluster this node should belong to.
	 * @param nodeName The name of this node within the cluster.
	 * @param foreignClusters The names of those clusters (other than {@code clusterName}) for which possibly existing
	 *            nodes may be removed from the {@code CS_Nodes} table, if their last update is as nmed by the key and
	 *            is not current (more oder less). May be {@code null} or empty.
	 * @param foreignClustersLastUpdateSeconds The number of seconds to allow non-updated {@code CS_Nodes} entries to
	 *            exist other than this cluster, in order for this call to clean up the database.
	 * @param lockTimeout The number of milliseconds to wait for locks on the table until this is regarded and timeout.
	 * @throws AbortServiceException In case the service should be aborted.
	 */
	public ClusterDbService( JDBCDataSource dataSource, String clusterName, String nodeName,
			Collection<String> foreignClusters, Long foreignClustersLastUpdateSeconds, long lockTimeout )
			throws AbortServiceException {

		ArgChecks.notNull( dataSource, "dataSource" );
		ArgChecks.notEmpty( clusterName, "clusterName" );
		ArgChecks.notEmpty( nodeName, "nodeName" );

		this.logger = LoggerTools.getLogger( this );

		this.dataSource = dataSource;
		this.clusterName = clusterName;
		this.nodeName = nodeName;

		try {
			nodeAddress = InetAddress.getLocalHost().toString();
		} catch ( UnknownHostException uhe ) {

			String msg = "Could not retrieve the host name of node. This is required for identifying it. Aborting.";
			throw new AbortServiceException( msg, uhe );
		}

		this.lockTimeout = lockTimeout;

		ExtendedConnection con = null;
		try {

			// A connection that is not in auto-commit mode is needed; schema updates and cleanup
			// run in it before it is closed.
			con = dataSource.getConnection( false );

			DatabaseName db = con.getDatabaseName();
			// These database systems are refused outright, before any table is created, since they
			// cannot be used for clustering.
			if ( DatabaseName.DERBY == db || DatabaseName.HSQL == db || DatabaseName.H2 == db ) {
				// These database systems cannot be used for clustering.
				String msg = "%s is not supported for the ClusterService.";
				throw new AbortServiceException( String.format( msg, db ) );
			}

			initDb( con, foreignClusters, foreignClustersLastUpdateSeconds, logger );

			con = JDBCTools.close( con );

		} catch ( SQLException sqle ) {

			String msg = "Could not retrieve (writable) JDBC connection for initialising the cluster service database. " +
					"Aborting.";
			throw new AbortServiceException( msg, sqle );

		} finally {
			JDBCTools.closeQuietly( con );
		}
	}

	/**
	 * <p>
	 * Ensures that the database used by the cluster service is available and up to date.
	 * </p>
	 * 
	 * @param con The database connection to use.
	 * @param foreignClusters The names of those clusters (other than {@code clusterName}) for which possibly existing
	 *            nodes may be removed from the {@code CS_Nodes} table, if their last update is as nmed by the key and
	 *            is not current (more oder less). May be {@code null} or empty.
	 * @param foreignClustersLastUpdateSeconds The number of seconds to allow non-updated {@code CS_Nodes} entries to
	 *            exist other than this cluster, in order for this call to clean up the database.
	 * @param logger The logger to use.
	 * @throws AbortServiceException In case the cluster service should be aborted.
	 */
	private static synchronized void initDb(
			ExtendedConnection con, Collection<String> foreignClusters, Long foreignClustersLastUpdateSeconds,
			Logger logger ) throws AbortServiceException {

		try {

			DbUpdateManager um = new DbUpdateManager( ClusterDbService.class, logger );

			// Setup of migration methods based on old versions.

			// Database version 1 -> 4
			um.registerUpdate( new DbUpdateManager.Update( 1, 4 ) {

				@Override
				public void performUpdate( ExtendedConnection con ) throws SQLException, Exception {
					// DO NOTHING
				}
			} );

			// Database version 4 -> 5
			// Changing CS_Nodes.LastOwnUpdate, CS_Nodes.LastForeignUpdate and CS_Nodes.RunningSince to the
			// corresponding timestamp type, only if it uses SQL Server
			um.registerUpdate( new DbUpdateManager.Update( 4, 5 ) {

				@Override
				public void performUpdate( ExtendedConnection eCon ) throws SQLException {

					if ( DatabaseName.SQL_SERVER == eCon.getDatabaseName() ) {
						String table = "CS_Nodes";
						String[] cols = { "LastOwnUpdate", "LastForeignUpdate", "RunningSince" };
						String type = eCon.getCorrespondingDBType( Types.TIMESTAMP );
						for ( String col : cols ) {
							eCon.updateColumnType( table, col, type );
						}
					}
				}
			} );

			// Update methods used to construct the database (DB versions).

			// If this is the clean install, then do the set up.
			if ( !con.tableExists( "CS_Nodes" ) ) {

				// On a fresh install the create script jumps straight to the newest version, so
				// the migrations registered above are never replayed. The floor of 1 guards
				// against an update manager with no registered updates.
				int latestVersion = Math.max( um.getLatestVersion(), 1 );

				um.registerUpdate( new DbUpdateManager.Update( -1, latestVersion ) {

					@Override
					public void performUpdate( ExtendedConnection eCon ) throws SQLException, IOException {

						getLogger().warning( "Creating and initialising database structure for ClusterService." );
						SQLTools.runSQLScript( eCon,
								ClusterDbService.class.getResourceAsStream( "sqlscripts/cs-create.sql" ) );
					}

				} );

			} else {

				// An existing table without a recorded version is taken to be at version 4; from
				// there only the 4 -> 5 step applies.
				um.registerUpdate( new DbUpdateManager.Update( -1, 4 ) {

					@Override
					public void performUpdate( ExtendedConnection eCon ) throws SQLException {
						// DO NOTHING
					}
				} );
			}

			um.performUpdates( con );

		} catch ( Exception ex ) {
			String msg = "An error occured while trying to verify/create the database structure.";
			throw new AbortServiceException( msg, ex );
		}

		// Remove all nodes that have not been updated for two days.
		String sql = SqlStatements.removeAllOlderThan( con, 172800L, foreignClusters,
				foreignClustersLastUpdateSeconds );
		Statement stmt = null;
		try {

			stmt = con.createStatement();
			stmt.execute( sql );
			stmt = JDBCTools.close( stmt );

		} catch ( SQLException sqle ) {
			// A failed cleanup only leaves stale rows behind; it is logged and startup continues.
			if ( logger.isLoggable( Level.INFO ) ) {
				String msg =
						"Cleanup of old nodes without update for 2 days ('%s') failed. The database may contain old entries.";
				msg = String.format( msg, sql );
				logger.log( Level.INFO, msg, sqle );
			}

		} finally {
			JDBCTools.closeQuietly( stmt );
		}
	}

	/**
	 * Getter.
	 * 
	 * @return The address of this node.
	 */
	public String getNodeAddress() {
		return nodeAddress;
	}

	/**
	 * Getter.
	 * 
	 * @return The number of milliseconds to wait for table lock requests before submitting a {@link TimeoutException}.
	 */
	public long getLockTimeout() {
		return lockTimeout;
	}

	/**
	 * <p>
	 * Informs the cluster that this client has just started.
	 * </p>
	 * 
	 * @return What the node will become. {@code true} means server. {@code false} means client.
	 * @throws TimeoutException In case locking the table is not possible within the given timeframe.
	 * @throws SQLException Any case something went wrong with the database.
	 * @throws AbortServiceException In case this node cannot start for some reason (within the cluster)
	 */
	public boolean startingNode() throws TimeoutException, SQLException, AbortServiceException {

		boolean ret = false;
		ExtendedConnection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		if ( logger.isLoggable( Level.FINER ) ) {
			String msg = "Node '%s/%s' signalled its starting.";
			logger.finer( String.format( msg, clusterName, nodeName ) );
		}

		try {

			// The amount of milliseconds since the last update of this node itself.
			long sinceLastOwnUpdate = Long.MAX_VALUE;

			con = dataSource.getConnection( false );
			con.lockTable( "CS_Nodes", lockTimeout );

			try {

				stmt = con.prepareStatement( "SELECT LastOwnUpdate, CURRENT_TIMESTAMP FROM CS_Nodes WHERE ClusterName = ? AND NodeName = ?" );
				stmt.setString( 1, clusterName );
				stmt.setString( 2, nodeName );
				rs = stmt.executeQuery();
				if ( rs.next() ) {
					// Read before this node's row is updated below, for the same reason: the age
					// of the previous update feeds the freshness test in newServerRequired.
					sinceLastOwnUpdate = rs.getTimestamp( 2 ).getTime() - rs.getTimestamp( 1 ).getTime();
				}
				rs = JDBCTools.close( rs );
				stmt = JDBCTools.close( stmt );

				stmt = con.prepareStatement( "SELECT NodeAddress, Status, LastOwnUpdate FROM CS_Nodes WHERE ClusterName = ? AND NodeName = ?" );
				stmt.setString( 1, clusterName );
				stmt.setString( 2, nodeName );
				rs = stmt.executeQuery();
				boolean nodeExists = rs.next();
				if ( nodeExists ) {
					Status oldStatus = Status.valueOf( rs.getInt( 2 ) );
					// An existing row is only taken over while it is in a starting or restarting
					// state; any other status means a live node with this name may exist, so
					// startup is refused instead of hijacking the row.
					if ( oldStatus != Status.STARTING_CLIENT
							&& oldStatus != Status.RESTARTING_CLIENT
							&& oldStatus != Status.RESTARTING_SERVER ) {

						String msg = "This cluster '%s' already has a node of name '%s'. This is in status %s.";
						msg = String.format( msg, clusterName, nodeName, oldStatus.name() );
						throw new AbortServiceException( msg );
					}
				}
				rs = JDBCTools.close( rs );
				stmt = JDBCTools.close( stmt );

				if ( nodeExists ) { // update
					stmt = con.prepareStatement( SqlStatements.UpdateNodeStarting );
					stmt.setString( 1, nodeAddress );
					stmt.setString( 2, clusterName );
					stmt.setString( 3, nodeName );
					stmt.executeUpdate();
				} else { // insert
					stmt = con.prepareStatement( SqlStatements.InsertNodeStarting );
					stmt.setString( 1, clusterName );
					stmt.setString( 2, nodeName );
					stmt.setString( 3, nodeAddress );
					stmt.executeUpdate();
				}
				stmt = JDBCTools.close( stmt );

			} finally {
				JDBCTools.closeQuietly( stmt, rs );
			}

			// This commit ends the first transaction, so the table lock is requested again below
			// before the election read.
			con.commit();

			if ( logger.isLoggable( Level.FINER ) ) {
				String msg = "Checking for whether node '%s/%s' (%s) should be a server.";
				msg = String.format( msg, clusterName, nodeName, nodeAddress );
				logger.finer( msg );
			}
			con.lockTable( "CS_Nodes", lockTimeout );
			ClusterNodeInformation server = getCurrentServer( con, false );
			// A null (inconclusive) result keeps the current server, so this node becomes its
			// client; only a definite TRUE clears the server so that this node elects itself.
			Boolean newServerRequired = newServerRequired( con, server, sinceLastOwnUpdate, false );
			if ( newServerRequired != null && newServerRequired.booleanValue() ) {
				server = null;
			}
			try {
				stmt = con.prepareStatement( "UPDATE CS_Nodes SET Status = ?, LastOwnUpdate = CURRENT_TIMESTAMP, LastForeignUpdate = NULL WHERE ClusterName = ? AND NodeName = ?" );
				// If the elected server is this very node, or there is none, this node takes
				// STARTING_SERVER; every other case makes it a starting client.
				if ( server != null && ( !clusterName.equals( server.getClusterName() ) || !nodeName.equals( server.getNodeName() ) ) ) {
					stmt.setInt( 1, Status.STARTING_CLIENT.getCode() );
					ret = false;
					if ( logger.isLoggable( Level.FINER ) ) {
						String msg = "Node '%s/%s' will become client of server '%s' (%s).";
						msg = String.format( msg, clusterName, nodeName, server.getNodeName(), server.getNodeAddress() );
						logger.finer( msg );
					}
				} else {
					stmt.setInt( 1, Status.STARTING_SERVER.getCode() );
					ret = true;
					if ( logger.isLoggable( Level.FINER ) ) {
						String msg = "Electing node '%s/%s' server.";
						msg = String.format( msg, clusterName, nodeName );
						logger.finer( msg );
					}
				}
				stmt.setString( 2, clusterName );
				stmt.setString( 3, nodeName );
				stmt.executeUpdate();
				stmt = JDBCTools.close( stmt );
			} finally {
				JDBCTools.closeQuietly( stmt );
			}

			con = JDBCTools.close( con );

		} finally {
			JDBCTools.closeQuietly( con );
		}
		return ret;
	}

	/**
	 * <p>
	 * Tries to wait for the server to signal startup. When doing so frequently checks whether the server has not failed
	 * and eventually switches the state to be a client.
	 * </p>
	 * 
	 * @param waitLock An option lock to wait on instead of 'sleeping'. May be {@code null}.
	 * @return The current server or {@code null} in case the node should proceed and become server.
	 * @throws TimeoutException In case locking the table is not possible within the given timeframe.
	 * @throws SQLException Any case something went wrong with the database.
	 * @throws InterruptedException If waiting is interrupted.
	 */
	public ClusterNodeInformation waitForServer( Lock waitLock ) throws TimeoutException, SQLException, InterruptedException {

		ClusterNodeInformation ret = null;

		if ( logger.isLoggable( Level.FINER ) ) {
			String msg = "Node '%s/%s' will be waiting for the server.";
			logger.finer( String.format( msg, clusterName, nodeName ) );
		}

		ExtendedConnection con = null;
		try {

			con = dataSource.getConnection( false );
			int waitCount = 0;

			// Wait a maximum of MAX_SERVER_WAIT_RETRIES periods of DEFAULT_SERVER_WAIT_TIME.
			// If the status has still not changed, then we will have to do something different (elect server ourselves)
			while (
					( ret == null ||
							( clusterName.equals( ret.getClusterName() ) &&
											ret.getStatus() != Status.RUNNING_SERVER ) ) &&
							waitCount <= MAX_SERVER_WAIT_RETRIES ) {

				try {

					waitCount++;
					ret = getCurrentServer( con, false );

				} catch ( TimeoutException te ) {

					// A failed poll counts as well, so polling ends when the database keeps failing.
					// The error is re-thrown when it happens in the final counted poll.
					if ( MAX_SERVER_WAIT_RETRIES == waitCount ) {
						// TODO: i18n
						String msg = "Polling for the server of cluster node '%s/%s' did not succeed for %,d times. " +
								"In the last poll an exception occurred. Aborting polling.";
						msg = String.format( msg, clusterName, nodeName, MAX_SERVER_WAIT_RETRIES );
						logger.log( Level.WARNING, msg, te );
						throw te;
					}
					// TODO: i18n
					String msg = "An exception occurred when checking for the server of cluster. " +
							"Polling will continue for now.";
					logger.info( msg );

				} catch ( SQLException sqle ) {

					if ( MAX_SERVER_WAIT_RETRIES == waitCount ) {
						// TODO: i18n
						String msg = "Polling for the server of cluster node '%s/%s' did not succeed for %,d times. " +
								"In the last poll an exception occurred. Aborting polling.";
						msg = String.format( msg, clusterName, nodeName, MAX_SERVER_WAIT_RETRIES );
						logger.log( Level.WARNING, msg, sqle );
						throw sqle;
					}
					// TODO: i18n
					String msg = "An exception occurred when checking for the server. " +
							"Polling will continue for now.";
					logger.info( msg );
				}

				// A server from another cluster, or none at all, means there is nothing to wait
				// for; the returned value then signals the caller to proceed.
				if ( ret == null || !clusterName.equals( ret.getClusterName() ) ) {
					// TODO: i18n
					logger.info( "No server available to wait for, returning." );
					// no server running
					break;
				}

				if ( ret.getStatus() != Status.RUNNING_SERVER ) {

					if ( logger.isLoggable( Level.FINER ) ) {
						String msg = "Node '%s/%s' will be waiting for the server for %,d milliseconds (again).";
						msg = String.format( msg, clusterName, nodeName, DEFAULT_SERVER_WAIT_TIME );
						logger.finer( msg );
					}

					// Commit before waiting so that the transaction is not kept open while waiting.
					con.commit();

					// Once the retries are used up, the non-running server is dropped and null is
					// returned, so this node elects itself instead of waiting any longer.
					if ( MAX_SERVER_WAIT_RETRIES > waitCount ) {
						if ( null != waitLock ) {
							// TODO: If we wake up by force, this is not good
							waitLock.newCondition().await( DEFAULT_SERVER_WAIT_TIME, TimeUnit.MILLISECONDS );
						} else {
							// TODO: If we wake up by force, this is not good
							Thread.sleep( DEFAULT_SERVER_WAIT_TIME );
						}
					} else {
						// return null to start as server
						ret = null;
					}
				}

			} // end while

			con = JDBCTools.close( con );

		} finally {
			JDBCTools.closeQuietly( con );
		}

		return ret;
	}

	/**
	 * <p>
	 * Signal that this node has started as server.
	 * </p>
	 * 
	 * @param globRegUris The URIs of this node that may be used for clients to connect.
	 * @param interNodeCommUris The URIs of this node that may be used for inter server node synchronisation purposes.
	 *            May be {@code null}.
	 * @return The create time (in milliseconds since Unix epoch) of this cluster entry, which can be used for making
	 *         the serve unique.
	 * @throws TimeoutException In case locking the table is not possible within the given timeframe.
	 * @throws SQLException Any case something went wrong with the database.
	 */
	public long startedServer( URI[] globRegUris, URI[] interNodeCommUris ) throws TimeoutException, SQLException {

		ExtendedConnection con = null;
		long ret = -1;

		if ( logger.isLoggable( Level.FINER ) ) {
			String msg = "Signalling the starting of node '%s/%s' as server having the URIs '%s'.";
			msg = String.format( msg, clusterName, nodeName, Arrays.toString( globRegUris ) );
			logger.finer( msg );
		}

		try {

			con = dataSource.getConnection( false );
			con.lockTable( "CS_Nodes", lockTimeout );

			PreparedStatement stmt = null;
			ResultSet rs = null;

			try {

				stmt = con.prepareStatement( SqlStatements.UpdateServerStarted );

				String uris = UriTools.getStringFromURIs( globRegUris, logger );
				if ( uris != null ) {
					stmt.setString( 1, uris );
				} else {
					stmt.setNull( 1, Types.VARCHAR );
				}
				uris = UriTools.getStringFromURIs( interNodeCommUris, logger );
				if ( uris != null ) {
					stmt.setString( 2, uris );
				} else {
					stmt.setNull( 2, Types.VARCHAR );
				}

				stmt.setString( 3, clusterName );
				stmt.setString( 4, nodeName );
				stmt.executeUpdate();

				// A new server resets the lost-communication counters of every node in the
				// cluster, so votes aimed at an earlier server do not count against this one.
				stmt = con.prepareStatement( "UPDATE CS_Nodes SET ServerLostCommCount = 0 WHERE ClusterName = ?" );
				stmt.setString( 1, clusterName );
				stmt.execute();

				// Read the starting time.
				stmt = con.prepareStatement( "SELECT RunningSince, CURRENT_TIMESTAMP FROM CS_Nodes WHERE ClusterName = ? AND NodeName = ?" );
				stmt.setString( 1, clusterName );
				stmt.setString( 2, nodeName );
				rs = stmt.executeQuery();
				if ( rs.next() ) {
					// RunningSince is set when the server-started row is written; the caller uses
					// it to tell this server run apart from earlier runs of the same node. If no
					// row exists, -1 is returned.
					ret = rs.getTimestamp( 1 ).getTime();
				}
				rs = JDBCTools.close( rs );

				stmt = JDBCTools.close( stmt );
			} finally {
				JDBCTools.closeQuietly( stmt, rs );
			}

			con = JDBCTools.close( con );

			if ( logger.isLoggable( Level.FINE ) ) {
				String msg = "Signalled the starting of node '%s/%s' as server having the URIs '%s'.";
				msg = String.format( msg, clusterName, nodeName, Arrays.toString( globRegUris ) );
				logger.fine( msg );
			}

		} finally {
			JDBCTools.closeQuietly( con );
		}

		return ret;
	}

	/**
	 * <p>
	 * Signal that this node has connected or reconnected to the server and has switched from dormant or stopped to
	 * client. This method does not actually signal a change of status but it does change it.
	 * </p>
	 * 
	 * @param interNodeCommUris The URIs used for inter node communication with this node.
	 * @return The create time (in milliseconds since Unix epoch) of this cluster entry, which can be used for making
	 *         the serve unique.
	 * @throws TimeoutException In case locking the table is not possible within the given timeframe.
	 * @throws SQLException Any case something went wrong with the database.
	 */
	public long connectedClient( URI[] interNodeCommUris ) throws TimeoutException, SQLException {

		ExtendedConnection con = null;
		long ret = -1;

		if ( logger.isLoggable( Level.FINER ) ) {
			String msg = "Updating the status of node '%s' to %s.";
			msg = String.format( msg, nodeName, Status.CONNECTED_CLIENT.name() );
			logger.finer( msg );
		}

		try {

			con = dataSource.getConnection( false );
			con.lockTable( "CS_Nodes", lockTimeout );

			PreparedStatement stmt = null;
			ResultSet rs = null;
			try {

				stmt = con.prepareStatement( SqlStatements.UpdateClientConnected );

				// Unlike startedServer, a null URI string goes straight to setString rather than
				// being bound as VARCHAR NULL.
				stmt.setString( 1, UriTools.getStringFromURIs( interNodeCommUris, logger ) );
				stmt.setString( 2, clusterName );
				stmt.setString( 3, nodeName );
				stmt.execute();

				// Read the starting time.
				stmt = con.prepareStatement( "SELECT RunningSince, CURRENT_TIMESTAMP FROM CS_Nodes WHERE ClusterName = ? AND NodeName = ?" );
				stmt.setString( 1, clusterName );
				stmt.setString( 2, nodeName );
				rs = stmt.executeQuery();
				if ( rs.next() ) {
					ret = rs.getTimestamp( 1 ).getTime();
				}
				rs = JDBCTools.close( rs );
				stmt = JDBCTools.close( stmt );

			} finally {
				JDBCTools.closeQuietly( stmt, rs );
			}

			con = JDBCTools.close( con );

			if ( logger.isLoggable( Level.FINE ) ) {
				String msg = "Updated the status of node '%s' to %s.";
				msg = String.format( msg, nodeName, Status.CONNECTED_CLIENT.name() );
				logger.fine( msg );
			}

		} finally {
			JDBCTools.closeQuietly( con );
		}

		return ret;
	}

	/**
	 * <p>
	 * Updates the status of this node.
	 * </p>
	 * 
	 * @param status The new status for this server.
	 * @throws TimeoutException In case locking the table is not possible within the given timeframe.
	 * @throws SQLException Any case something went wrong with the database.
	 */
	public void updateStatus( Status status ) throws TimeoutException, SQLException {

		ExtendedConnection con = null;

		if ( logger.isLoggable( Level.FINER ) ) {
			String msg = "Updating the status of node '%s/%s' to %s.";
			msg = String.format( msg, clusterName, nodeName, status.name() );
			logger.finer( msg );
		}

		try {

			con = dataSource.getConnection( false );
			con.lockTable( "CS_Nodes", lockTimeout );

			PreparedStatement stmt = null;
			try {

				stmt = con.prepareStatement( "UPDATE CS_Nodes SET Status = ?, LastOwnUpdate = CURRENT_TIMESTAMP, LastForeignUpdate = NULL WHERE ClusterName = ? AND NodeName = ?" );
				stmt.setInt( 1, status.getCode() );
				stmt.setString( 2, clusterName );
				stmt.setString( 3, nodeName );
				stmt.execute();

				// In case this is a server status, we need to reset the lost count of the cluster.
				if ( status.getCode() >= Status.RUNNING_SERVER.getCode() && status.getCode() <= Status.TERMINATING_SERVER.getCode() ) {
					stmt = con.prepareStatement( "UPDATE CS_Nodes SET ServerLostCommCount = 0 WHERE ClusterName = ?" );
					stmt.setString( 1, clusterName );
					stmt.execute();
				}

				stmt = JDBCTools.close( stmt );

			} finally {
				JDBCTools.closeQuietly( stmt );
			}

			con = JDBCTools.close( con );

			if ( logger.isLoggable( Level.FINE ) ) {
				String msg = "Updated the status of node '%s/%s' to %s.";
				msg = String.format( msg, clusterName, nodeName, status.name() );
				logger.fine( msg );
			}

		} finally {
			JDBCTools.closeQuietly( con );
		}
	}

	/**
	 * <p>
	 * Drops the inter node synchronisation URIs.
	 * </p>
	 * 
	 * @throws SQLException Any case something went wrong with the database.
	 */
	public void dropInterNodeCommUris() throws SQLException {

		ExtendedConnection con = null;

		if ( logger.isLoggable( Level.FINER ) ) {
			String msg = "Dropping the inter node synchronisation URIs of node '%s'.";
			msg = String.format( msg, nodeName );
			logger.finer( msg );
		}

		try {

			con = dataSource.getConnection( false );

			PreparedStatement stmt = null;
			try {

				// This write does not lock the table, unlike the other writes here.
				stmt = con.prepareStatement( "UPDATE CS_Nodes SET InterNodeCommUris = NULL WHERE ClusterName = ? AND NodeName = ?" );
				stmt.setString( 1, clusterName );
				stmt.setString( 2, nodeName );
				stmt.execute();

				stmt = JDBCTools.close( stmt );

			} finally {
				JDBCTools.closeQuietly( stmt );
			}

			con = JDBCTools.close( con );

			if ( logger.isLoggable( Level.FINE ) ) {
				String msg = "Dropped the inter node communication URIs of node '%s'.";
				msg = String.format( msg, nodeName );
				logger.fine( msg );
			}

		} finally {
			JDBCTools.closeQuietly( con );
		}
	}

	/**
	 * <p>
	 * Updates this node check. Doing so it also checks whether a new server has been elected. In this case the method
	 * will signal restart. In {@code currentStatus} is {@code null}, then the the status will not be changed.
	 * </p>
	 * 
	 * @param currentStatus The current status of this node within the cluster. If this differs that the old one, he
	 *            status will be updated. If {code null} the status will not be changed.
	 * @return {@code true} in case the current server information is different than this node.
	 * @throws TimeoutException In case locking the table is not possible within the given timeframe.
	 * @throws SQLException Any case something went wrong with the database.
	 */
	public boolean isAlive( Status currentStatus ) throws TimeoutException, SQLException {

		ExtendedConnection con = null;

		if ( logger.isLoggable( Level.FINER ) ) {
			String msg = "Logging keep alive for node '%s/%s'.";
			msg = String.format( msg, clusterName, nodeName );
			logger.finer( msg );
		}

		try {

			con = dataSource.getConnection( false );
			con.lockTable( "CS_Nodes", lockTimeout );

			PreparedStatement stmt = null;
			boolean ret;
			try {

				if ( currentStatus == null ) {
					stmt = con.prepareStatement( "UPDATE CS_Nodes SET LastOwnUpdate = CURRENT_TIMESTAMP, LastForeignUpdate = NULL WHERE ClusterName = ? AND NodeName = ?" );
					stmt.setString( 1, clusterName );
					stmt.setString( 2, nodeName );
				} else {
					stmt = con.prepareStatement( "UPDATE CS_Nodes SET Status = ?, LastOwnUpdate = CURRENT_TIMESTAMP, LastForeignUpdate = NULL WHERE ClusterName = ? AND NodeName = ?" );
					stmt.setInt( 1, currentStatus.getCode() );
					stmt.setString( 2, clusterName );
					stmt.setString( 3, nodeName );
				}
				stmt.execute();

				// In case this is a server status, we need to reset the lost count of the cluster.
				if ( currentStatus != null
						&& currentStatus.getCode() >= Status.RUNNING_SERVER.getCode() && currentStatus.getCode() <= Status.TERMINATING_SERVER.getCode() ) {
					stmt = con.prepareStatement( "UPDATE CS_Nodes SET ServerLostCommCount = 0 WHERE ClusterName = ?" );
					stmt.setString( 1, clusterName );
					stmt.execute();
				}

				stmt = JDBCTools.close( stmt );

				ClusterNodeInformation server = getCurrentServer( con, false );
				// A different address under the same name also counts as a foreign server, so a
				// node restarted on another host does not mistake an old row for itself.
				ret = server == null
						|| !clusterName.equals( server.getClusterName() )
						|| !nodeName.equals( server.getNodeName() )
						|| !nodeAddress.equals( server.getNodeAddress() );
				if ( ret && logger.isLoggable( Level.INFO ) ) {
					String msg = "Signalling to restart the current server on cluster node '%s/%s' since %s.";
					if ( server == null ) {
						msg = String.format( msg, clusterName, nodeName, "there is no current server" );
					} else {
						// A two-step format: the first call fills the outer text and inserts the
						// inner pattern with literal %s markers, and the second call fills those
						// markers.
						msg = String.format( msg, clusterName, nodeName, "node '%s/%s' (%s) is the new server" );
						msg = String.format( msg, clusterName, server.getNodeName(), server.getNodeAddress() );
					}
					logger.info( msg );
				}

			} finally {
				JDBCTools.closeQuietly( stmt );
			}

			con = JDBCTools.close( con );

			if ( logger.isLoggable( Level.FINE ) ) {
				String msg = "Logging kept alive for node '%s/%s'.";
				logger.fine( String.format( msg, clusterName, nodeName ) );
			}

			return ret;

		} finally {
			JDBCTools.closeQuietly( con );
		}
	}

	/**
	 * <p>
	 * Retrieves the information about the current server in this node's cluster. Returning {@code null} means start on
	 * your own. That is, it signals restart.
	 * </p>
	 * 
	 * @param currentStatus The current status of this node within the cluster. If this differs that the old one, he
	 *            status will be updated. If {code null} the status will not be changed.
	 * @param serverLostCount The amount of times the server was not able to be reached by this node, or any other
	 *            negative number in case there was no longer such a problem.
	 * @param cluster The cluster name of the forcibly lost server.
	 * @param node The name of the forcibly lost server.
	 * @param runningSince The starting time in milliseconds after Unix epoch of the forcibly lost server.
	 * @return The pair containing information about this node's current server {@code [0]} and whether a new server
	 *         is required {@code [1]} ({@code null} if this is not conclusive).
	 * @throws TimeoutException In case locking the table is not possible within the given timeframe.
	 * @throws SQLException Any case something went wrong with the database.
	 */
	public Pair<ClusterNodeInformation, Boolean> getServerInformation(
			Status currentStatus, int serverLostCount, String cluster, String node, long runningSince ) throws TimeoutException, SQLException {

		ExtendedConnection con = null;

		if ( logger.isLoggable( Level.FINER ) ) {
			String msg = "Polling the server node from '%s/%s'.";
			logger.finer( String.format( msg, this.clusterName, nodeName ) );
		}

		try {

			long sinceLastOwnUpdate = Long.MAX_VALUE;
			PreparedStatement stmt = null;
			ResultSet rs = null;

			con = dataSource.getConnection( false );
			con.lockTable( "CS_Nodes", lockTimeout );

			try {

				stmt = con.prepareStatement( "SELECT LastOwnUpdate, CURRENT_TIMESTAMP FROM CS_Nodes WHERE ClusterName = ? AND NodeName = ?" );
				stmt.setString( 1, this.clusterName );
				stmt.setString( 2, nodeName );
				rs = stmt.executeQuery();
				if ( rs.next() ) {
					// Both timestamps come from the database clock, so the age is free of skew
					// between this host and the database. A missing row leaves Long.MAX_VALUE,
					// which never counts as fresh in newServerRequired.
					sinceLastOwnUpdate = rs.getTimestamp( 2 ).getTime() - rs.getTimestamp( 1 ).getTime();
				}
				rs = JDBCTools.close( rs );
				stmt = JDBCTools.close( stmt );

				// The age is read before the own row is refreshed; after the update it would
				// always be about zero and every node would pass the freshness test.
				if ( currentStatus == null ) {
					stmt = con.prepareStatement( "UPDATE CS_Nodes SET LastOwnUpdate = CURRENT_TIMESTAMP, LastForeignUpdate = NULL WHERE ClusterName = ? AND NodeName = ?" );
					stmt.setString( 1, this.clusterName );
					stmt.setString( 2, nodeName );
				} else {
					stmt = con.prepareStatement( "UPDATE CS_Nodes SET Status = ?, LastOwnUpdate = CURRENT_TIMESTAMP, LastForeignUpdate = NULL WHERE ClusterName = ? AND NodeName = ?" );
					stmt.setInt( 1, currentStatus.getCode() );
					stmt.setString( 2, this.clusterName );
					stmt.setString( 3, nodeName );
				}
				stmt.execute();

				// In case this is a server status, we need to reset the lost count of the cluster.
				if ( currentStatus != null
						&& currentStatus.getCode() >= Status.RUNNING_SERVER.getCode() && currentStatus.getCode() <= Status.TERMINATING_SERVER.getCode() ) {
					stmt = con.prepareStatement( "UPDATE CS_Nodes SET ServerLostCommCount = 0 WHERE ClusterName = ?" );
					stmt.setString( 1, this.clusterName );

				} else if ( serverLostCount > 0 ) {

					if ( logger.isLoggable( Level.FINER ) ) {
						String msg = "Increasing the inter node synchronisation with the server by %,d.";
						msg = String.format( msg, serverLostCount );
						logger.finer( msg );
					}

					stmt = con.prepareStatement( "UPDATE CS_Nodes SET ServerLostCommCount = ServerLostCommCount + ? WHERE ClusterName = ? AND NodeName = ?" );
					stmt.setInt( 1, serverLostCount );
					stmt.setString( 2, this.clusterName );
					stmt.setString( 3, nodeName );

					if ( logger.isLoggable( Level.FINE ) ) {
						String msg = "Increased the inter node synchronisation with the server by %,d.";
						msg = String.format( msg, serverLostCount );
						logger.fine( msg );
					}

				} else if ( serverLostCount < 0 ) {

					if ( logger.isLoggable( Level.FINER ) ) {
						String msg = "Resetting the inter node synchronisation with the server.";
						logger.finer( msg );
					}

					// error set to <0
					stmt = con.prepareStatement( "UPDATE CS_Nodes SET ServerLostCommCount = 0 WHERE ClusterName = ? AND NodeName = ?" );
					stmt.setString( 1, this.clusterName );
					stmt.setString( 2, nodeName );

					if ( logger.isLoggable( Level.FINE ) ) {
						String msg = "Reset the inter node synchronisation with the server.";
						logger.fine( msg );
					}
				}

				// In the first branch the cluster-wide reset is prepared but runs only here, after
				// the if-chain. When neither branch applies (status not a server status and
				// serverLostCount == 0), stmt is the already closed own-row update from above.
				stmt.execute();
				stmt = JDBCTools.close( stmt );

			} finally {
				JDBCTools.closeQuietly( stmt, rs );
			}

			ClusterNodeInformation server = getCurrentServer( con, false );
			// The forced-lost hint counts only when cluster, node name and RunningSince all match
			// the current elected server; a server that restarted since the hint has a new
			// RunningSince and is not affected.
			boolean forceLost = null != server
					&& server.getClusterName().equals( cluster )
					&& server.getNodeName().equals( node ) && server.getRunningSince() == runningSince;
			Boolean serverRequired = newServerRequired( con, server, sinceLastOwnUpdate, forceLost );
			// The server is read again because newServerRequired may have just rewritten its
			// status to doubtful or lost, and the caller should see the row as it now stands.
			server = getCurrentServer( con, false );

			con = JDBCTools.close( con );

			if ( logger.isLoggable( Level.FINE ) ) {
				String msg;
				if ( server != null ) {
					if ( server.getLastForeignUpdate() > -1 ) {
						// It has been updated by someone else at least once.
						msg = "Node '%1$s/%2$s' retrieved server '%3$s' ('%4$s') at '%5$s'. Its status is %6$s and "
								+ "was last updated (own) on %7$tY-%7$tm-%7$td %7$tH:%7$tM:%7$tS,%7$tL (%7$,d) and "
								+ "foreign updated on %8$tY-%8$tm-%8$td %8$tH:%8$tM:%8$tS,%8$tL (%8$,d).";
						msg = String.format( msg, this.clusterName, nodeName,
								server.getNodeName(), server.getNodeAddress(), Arrays.toString( server.getGlobalRegUris() ), server.getStatus(),
								Long.valueOf( server.getLastOwnUpdate() ), Long.valueOf( server.getLastForeignUpdate() ) );
					} else {
						// It has never been updated.
						msg = "Node '%1$s/%2$s' retrieved server '%3$s' ('%4$s') at '%5$s'. Its status is %6$s and "
								+ "was last updated (own) on %7$tY-%7$tm-%7$td %7$tH:%7$tM:%7$tS,%7$tL (%7$,d).";
						msg = String.format( msg, this.clusterName, nodeName,
								server.getNodeName(), server.getNodeAddress(), Arrays.toString( server.getGlobalRegUris() ), server.getStatus(),
								Long.valueOf( server.getLastOwnUpdate() ) );
					}
				} else {
					msg = "Node '%s/%s' did not retrieve a server. Restarting.";
					msg = String.format( msg, this.clusterName, nodeName );
				}
				logger.fine( msg );
			}

			return new Pair<>( server, serverRequired );

		} finally {
			JDBCTools.closeQuietly( con );
		}
	}

	/**
	 * <p>
	 * Determines whether the new server is required or not. Three modes are possible: null means not conclusive, i.e.,
	 * check again later. true means a new server is required. false means the current server can be assumed to still be
	 * active and functional.
	 * </p>
	 * 
	 * @param con The connection to work with. Must have a lock on the table that is to be synchronised.
	 * @param server The server in question.
	 * @param lastOwnUpdate The milliseconds since the last own change the call node has made.
	 * @param forceLost {@code true} forces this method to set the indicated server to lost since another node has
	 *            provided information that this server is lost.
	 * @return See description of method.
	 * @throws SQLException In case updating the table is not possible after coming to the conclusion that the current
	 *             server is lost.
	 */
	protected Boolean newServerRequired( ExtendedConnection con, ClusterNodeInformation server, long lastOwnUpdate, boolean forceLost ) throws SQLException {

		// Without a server a new one is required.
		Boolean ret = server == null;
		// Only servers of this node's own cluster are judged here; a server of another cluster
		// keeps the initial result false, so no new server is demanded.
		if ( server != null && clusterName.equals( server.getClusterName() ) ) {

			// A server counts as doubtful once it has not refreshed its own row for
			// DEFAULT_NODE_ABSENCE lock timeouts; with the default 60,000 ms timeout that is 3 *
			// 60,000 = 180,000 ms, i.e. three minutes.
			boolean serverDoubtFul = server.getSinceLastOwnUpdate() >= DEFAULT_NODE_ABSENCE * lockTimeout;

			if ( serverDoubtFul ) {

				Status newStatus = null;

				// A negative LastForeignUpdate means the column was NULL when read, so no other
				// node has ever marked this server; the first observer can only raise it to
				// doubtful.
				if ( server.getLastForeignUpdate() < 0 ) {

					// This server has never been updated by another node, thus we cannot know whether a majority of
					// nodes has lost its connection to the server. We only set it to doubtful, not to lost.
					newStatus = Status.DOUBTFUL_SERVER;

					if ( logger.isLoggable( Level.INFO ) ) {
						String msg =
								"Found the server '%1$s/%2$s' at '%3$s' to be last updated (own) at %4$tY-%4$tm-%4$td "
										+ "%4$tH:%4$tM:%4$tS,%4$tL (%4$,d). The maximum amount of not sending "
										+ "alive signals is %5$,d ms. Considering the server to be doubtful.";
						msg = String.format( msg, server.getClusterName(), server.getNodeName(), server.getNodeAddress(), Long.valueOf( server.getLastOwnUpdate() ),
								Long.valueOf( DEFAULT_NODE_ABSENCE * lockTimeout ) );
						logger.info( msg );
					}

				} else {

					// We can check how many nodes have been updated over the last time. In case the majority of them
					// has lost their client connection to this node we assume it has failed.

					if ( lastOwnUpdate < DEFAULT_NODE_ABSENCE * lockTimeout ) {

						// Turn the milliseconds into seconds for calculating it in SQL.
						long seconds = ( DEFAULT_NODE_ABSENCE * lockTimeout ) / 1000;
						String sql = SqlStatements.getActiveNodesLostConnQuery( con, seconds );

						PreparedStatement stmt = null;
						ResultSet rs = null;
						try {

							stmt = con.prepareStatement( sql );
							stmt.setString( 1, clusterName );
							stmt.setString( 2, clusterName );
							rs = stmt.executeQuery();

							// Starting at Integer.MAX_VALUE means a missing "ActiveNodes" row can
							// never make the lost nodes a majority, so the server stays doubtful
							// instead of being declared lost.
							int activeNodes = Integer.MAX_VALUE;
							int lostNodes = 0;
							while ( rs.next() ) {

								String resName = rs.getString( 2 );
								if ( "ActiveNodes".equals( resName ) ) {
									activeNodes = rs.getInt( 1 );
								} else if ( "ActiveServerLostNodes".equals( resName ) ) {
									lostNodes = rs.getInt( 1 );
								}
							}

							rs = JDBCTools.close( rs );

							// If more than half of active nodes have lost their client connection, we set this server
							// to forcibly lost.
							// Also we set it to lost in case it has signalled on its own that it has given up.
							if ( activeNodes == 0 || 2 * lostNodes > activeNodes || forceLost ) {
								newStatus = Status.LOST_SERVER;
								ret = Boolean.TRUE;
								if ( logger.isLoggable( Level.WARNING ) ) {
									String msg;
									if ( forceLost ) {
										msg = "Found the server '%1$s/%2$s' at '%3$s' to be doubtful since %5$tY-%5$tm-%5$td "
												+ "%5$tH:%5$tM:%5$tS,%5$tL (%5$,d). Its last own update was at %4$tY-%4$tm-%4$td "
												+ "%4$tH:%4$tM:%4$tS,%4$tL (%4$,d). It has given up and signalled this via communication. "
												+ "Setting it forcibly to lost.";
									} else {
										msg = "Found the server '%1$s/%2$s' at '%3$s' to be doubtful since %5$tY-%5$tm-%5$td "
												+ "%5$tH:%5$tM:%5$tS,%5$tL (%5$,d). Its last own update was at %4$tY-%4$tm-%4$td "
												+ "%4$tH:%4$tM:%4$tS,%4$tL (%4$,d)."
												+ " %6$,d active clients nodes of %7$,d have lost the communication connection to the server. "
												+ "Setting it forcibly to lost.";
									}
									msg = String.format( msg, server.getClusterName(), server.getNodeName(), server.getNodeAddress(),
											Long.valueOf( server.getLastOwnUpdate() ), Long.valueOf( server.getLastForeignUpdate() ), Integer.valueOf( lostNodes ),
											Integer.valueOf( activeNodes ) );
									logger.warning( msg );
								}

							} else {

								if ( logger.isLoggable( Level.INFO ) ) {

									// We check again later.

									String msg = "Found the server '%1$s/%2$s' at '%3$s' to be doubtful since %5$tY-%5$tm-%5$td "
											+ "%5$tH:%5$tM:%5$tS,%5$tL (%5$,d). Its last own update was at %4$tY-%4$tm-%4$td "
											+ "%4$tH:%4$tM:%4$tS,%4$tL (%4$,d)."
											+ " %6$,d active clients nodes of %7$,d have lost the communication connection to the server. "
											+ "This is no majority, the server remains doubtful.";
									msg = String.format( msg, server.getClusterName(), server.getNodeName(), server.getNodeAddress(),
											Long.valueOf( server.getLastOwnUpdate() ), Long.valueOf( server.getLastForeignUpdate() ), Integer.valueOf( lostNodes ),
											Integer.valueOf( activeNodes ) );
									logger.info( msg );
								}
							}

							stmt = JDBCTools.close( stmt );

						} finally {
							JDBCTools.closeQuietly( stmt, rs );
						}
					}

					// Otherwise we leave the information empty and check again at a later time.
				}

				if ( newStatus != null ) {

					// Update the status of whatever it is set to.
					PreparedStatement stmt = null;
					try {

						// The row is changed with LastForeignUpdate set and LastOwnUpdate
						// untouched, so the next observer sees that some other node has already
						// judged this server and takes the majority path instead of the
						// never-updated path.
						stmt = con.prepareStatement( "UPDATE CS_Nodes SET Status = ?, LastForeignUpdate = CURRENT_TIMESTAMP WHERE ClusterName = ? AND NodeName = ?" );
						stmt.setInt( 1, newStatus.getCode() );
						stmt.setString( 2, clusterName );
						stmt.setString( 3, server.getNodeName() );
						stmt.executeUpdate();

						stmt = JDBCTools.close( stmt );
					} finally {
						JDBCTools.closeQuietly( stmt );
					}
				}

				// Anything short of LOST_SERVER (doubtful, or no decision yet) is reported as
				// null, meaning "not conclusive, check again later", even though ret started as
				// false.
				if ( newStatus != Status.LOST_SERVER ) {
					ret = null;
				}
			}
		}

		return ret;
	}

	/**
	 * <p>
	 * Signals that this node is terminating.
	 * </p>
	 * 
	 * @throws TimeoutException In case locking the table is not possible within the given timeframe.
	 * @throws SQLException Any case something went wrong with the database.
	 */
	public void terminated() throws TimeoutException, SQLException {

		ExtendedConnection con = null;

		if ( logger.isLoggable( Level.FINER ) ) {
			String msg = "Signalling the termination of node '%s/%s'.";
			logger.finer( String.format( msg, clusterName, nodeName ) );
		}

		try {

			con = dataSource.getConnection( false );
			con.lockTable( "CS_Nodes", lockTimeout );

			PreparedStatement stmt = null;
			try {

				stmt = con.prepareStatement( "DELETE FROM CS_Nodes WHERE ClusterName = ? AND NodeName = ?" );
				stmt.setString( 1, clusterName );
				stmt.setString( 2, nodeName );
				stmt.execute();

				stmt = JDBCTools.close( stmt );

			} finally {
				JDBCTools.closeQuietly( stmt );
			}

			con = JDBCTools.close( con );

			if ( logger.isLoggable( Level.FINE ) ) {
				String msg = "Signalled the termination of node '%s/%s'.";
				logger.fine( String.format( msg, clusterName, nodeName ) );
			}

		} finally {
			JDBCTools.closeQuietly( con );
		}
	}

	/**
	 * <p>
	 * Retrieves the current server if there is one.
	 * </p>
	 * 
	 * @param con The connection to the database. The table is locked via this connection.
	 * @param runningOnly If {@code true} then only started servers are considered, otherwise the elected server.
	 * @return The current server information or {@code null} in case there is no current server.
	 * @throws TimeoutException In case locking the table is not possible within the given timeframe.
	 * @throws SQLException In case there is a problem with retrieving the current server.
	 */
	protected ClusterNodeInformation getCurrentServer( ExtendedConnection con, boolean runningOnly ) throws TimeoutException, SQLException {

		ClusterNodeInformation ret = null;
		PreparedStatement stmt = null;
		try {

			// Locking again is harmless for callers that already hold the lock, and it ensures the
			// lock is held by callers coming from a fresh transaction such as waitForServer.
			con.lockTable( "CS_Nodes", lockTimeout );

			if ( runningOnly ) {
				stmt = con.prepareStatement( SqlStatements.SelectStartedServer );
			} else {
				stmt = con.prepareStatement( SqlStatements.SelectElectedServer );
			}
			ResultSet rs = null;

			try {
				rs = stmt.executeQuery();

				// Only the first row counts; the order of the elected-server query decides which
				// node wins when several qualify.
				if ( rs.next() ) {
					ret = getClusterNodeFromResultSet( rs );
				}

			} finally {
				JDBCTools.closeQuietly( rs );
			}
			stmt = JDBCTools.close( stmt );

		} finally {
			JDBCTools.closeQuietly( stmt );
		}

		return ret;
	}

	/**
	 * <p>
	 * Retrieves all nodes in this cluster from the database.
	 * </p>
	 * 
	 * @return The set of all existing nodes within this cluster. Will never be {@code null} but may be empty.
	 * @throws TimeoutException In case locking the table is not possible within the given timeframe.
	 * @throws SQLException In case there is a problem with retrieving the current server.
	 */
	public Set<ClusterNodeInformation> getAllClusterNodes() throws TimeoutException, SQLException {

		// The connection is obtained before the try, so a failure to connect throws with nothing
		// to close.
		ExtendedConnection con = dataSource.getConnection( false );
		Set<ClusterNodeInformation> ret = new HashSet<>();
		PreparedStatement stmt = null;
		try {

			con.lockTable( "CS_Nodes", lockTimeout );

			stmt = con.prepareStatement( "SELECT ClusterName, NodeName, NodeAddress, Status, LastOwnUpdate, LastForeignUpdate, CURRENT_TIMESTAMP, RunningSince, GlobRegUris, InterNodeCommUris, ServerLostCommCount FROM CS_Nodes WHERE ClusterName = ?" );
			stmt.setString( 1, clusterName );

			ResultSet rs = null;

			try {

				rs = stmt.executeQuery();

				while ( rs.next() ) {
					ret.add( getClusterNodeFromResultSet( rs ) );
				}

			} finally {
				JDBCTools.closeQuietly( rs );
			}
			stmt = JDBCTools.close( stmt );

			con = JDBCTools.close( con );

		} finally {
			JDBCTools.closeQuietly( con, stmt );
		}

		return ret;
	}

	/**
	 * Creates the node information from the current row of the given result set. The columns are expected in the order
	 * ClusterName, NodeName, NodeAddress, Status, LastOwnUpdate, LastForeignUpdate, CURRENT_TIMESTAMP, RunningSince,
	 * GlobRegUris, InterNodeCommUris, ServerLostCommCount.
	 * 
	 * @param rs The result set positioned on the row to read.
	 * @return The information about the node of the current row.
	 * @throws SQLException In case reading the result set fails.
	 */
	private ClusterNodeInformation getClusterNodeFromResultSet( ResultSet rs ) throws SQLException {
		long sinceLastForeignUpdate = Long.MAX_VALUE;
		URI[] globRegArr = null;
		URI[] intNodeCommArr = null;

		String cluster = rs.getString( 1 );
		String server = rs.getString( 2 );

		String address = rs.getString( 3 );
		// wasNull after getString keeps the address null for a NULL column regardless of what the
		// driver returns.
		if ( rs.wasNull() ) {
			address = null;
		}

		Status status = Status.valueOf( rs.getInt( 4 ) );
		long lastOwnUpdate = rs.getTimestamp( 5 ).getTime();
		long lastForeignUpdate;
		Date rsDate = rs.getTimestamp( 6 );
		// A NULL LastForeignUpdate becomes -1, the marker newServerRequired uses for "never
		// updated by another node"; sinceLastForeignUpdate then stays Long.MAX_VALUE.
		if ( rs.wasNull() ) {
			lastForeignUpdate = -1;
		} else {
			lastForeignUpdate = rsDate.getTime();
		}
		long retrievalTime = rs.getTimestamp( 7 ).getTime();

		// Both values come from the same row read against the database clock; e.g. retrieval
		// 1,000,180,000 minus own update 1,000,000,000 gives 180,000 ms.
		long sinceLastOwnUpdate = retrievalTime - lastOwnUpdate;
		if ( lastForeignUpdate > -1 ) {
			sinceLastForeignUpdate = retrievalTime - lastForeignUpdate;
		}
		long runningSince;
		rsDate = rs.getTimestamp( 8 );
		if ( rs.wasNull() ) {
			runningSince = -1;
		} else {
			runningSince = rsDate.getTime();
		}

		String uris = rs.getString( 9 );
		if ( !rs.wasNull() ) {
			try {
				// URIs that cannot be parsed are logged and left null, so one corrupt row does not
				// prevent reading the rest of the cluster.
				globRegArr = UriTools.getURIsFromString( uris, logger );
			} catch ( URISyntaxException urise ) {
				// TODO: i18n
				String msg =
						"Could not convert the global registry URIs '%s' for server '%s' ('%s'). "
								+ "Using null instead. The clients will not be able to connect to the server. "
								+ "Try restarting the server.";
				msg = String.format( msg, uris, server, address );
				logger.log( Level.WARNING, msg, urise );
			}

		}
		uris = rs.getString( 10 );
		if ( !rs.wasNull() ) {
			try {
				intNodeCommArr = UriTools.getURIsFromString( uris, logger );
			} catch ( URISyntaxException urise ) {
				// TODO: i18n
				String msg =
						"Could not convert the inter node communication URIs '%s' for server '%s' ('%s'). "
								+ "Using null instead. The clients will not be able to connect to the server. "
								+ "Try restarting the server.";
				msg = String.format( msg, uris, server, address );
				logger.log( Level.WARNING, msg, urise );
			}
		}

		int lostCount = rs.getInt( 11 );

		return new ClusterNodeInformation(
				cluster, server, address, status, retrievalTime,
				lastOwnUpdate, sinceLastOwnUpdate, lastForeignUpdate, sinceLastForeignUpdate, runningSince, globRegArr, intNodeCommArr, lostCount );
	}
}
