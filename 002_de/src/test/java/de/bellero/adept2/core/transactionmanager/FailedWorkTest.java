/*
 * Starts one server for the class and creates table RuleTest with row 1 before the tests. One test
 * provokes three kinds of SQL error and checks the connection's classifiers; the other drives the
 * transaction manager through shared and hierarchical levels and checks which rows survive.
 */
package de.bellero.adept2.core.transactionmanager;

import static org.junit.jupiter.api.Assertions.*;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.registry.TestPlatform;

import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * How the SQL stores see failed work, on the Derby database of the shipped configuration: database errors are
 * classified, and a transaction level that is not finished is rolled back.
 */
class FailedWorkTest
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
			execute(con, "CREATE TABLE RuleTest (id BIGINT NOT NULL PRIMARY KEY)", "INSERT INTO RuleTest VALUES (1)");
			// The explicit commit makes the table and its row visible to the connections the tests
			// open later.
			con.commit();
		}
	}

	@AfterAll
	static void stopServer()
	{
		// server stays null if the start failed, and this guard keeps that from becoming a second
		// error.
		if (null != server)
			server.close();
	}

	@Test
	void databaseErrorsAreClassified() throws Exception
	{
		try (ExtendedConnection con = dataSource.getConnection(false); Statement stmt = con.createStatement())
		{
			// Row 1 comes from the setup, so inserting it again breaks the primary key.
			assertTrue(con.isUniqueViolation(assertThrows(SQLException.class, () -> stmt.execute("INSERT INTO RuleTest VALUES (1)"))));
			SQLException missing = assertThrows(SQLException.class, () -> stmt.execute("SELECT * FROM NoSuchTable"));
			assertTrue(con.isTableMissing(missing));
			assertFalse(con.isUniqueViolation(missing));
			assertTrue(con.isSyntaxError(assertThrows(SQLException.class, () -> stmt.execute("SELEC 1"))));
			con.rollback();
		}
	}

	@Test
	void transactionNotFinishedIsRolledBack() throws Exception
	{
		TxManager<SessionToken> tx = server.getService("GlobalTransactionManager", GlobalTransactionManager.class).getTxManager(dataSource);
		SessionToken session = server.getSession();
		// No level has been started yet, so the session has no transaction to commit.
		assertThrows(TransactionUnknownException.class, () -> tx.commitTransaction(session));
		// each level is finished and closed; a nested level shares the transaction, so its finish commits nothing
		execute(tx.startTransaction(session, false), "INSERT INTO RuleTest VALUES (10)");
		execute(tx.startTransaction(session, false), "INSERT INTO RuleTest VALUES (11)");
		// Only the inner level is finished; the outer one is then closed unfinished, which rolls
		// back rows 10 and 11.
		tx.finishTransaction(session);
		tx.closeTransaction(session);
		tx.closeTransaction(session);
		// a hierarchical level closed unfinished is rolled back alone
		execute(tx.startTransaction(session, false, true), "INSERT INTO RuleTest VALUES (20)");
		execute(tx.startTransaction(session, false, true), "INSERT INTO RuleTest VALUES (21)");
		tx.closeTransaction(session);
		tx.finishTransaction(session);
		tx.closeTransaction(session);
		try (ExtendedConnection con = dataSource.getConnection(true); Statement stmt = con.createStatement();
				ResultSet rs = stmt.executeQuery("SELECT id FROM RuleTest WHERE id > 1"))
		{
			// Rows 10, 11 and 21 were rolled back with their unfinished levels, so 20 is the only
			// row above 1.
			assertTrue(rs.next());
			assertEquals(20, rs.getInt(1));
			assertFalse(rs.next());
		}
	}

	/**
	 * Runs the statements in order on one Statement, which is closed afterwards while the
	 * connection stays open.
	 */
	static void execute(ExtendedConnection con, String... statements) throws SQLException
	{
		try (Statement stmt = con.createStatement())
		{
			for (String sql : statements)
				stmt.execute(sql);
		}
	}
}
