package de.bellero.adept2.base.dbaccess;

import static org.junit.jupiter.api.Assertions.*;

import de.bellero.adept2.base.dbaccess.updatemanager.DbUpdateManager;
import de.bellero.adept2.base.dbaccess.updatemanager.UpdateException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.registry.TestPlatform;
import de.bellero.adept2.core.transactionmanager.GlobalTransactionManager;
import de.bellero.adept2.core.transactionmanager.TransactionUnknownException;
import de.bellero.adept2.core.transactionmanager.TxManager;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The database rules the SQL stores rest on, on the Derby database of the shipped configuration: the create scripts
 * with their type and sequence markers, the schema updates of a service, the classification of database errors and
 * the rollback of transactions not finished.
 */
class DatabaseRulesTest
{
	@TempDir
	static Path				dataDir;
	static TestPlatform		server;
	static JDBCDataSource	dataSource;

	@BeforeAll
	static void startServer() throws Exception
	{
		server = TestPlatform.startServer(dataDir);
		dataSource = server.getService("JDBCDataSource", JDBCDataSource.class);
		try (ExtendedConnection con = dataSource.getConnection(false))
		{
			SQLTools.runSQLScript(con, new ByteArrayInputStream(("-- the test table; with a comment\n"
					+ "CREATE TABLE RuleTest (id {type BIGINT} NOT NULL PRIMARY KEY, name {type VARCHAR(40)}) /* ; */;\n"
					+ "INSERT INTO RuleTest VALUES (1, 'a;b ''c''');\n{createSeq \"RuleTestId\" start=5 increment=2}")
					.getBytes(StandardCharsets.UTF_8)));
			con.commit();
		}
	}

	@AfterAll
	static void stopServer()
	{
		if (null != server)
			server.close();
	}

	static int count(ExtendedConnection con, String where) throws SQLException
	{
		try (Statement stmt = con.createStatement(); ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM RuleTest WHERE " + where))
		{
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	void scriptMarkersGiveTablesAndSequences() throws Exception
	{
		try (ExtendedConnection con = dataSource.getConnection(false))
		{
			assertEquals(1, count(con, "name = 'a;b ''c'''"));
			assertEquals(5L, con.nextID("RuleTestId"));
			assertEquals(7L, con.nextID("RuleTestId"));
			assertThrows(SQLException.class, () -> SQLTools.runSQLScript(con,
					new ByteArrayInputStream("CREATE TABLE Bad (id {type NOSUCHTYPE})".getBytes(StandardCharsets.UTF_8))));
			assertFalse(con.tableExists("Bad"));
		}
	}

	@Test
	void databaseErrorsAreClassified() throws Exception
	{
		try (ExtendedConnection con = dataSource.getConnection(false); Statement stmt = con.createStatement())
		{
			assertTrue(con.isUniqueViolation(assertThrows(SQLException.class, () -> stmt.executeUpdate("INSERT INTO RuleTest VALUES (1, 'x')"))));
			assertTrue(con.isTableMissing(assertThrows(SQLException.class, () -> stmt.executeQuery("SELECT * FROM NoSuchTable"))));
			assertTrue(con.isSyntaxError(assertThrows(SQLException.class, () -> stmt.executeQuery("SELEC 1"))));
			assertFalse(con.isUniqueViolation(assertThrows(SQLException.class, () -> stmt.executeQuery("SELECT * FROM NoSuchTable"))));
		}
	}

	@Test
	void schemaUpdatesRunInOrderAndAFailedOneLeavesTheVersion() throws Exception
	{
		DbUpdateManager manager = new DbUpdateManager(DatabaseRulesTest.class, Logger.getLogger("test"));
		manager.registerUpdate(update(-1, 1, "CREATE TABLE RuleUpdate (id BIGINT)"));
		manager.registerUpdate(update(1, 2, "ALTER TABLE RuleUpdate ADD COLUMN name VARCHAR(10)"));
		assertThrows(IllegalArgumentException.class, () -> manager.registerUpdate(update(1, 3, "")));
		try (ExtendedConnection con = dataSource.getConnection(false))
		{
			con.setAutoCommit(false);
			manager.performUpdates(con);
			assertEquals(2, con.getSchemaVersion("DatabaseRulesTest"));
			assertTrue(con.columnExists("name", "RuleUpdate"));

			manager.registerUpdate(update(2, 3, "CREATE TABLE RuleFailed (id BIGINT)", "no SQL"));
			assertThrows(UpdateException.class, () -> manager.performUpdates(con));
			assertEquals(2, con.getSchemaVersion("DatabaseRulesTest"));
			assertFalse(con.tableExists("RuleFailed"));

			// no update starts at the stored version
			con.setSchemaVersion("DatabaseRulesTest", 0);
			assertThrows(UpdateException.class, () -> manager.performUpdates(con));
			con.commit();
		}
	}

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

	@Test
	void transactionNotFinishedIsRolledBack() throws Exception
	{
		TxManager<SessionToken> tx = server.getService("GlobalTransactionManager", GlobalTransactionManager.class).getTxManager(dataSource);
		SessionToken session = server.getSession();
		assertThrows(TransactionUnknownException.class, () -> tx.commitTransaction(session));

		// each level is finished and closed; a nested level shares the transaction, so its finish commits nothing
		insert(tx.startTransaction(session, false), 10);
		insert(tx.startTransaction(session, false), 11);
		tx.finishTransaction(session);
		tx.closeTransaction(session);
		tx.closeTransaction(session);
		// a hierarchical level closed unfinished is rolled back alone
		insert(tx.startTransaction(session, false, true), 20);
		insert(tx.startTransaction(session, false, true), 21);
		tx.closeTransaction(session);
		tx.finishTransaction(session);
		tx.closeTransaction(session);
		try (ExtendedConnection con = dataSource.getConnection(true))
		{
			assertEquals(0, count(con, "id BETWEEN 10 AND 19"));
			assertEquals(1, count(con, "id >= 20"));
		}
	}

	static void insert(ExtendedConnection con, int id) throws SQLException
	{
		try (Statement stmt = con.createStatement())
		{
			stmt.executeUpdate("INSERT INTO RuleTest VALUES (" + id + ", 'tx')");
		}
	}
}
