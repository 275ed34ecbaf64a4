package de.bellero.adept2.base.dbaccess.providers;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.base.dbaccess.defaultimplementation.PoolingJDBCDataSource;
import de.bellero.adept2.base.service.Registry;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;
import org.apache.derby.drda.NetworkServerControl;

/**
 * This class implements a Derby-specific network server as a ServiceModule.
 * <br/>
 * It extends the {@link PoolingJDBCDataSource} and starts the embedded Derby
 * network server if it is not reachable.
 * 
 * @see PoolingJDBCDataSource
 *
 */
@ConfigurationDescription(properties = {
		@Property(name = "DerbyHost", defaultValue = "0.0.0.0", description = "The local network interface on which the Derbyserver should be accessible."),
		@Property(name = "DerbyPort", type = Property.Type.INT, defaultValue = "1527") })
public class DerbyEmbeddedNetworkServerDataSource extends PoolingJDBCDataSource {

	private NetworkServerControl networkServerControl;

	private String host;
	private int port;

	private boolean startedServer;

	public DerbyEmbeddedNetworkServerDataSource(Configuration configuration, Registry registry)
			throws ConfigurationException {
		super(configuration, registry);

		this.host = configuration.getString("DerbyHost");
		this.port = configuration.getInt("DerbyPort");
	}

	@Override
	public ExtendedConnection getIteratorConnection() throws SQLException {
		try {
			return super.getIteratorConnection();
		} catch (SQLException ex) {
			// Looks like the derby network server is not started
			try {
				// A failed connection is taken as a sign that the server is down; after starting
				// it, the connection is retried once with up to 10 s of waiting.
				checkAndStartNetworkServer();
				waitUntilStarted(10 * 1000);

				return super.getIteratorConnection();
			} catch (Exception ex2) {
				// Throw the original connection exception
				throw JDBCTools.generalise(ex, logger);
			}
		}
	}

	@Override
	public void start() throws AbortServiceException {
		try {
			// The control object must exist before the data source starts, since its pool may
			// connect at once.
			this.networkServerControl = new NetworkServerControl(InetAddress.getByName(host), port);
			checkAndStartNetworkServer();
		} catch (Exception ex) {
			throw new ConfigurationException("Could not start the network servercontrol for the Derby server!", ex);
		}
		super.start();
	}

	@Override
	public void shutdown(boolean emergency) {
		// The pool is closed before the server so that pooled connections are not cut off by the
		// server shutdown.
		super.shutdown(emergency);

		try {
			// The server and the embedded engine are shut down only when this instance started the
			// server itself; a server found already running is left to its owner.
			if (startedServer) {
				this.networkServerControl.shutdown();
				Connection con = null;
				try {
					con = DriverManager.getConnection("jdbc:derby:;shutdown=true");
				} catch (SQLException e) {
					// This exception is always thrown, even if the shutdown of the server was
					// completed!
					return;
				} finally {
					if (con != null)
						con.close();
				}
			}
		} catch (Exception ex) {
			String msg = "Couldn't shutdown the Derby server properly! (see exception)";
			logger.log(Level.WARNING, msg, ex);
		}
	}

	private void checkAndStartNetworkServer() throws Exception {
		try {
			this.networkServerControl.ping();
		} catch (Exception ex) {
			// Derby server not yet started or not accessible => Start it now
			if (host.equals("0.0.0.0")) {
				InetAddress[] localAddresses = null;
				try {
					localAddresses = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
				} catch (UnknownHostException e) {
					// Just ignore it here
				}

				if (localAddresses != null) {
					StringBuilder addressList = new StringBuilder(localAddresses[0].getHostAddress());
					for (int i = 1; i < localAddresses.length; ++i) {
						// The last address is joined with " and ", the others with ", ", e.g. "a,
						// b and c".
						if (i == localAddresses.length - 1) {
							addressList.append(" and ");
						} else {
							addressList.append(", ");
						}
						addressList.append(localAddresses[i].getHostAddress());
					}

					String msg = "Starting Derby server on all local network interfaces on port %d: %s.";
					msg = String.format(msg, port, addressList.toString());
					logger.info(msg);
					System.out.println(msg);
				} else {
					String msg = "Starting Derby server on all local network interfaces on port %d.";
					msg = String.format(msg, port);
					logger.info(msg);
					System.out.println(msg);
				}
			} else {
				String msg = String.format("Starting Derby server on %s:%d...", host, port);
				logger.info(msg);
				System.out.println(msg);
			}

			this.networkServerControl.start(null);
			// Set only after start() returns without error.
			this.startedServer = true;
		}
	}

	// Pings every 250 ms until the server answers; once more than timeout ms have passed, the last
	// ping exception is rethrown.
	private void waitUntilStarted(long timeout) throws Exception {
		long startTime = System.currentTimeMillis();
		while (true) {
			try {
				this.networkServerControl.ping();
				// no exception => server reachable
				return;
			} catch (Exception ex) {
				if (System.currentTimeMillis() - startTime > timeout)
					throw ex;

				try {
					Thread.sleep(250);
				} catch (InterruptedException ie) {
					throw ie;
				}
			}
		}
	}
}
