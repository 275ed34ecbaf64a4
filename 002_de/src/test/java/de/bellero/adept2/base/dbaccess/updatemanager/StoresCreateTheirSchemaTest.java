/*
 * Starts a server on an empty temporary data directory and makes one read through each SQL-backed
 * service, so each store must have its tables before it can answer. Each read has a known result
 * on a fresh database: empty lists, a null configuration value, revision 1, a zero count, and at
 * least two agents in the organisational model. The SchemaVersions table is then queried directly
 * to confirm that each named store recorded a schema version above zero.
 */
package de.bellero.adept2.base.dbaccess.updatemanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.ActivityRepository;
import de.bellero.adept2.core.datamanager.DataManager;
import de.bellero.adept2.core.globalprovider.GlobalProvider;
import de.bellero.adept2.core.logmanager.LogManager;
import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;
import de.bellero.adept2.core.worklistmanager.WorklistManager;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.core.processmanager.ProcessManager;
import de.bellero.adept2.core.processrepository.ProcessRepository;
import de.bellero.adept2.core.registry.TestPlatform;
import de.bellero.adept2.core.resmodelmanager.ResModelManager;

import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Every SQL store of the shipped configuration creates its tables on an empty Derby database through its own update
 * manager when the server starts, and answers a read.
 */
class StoresCreateTheirSchemaTest
{
	@Test
	void storesCreateTheirTablesOnAnEmptyDatabase(@TempDir Path dataDir) throws Exception
	{
		// try-with-resources closes the server at the end even when an assertion fails.
		try (TestPlatform server = TestPlatform.startServer(dataDir))
		{
			SessionToken s = server.getSession();
			assertTrue(server.getService("ProcessManager", ProcessManager.class).getTemplateManager().getAllTemplateIDs(s).isEmpty());
			assertTrue(server.getService("ProcessRepository", ProcessRepository.class).getAllProcessTypes(s).isEmpty());
			// On a fresh repository the latest revision is expected to be 1, not 0.
			assertEquals(1L, server.getService("ActivityRepository", ActivityRepository.class).getRevisionManager().getLatestRevision(s)
					.getRevision());
			// A random instance ID cannot have savepoints; the arguments 1 and 0 are passed as
			// they are.
			assertTrue(server.getService("DataManager", DataManager.class).getSessionStateManager().getSavepoints(s, UUID.randomUUID(), 1, 0)
					.isEmpty());
			// A key that was never set yields null, which still requires the global configuration
			// table to be readable.
			assertNull(server.getService("GlobalProvider", GlobalProvider.class).getGlobalConfiguration().getConfiguration(s, "test"));
			assertTrue(server.getService("ResModelManager", ResModelManager.class).getResModelExplorer().getAllResources(s).isEmpty());
			// Unlike the other stores, the organisational model is not empty right after startup:
			// at least two agents are expected.
			assertTrue(server.getService("OrgModelManager", OrgModelManager.class).getModelExplorer().getEntityCount(s, EntityType.AGENT, false) >= 2);
			assertNotNull(server.getService("WorklistManager", WorklistManager.class).getAdministration().getGlobalWorklist(s));
			// A random instance ID has no history entries, so the count must be 0.
			assertEquals(0L, server.getService("LogManager", LogManager.class).getExecutionHistory().countInstanceHistoryEntries(s, UUID.randomUUID()));

			Set<String> versioned = new HashSet<String>();
			try (ExtendedConnection con = server.getService("JDBCDataSource", JDBCDataSource.class).getConnection(true);
					Statement stmt = con.createStatement();
					ResultSet rs = stmt.executeQuery("SELECT serviceName, version FROM SchemaVersions"))
			{
				// Only rows with a version above zero are collected, so a store listed with
				// version 0 stays out of the set.
				while (rs.next())
					if (rs.getInt(2) > 0)
						versioned.add(rs.getString(1));
			}
			// containsAll allows further rows in the table; the message supplier prints the set
			// actually found when a name is missing.
			assertTrue(versioned.containsAll(Set.of("AbstractJDBCDataSource", "ProcessManager", "ProcessRepository", "ActivityRepository",
					"DataManager", "GlobalProvider", "ResModelManager", "OrgModelManager", "WorklistManager", "ExecutionHistory")), versioned::toString);

		}
	}
}
