/*
 * Reads the URIs of a named cluster's global registry from a cluster synchronisation database over
 * JDBC. The constructor reads a lock timeout and the required cluster name once, declares
 * "JDBCDataSource" as a needed service and passes GlobalRegistryProvider as the interface. Each
 * getGlobalRegistry call looks up that data source through the registry, locks CS_Nodes, selects
 * the row for the cluster name and parses the stored string into URIs. A missing row, a null
 * column, unparsable URIs, SQL errors and lock timeouts are all reported as
 * ServiceNotKnownException.
 */
package de.bellero.adept2.base.cluster;

import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.base.globalregistry.GlobalRegistryProvider;
import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.util.UriTools;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

@ConfigurationDescription(properties = {
		@Property(name = RegistryProviderDb.CONF_LOCK_TIMEOUT,
				type = Property.Type.LONG,
				defaultValue = "60000",
				description = "The time (in milliseconds) to wait for a of the cluster synchronisation database. You should use the same value as configured for the cluster service."
				),
		@Property(name = RegistryProviderDb.CONF_CLUSTER_NAME,
				isRequired = true,
				description = "The name of the cluster of which to provide the global registry."
				)
		})
public class RegistryProviderDb extends AbstractADEPT2Service implements GlobalRegistryProvider {

	public static final String CONF_LOCK_TIMEOUT = "LockTimeout";
	public static final String CONF_CLUSTER_NAME = "ClusterName";

	protected final long lockTimeout;
	protected final String clusterName;

	public RegistryProviderDb(Configuration conf, Registry registry) {
		super(conf, registry, new String[] { "JDBCDataSource" }, new String[] {}, GlobalRegistryProvider.class);

		// Both values are read only here, so changed configuration affects only a newly
		// constructed provider.
		this.lockTimeout = conf.getLong(CONF_LOCK_TIMEOUT);
		this.clusterName = conf.getString(CONF_CLUSTER_NAME);
	}

	@Override
	public URI[] getGlobalRegistry(SessionToken session) throws ServiceNotKnownException {

		ExtendedConnection con = null;
		PreparedStatement stmt = null;

		URI[] ret;
		try {
			JDBCDataSource ds = this.registry.getServiceOfType(session, "JDBCDataSource", JDBCDataSource.class);
			con = ds.getConnection(false);
			// The table is locked before the select, waiting at most lockTimeout milliseconds; if
			// it expires, the TimeoutException is rethrown below as ServiceNotKnownException.
			con.lockTable("CS_Nodes", this.lockTimeout);
			stmt = con.prepareStatement(SqlStatements.SelectGlobalRegUri);

			stmt.setString(1, this.clusterName);

			ResultSet rs = null;

			try {
				rs = stmt.executeQuery();

				// No row means no server has written an entry for this cluster name, or the
				// database serves another cluster.
				if (!rs.next()) {
					String msg = "There is currently no URI of a global registry in the cluster database since there is no running server or the database belongs to a cluster different to "
							+ this.clusterName + ".";
					this.logger.log(Level.INFO, msg);
					throw new ServiceNotKnownException(this.clusterName, "GlobalRegistry", "GlobalRegistry");
				}

				String uris = rs.getString(1);

				// A row can exist with a NULL URI column; getString then returns null, so wasNull
				// separates this case from a real value.
				if (rs.wasNull()) {
					String msg = "There is currently no URI of a global registry in the cluster database since the server has not provided one.";
					this.logger.log(Level.INFO, msg);
					throw new ServiceNotKnownException("GlobalRegistry", "GlobalRegistry");
				}

				try {
					// The single column may hold several URIs, which is why the result is an
					// array.
					ret = UriTools.getURIsFromString(uris, this.logger);
				} catch (URISyntaxException urise) {
					String msg = "Could not convert the global registry URIs '%s'.";
					msg = String.format(msg, uris);
					this.logger.log(Level.WARNING, msg, urise);
					throw new ServiceNotKnownException("GlobalRegistry", urise);
				}
			}
			finally {
				JDBCTools.closeQuietly(rs);

			}

			// Closing on the success path lets close errors surface as SQLException, while the
			// outer finally releases resources quietly when an earlier step threw.
			stmt = JDBCTools.close(stmt);
			con = JDBCTools.close(con);

		} catch (SQLException sqle) {
			throw new ServiceNotKnownException("GlobalRegistry", sqle);
		} catch (TimeoutException te) {
			throw new ServiceNotKnownException("GlobalRegistry", te);
		} finally {
			JDBCTools.closeQuietly(con, stmt);
		}

		return ret;
	}

}
