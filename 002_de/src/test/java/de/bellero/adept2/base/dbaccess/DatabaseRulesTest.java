/*
 * Tests start one platform for the whole class in a temporary directory and share one connection
 * from its JDBCDataSource service. One test runs a script with type and sequence markers through
 * SQLTools.runSQLScript, then reads back the row and draws from the sequence. Another registers
 * schema updates with a DbUpdateManager and checks the stored schema version after a good run, a
 * failing run and a run from a version that no update starts at. A third test starts its own Derby
 * network server on a free port, then starts and shuts down a data source set to that port, and
 * checks that the server still answers.
 */
package de.bellero.adept2.base.dbaccess;

import static org.junit.jupiter.api.Assertions.*;

import de.bellero.adept2.base.configuration.ConfigurationDescriptionTools;
import de.bellero.adept2.base.dbaccess.providers.DerbyEmbeddedNetworkServerDataSource;
import de.bellero.adept2.base.dbaccess.updatemanager.DbUpdateManager;
import de.bellero.adept2.base.dbaccess.updatemanager.UpdateException;
import de.bellero.adept2.core.registry.TestPlatform;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Logger;

import org.apache.commons.configuration2.BaseConfiguration;
import org.apache.derby.drda.NetworkServerControl;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * How the SQL stores build their schema, on the Derby database of the shipped configuration: the create scripts with
 * their type and sequence markers, and the schema updates of a service, run in order, a failed one rolled back.
 */
class DatabaseRulesTest
{
	/**
	 * The directory is static so that the platform started once before all tests can keep its data
	 * there until the last test ends.
	 */
	@TempDir
	static Path					dataDir;
	static TestPlatform			server;
	static ExtendedConnection	con;

	@BeforeAll
	static void startServer() throws Exception
	{
		server = TestPlatform.startServer(dataDir);
		// This one connection is shared by the tests that write to the database, and each of them
		// ends with a rollback, so uncommitted work does not carry over into the next test.
		con = server.getService("JDBCDataSource", JDBCDataSource.class).getConnection(false);
	}

	@AfterAll
	static void stopServer() throws SQLException
	{
		// The connection is closed before the platform that provides it is stopped.
		con.close();
		server.close();
	}

	@Test
	void scriptMarkersGiveTablesAndSequences() throws Exception
	{
		// The semicolons in the line comment, in the block comment and inside the quoted literal
		// must not split statements, and the doubled quotes stand for one quote each, so the row
		// must read back as a;b 'c'.
		SQLTools.runSQLScript(con, script("-- the test table; with a comment\n"
				+ "CREATE TABLE RuleTest (id {type BIGINT} NOT NULL PRIMARY KEY, name {type VARCHAR(40)}) /* ; */;\n"
				+ "INSERT INTO RuleTest VALUES (1, 'a;b ''c''');\n{createSeq \"RuleTestId\" start=5 increment=2}"));
		// Committing keeps the table and the sequence after the rollback at the end of the test.
		con.commit();
		try (Statement stmt = con.createStatement(); ResultSet rs = stmt.executeQuery("SELECT name FROM RuleTest WHERE id = 1"))
		{
			assertTrue(rs.next());
			assertEquals("a;b 'c'", rs.getString(1));
		}
		// The sequence marker sets start=5 and increment=2, so the first two IDs are 5 and then 7.
		assertEquals(5L, con.nextID("RuleTestId"));
		assertEquals(7L, con.nextID("RuleTestId"));
		// An unknown type in a marker makes the script fail with an SQLException, and the table
		// must not be left behind.
		assertThrows(SQLException.class, () -> SQLTools.runSQLScript(con, script("CREATE TABLE Bad (id {type NOSUCHTYPE})")));
		assertFalse(con.tableExists("Bad"));
		con.rollback();
	}

