package de.bellero.adept2.base.dbaccess;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;

/**
 * The database management systems known to the database access layer, each with the class name of
 * its {@link DBAccessProvider} (<code>null</code> where no provider is shipped).
 */
public enum DatabaseName {

	/** Microsoft Azure SQL Database. */
	AZURE("de.bellero.adept2.base.dbaccess.providers.AzureSQLAccessProvider"),

	/** InterSystems Cach&eacute;. */
	CACHE("de.bellero.adept2.base.dbaccess.providers.CacheAccessProvider"),

	/** IBM DB2. */
	DB2("de.bellero.adept2.base.dbaccess.providers.DB2AccessProvider"),

	/** Apache Derby. */
	DERBY("de.bellero.adept2.base.dbaccess.providers.DerbyAccessProvider"),

	/** H2 (no provider). */
	H2(null),

	/** HSQLDB (no provider). */
	HSQL(null),

	/** Oracle. */
	ORACLE("de.bellero.adept2.base.dbaccess.providers.OracleAccessProvider"),

	/** PostgreSQL. */
	POSTGRES("de.bellero.adept2.base.dbaccess.providers.PostgreSQLAccessProvider"),

	/** Microsoft SQL Server. */
	SQL_SERVER("de.bellero.adept2.base.dbaccess.providers.SQLServerAccessProvider");

	/** The engine edition SQL Server reports for an Azure SQL database. */
	private static final int AZURE_ENGINE_EDITION = 5;

	/** The fully qualified class name of the access provider. */
	private final String providerClass;

	/**
	 * providerClass is null for databases without a shipped provider (H2, HSQL).
	 */
	private DatabaseName(String providerClass) {
		this.providerClass = providerClass;
	}

	/**
	 * @return The fully qualified class name of the {@link DBAccessProvider} of this database, or
	 *         <code>null</code> if there is none.
	 */
	public String getProviderClass() {
		return this.providerClass;
	}

	/**
	 * Determines the database management system behind a connection from the product name its meta
	 * data reports.
	 * 
	 * @param con
	 *            An open connection.
	 * @return The database name or <code>null</code> if the product is unknown.
	 * @throws SQLException
	 *             If the meta data cannot be read.
	 */
	public static DatabaseName getDatabaseName(Connection con) throws SQLException {
		DatabaseMetaData metaData = con.getMetaData();
		String product = metaData.getDatabaseProductName();
		// A driver that reports no product name gives null instead of a NullPointerException
		// below.
		if (product == null) {
			return null;
		}
		// Locale.ENGLISH keeps the lower casing independent of the default locale, so the checks
		// below match.
		String name = product.toLowerCase(Locale.ENGLISH);

		DatabaseName ret;
		// The first match wins, so order matters. DB2, H2 and HSQL must begin with their name,
		// while the others may contain it anywhere.
		if (name.contains("derby")) {
			ret = DERBY;
		} else if (name.contains("postgres")) {
			ret = POSTGRES;
		} else if (name.contains("oracle")) {
			ret = ORACLE;
		} else if (name.startsWith("db2")) {
			ret = DB2;
		} else if (name.contains("sql server")) {
			// Azure SQL Database also reports itself as SQL Server, so only an extra query on the
			// connection tells them apart.
			ret = isAzure(con) ? AZURE : SQL_SERVER;
		} else if (name.startsWith("cach") || name.contains("intersystems")) {
			ret = CACHE;
		} else if (name.startsWith("h2")) {
			ret = H2;
		} else if (name.startsWith("hsql")) {
			ret = HSQL;
		} else {
			// An unknown product gives null rather than an exception.
			ret = null;
		}
		return ret;
	}

	/**
	 * Asks a SQL Server connection for its engine edition, which tells Azure SQL Database apart.
	 */
	private static boolean isAzure(Connection con) {
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.createStatement();
			rs = stmt.executeQuery("SELECT CAST(SERVERPROPERTY('EngineEdition') AS INT)");
			// An empty result counts as not Azure.
			boolean ret = rs.next() && rs.getInt(1) == AZURE_ENGINE_EDITION;
			rs = JDBCTools.close(rs);
			stmt = JDBCTools.close(stmt);
			return ret;
		} catch (SQLException ex) {
			// a server that cannot tell its edition is an ordinary SQL Server
			return false;
		} finally {
			// Runs on every path, including after an SQLException, when the explicit closes above
			// were skipped.
			JDBCTools.closeQuietly(stmt, rs);
		}
	}
}