	@Test
	void schemaUpdatesRunInOrderAndAFailedOneLeavesTheVersion() throws Exception
	{
		// The test reads the version back under the simple name of the class passed here.
		DbUpdateManager manager = new DbUpdateManager(DatabaseRulesTest.class, Logger.getLogger("test"));
		// The updates from -1 to 1 and from 1 to 2 form a chain, so one run of performUpdates ends
		// at version 2 with the added column.
		manager.registerUpdate(update(-1, 1, "CREATE TABLE RuleUpdate (id BIGINT)"));
		manager.registerUpdate(update(1, 2, "ALTER TABLE RuleUpdate ADD COLUMN name VARCHAR(10)"));
		// A second update that starts at version 1 is refused when it is registered, not when the
		// updates are run.
		assertThrows(IllegalArgumentException.class, () -> manager.registerUpdate(update(1, 3)));
		manager.performUpdates(con);
		assertEquals(2, con.getSchemaVersion("DatabaseRulesTest"));
		assertTrue(con.columnExists("name", "RuleUpdate"));
		// the failed update is rolled back as a whole
		manager.registerUpdate(update(2, 3, "CREATE TABLE RuleFailed (id BIGINT)", "no SQL"));
		assertThrows(UpdateException.class, () -> manager.performUpdates(con));
		assertEquals(2, con.getSchemaVersion("DatabaseRulesTest"));
		assertFalse(con.tableExists("RuleFailed"));
		// no update starts at the stored version
		con.setSchemaVersion("DatabaseRulesTest", 0);
		assertThrows(UpdateException.class, () -> manager.performUpdates(con));
		// The rollback also undoes the version that was set to 0.
		con.rollback();
	}

	/** a Derby network server that was running before the data source started is left running when the data source shuts down */
	@Test
	void aDerbyServerFoundRunningIsLeftToItsOwner() throws Exception
	{
		int port;
		// Binding to port 0 makes the system choose a free port. The socket is closed at once so
		// that Derby can bind that port.
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		NetworkServerControl owner = new NetworkServerControl(InetAddress.getLoopbackAddress(), port);
		owner.start(null);
		try
		{
			// Derby's start returns before the server accepts connections, so the test pings every
			// 100 ms for up to 10 seconds.
			for (long end = System.currentTimeMillis() + 10000; !pings(owner) && System.currentTimeMillis() < end;)
				Thread.sleep(100);
			BaseConfiguration conf = new BaseConfiguration();
			conf.setProperty("DerbyHost", InetAddress.getLoopbackAddress().getHostAddress());
			conf.setProperty("DerbyPort", port);
			// An in-memory database keeps this data source from writing to disk.
			conf.setProperty("ConnectionURL", "jdbc:derby:memory:foreignServer;create=true");
			DerbyEmbeddedNetworkServerDataSource dataSource = new DerbyEmbeddedNetworkServerDataSource(
					ConfigurationDescriptionTools.validateConfiguration(conf, DerbyEmbeddedNetworkServerDataSource.class, "DerbyServer"), null);
			dataSource.init(null, null);
			dataSource.start();
			dataSource.shutdown(false);
			// The server still answers after the data source has shut down, so the data source
			// left a server it did not start running.
			assertTrue(pings(owner));
		}
		finally
		{
			// The test stops the server it started itself, whether or not the checks passed.
			owner.shutdown();
		}
	}

	/**
	 * Any exception from ping counts as the server not running.
	 */
	static boolean pings(NetworkServerControl server)
	{
		try
		{
			server.ping();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	static ByteArrayInputStream script(String text)
	{
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Builds an anonymous update from one version to another that runs the given statements in
	 * order on one Statement. With no statements it does nothing, which is all the registration
	 * check at the duplicate start needs. Any SQLException is passed on to the update manager.
	 */
	static DbUpdateManager.Update update(int from, int to, String... statements)
	{
		return new DbUpdateManager.Update(from, to)
		{
			@Override
			public void performUpdate(ExtendedConnection con) throws SQLException
			{
				try (Statement stmt = con.createStatement())
				{
					for (String sql : statements)
						stmt.execute(sql);
				}
			}
		};
	}
}
