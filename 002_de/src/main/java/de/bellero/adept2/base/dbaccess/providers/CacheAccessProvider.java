/*
 * Supplies database-specific SQL and behaviour for the InterSystems Caché dialect on top of the
 * default provider. It maps JDBC types to column types, rewrites national character types before
 * formatting values, and classifies SQLExceptions by vendor error code alone. Table rename is done
 * by copying: create the new table, move keys and indexes, copy the rows, recreate foreign keys,
 * then drop the old table. Sequences are tables with an IDENTITY column, where each id comes from
 * an insert; the inherited cleanup runs periodically and on terminate. Lock timeouts are given in
 * milliseconds but applied in whole seconds, rounded up.
 */
package de.bellero.adept2.base.dbaccess.providers;

import de.bellero.adept2.base.dbaccess.DatabaseName;
import de.bellero.adept2.base.dbaccess.DbUpdateTools;
import de.bellero.adept2.base.dbaccess.DefaultDBAccessProvider;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.base.dbaccess.MetaDataTools;
import de.bellero.adept2.base.dbaccess.ParentToChildConnection;
import de.bellero.adept2.base.dbaccess.SQLTools;
import de.bellero.adept2.base.dbaccess.model.ForeignKey;
import de.bellero.adept2.base.dbaccess.model.Index;
import de.bellero.adept2.base.dbaccess.model.PrimaryKey;
import de.bellero.adept2.base.dbaccess.model.UniqueConstraint;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.types.Pair;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

/**
 * The CACHE access provider.
 */
public class CacheAccessProvider extends DefaultDBAccessProvider {

	/**
	 * A sequence is a one-column table whose IDENTITY value supplies the ids; NEXT_ID inserts a
	 * row to draw the next one.
	 */
	private final static String CREATE_SEQUENCE = "CREATE TABLE %s (id INTEGER NOT NULL IDENTITY)";
	private final static String DROP_SEQUENCE   = "DROP TABLE %s";
	private final static String NEXT_ID         = "INSERT INTO %s DEFAULT VALUES";

	@Override
	public DatabaseName getDatabaseName() {
		return DatabaseName.CACHE;
	}

	@Override
	public boolean isSupportedConnectionURL(String subProtocol, String subName) {
		// Matching is on the JDBC sub-protocol only, ignoring case; the sub-name is not consulted.
		return "Cache".equalsIgnoreCase(subProtocol);
	}

	@Override
	public boolean supportsIntersect() {
		return false;
	}

        @Override
        public String getCurrentSchema(Connection con) throws SQLException {
            // Always reports SQLUSER, whatever the connection's actual schema.
            return "SQLUSER";
        }
	
	@Override
	public String getTimeDifference(String column, long seconds) {
		// Builds the expression directly, e.g. column "t" and seconds 60 give "DATEADD(ss, 60,
		// t)".
		StringBuilder sb=new StringBuilder();
		sb.append("DATEADD(ss, ");
		sb.append(seconds);
		sb.append(", ");
		sb.append(column);
		sb.append(')');
		return sb.toString();
	}

	@Override
	public String getCorrespondingDBType(int jdbcTypeCode, int size, int scale) {
		checkTypeSizeAndScale(jdbcTypeCode, size, scale);
		String ret = null;
		switch(jdbcTypeCode) {
			case Types.LONGNVARCHAR:
			case Types.NCHAR:
			case Types.NVARCHAR:
			case Types.LONGVARCHAR:
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.CLOB:
			case Types.NCLOB:
				// A negative size means none was given and is replaced by 1820565, which is below
				// the threshold, so it ends up as VARCHAR.
				if (0 > size) {
					size = 1820565;
				}
				// large character types are left to the default mapping, all others become VARCHAR
				if (1820566 < size) {
					ret = super.getCorrespondingDBType(jdbcTypeCode, size, scale);
					break;
				}
				ret = super.getCorrespondingDBType(Types.VARCHAR, size, scale);
				break;
			case Types.LONGVARBINARY:
			case Types.VARBINARY:
			case Types.BINARY:
			case Types.BLOB:
				// The same scheme as for characters: a missing size becomes 3641131 and maps to
				// VARBINARY, and only sizes above 3641132 keep their own type.
				if (0 > size) {
					size = 3641131;
				}
				// large binary types are left to the default mapping, all others become VARBINARY
				if (3641132 < size) {
					ret = super.getCorrespondingDBType(jdbcTypeCode, size, scale);
					break;
				}
				ret = super.getCorrespondingDBType(Types.VARBINARY, size, scale);
				break;
			case Types.BOOLEAN: ret = "BIT";
			           break;
			case Types.TIME: ret = "TIME";
			           break;
			case Types.TIMESTAMP: ret = "TIMESTAMP";
			           break;
			default:
				ret = super.getCorrespondingDBType(jdbcTypeCode, size, scale);
		}
		return ret;
	}
	
	@Override
	public String formatValue(Object value, int typeCode) {
		// convert some not supported types
		switch(typeCode)  {
		case Types.LONGNVARCHAR: typeCode = Types.LONGVARCHAR; break;
		case Types.NCHAR:        typeCode = Types.CHAR;        break;
		case Types.NVARCHAR:     typeCode = Types.VARCHAR;     break;
		case Types.NCLOB:        typeCode = Types.CLOB;        break;
		}
		return super.formatValue(value, typeCode);
	}

	@Override
	public void renameTable(ExtendedConnection con, String oldName, String newName) throws SQLException {
		ArgChecks.notNull(con, "con");
		ArgChecks.notEmpty(oldName, "oldName");
                ArgChecks.notEmpty(newName, "newName");

		DatabaseMetaData meta = con.getMetaData();
		String catalog = con.getCatalog();
		String schema = con.getSchema();
                DatabaseName dbName = con.getDatabaseName();


		// Only oldName is adjusted to the metadata's identifier case, because the metadata lookups
		// below use it.
		oldName = MetaDataTools.adjustIdentifierCase(meta, oldName);

		// collect columns
		List<Pair<String, Boolean>> columns = new ArrayList<Pair<String, Boolean>>();
		ResultSet rs = null;
		try {
			rs = meta.getColumns(catalog, schema, oldName, null);
			while(rs.next()) {
				String name = rs.getString("COLUMN_NAME");
				int nullable = rs.getInt("NULLABLE");
				// Every column that is not strictly columnNoNulls counts as nullable, so
				// columnNullableUnknown also omits NOT NULL.
				columns.add(new Pair<String, Boolean>(name, Boolean.valueOf(nullable != DatabaseMetaData.columnNoNulls)));
			}
			rs = JDBCTools.close(rs);
		} finally {
			JDBCTools.closeQuietly(rs);
		}
		// create new table
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE ").append(newName);
		sql.append('(');
		for(Pair<String, Boolean> column : columns) {
			sql.append(column.getFirst()).append(' ');
			// Each column's type string is taken from the old table, so the copy keeps the
			// original column types.
			sql.append(getColumnTypeString(con, oldName, column.getFirst()));
			if(!column.getSecond().booleanValue()) {
				sql.append(" NOT NULL");
			}
			sql.append(", ");
		}
		if(columns.size() > 0) {
			// Removes the trailing ", " left after the last column; with no columns this leaves an
			// empty "()".
			sql.delete(sql.length() - 2, sql.length());
		}
		sql.append(')');
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement(sql.toString());
			stmt.execute();
			stmt = JDBCTools.close(stmt);
		} finally {
			JDBCTools.closeQuietly(stmt);
		}

		//Read keys and indexes
		PrimaryKey pk = MetaDataTools.readPrimaryKey(meta, catalog, schema, oldName);
		ForeignKey[] expKeys = MetaDataTools.readExportedKeys(meta, catalog, schema, oldName);
		ForeignKey[] impKeys = MetaDataTools.readForeignKeys(meta, catalog, schema, oldName);
		Set<Index> indexes = MetaDataTools.readIndexes(meta, catalog, schema, oldName);
		UniqueConstraint[] ucs = MetaDataTools.readUniqueConstraints(dbName, meta, catalog, schema, oldName);

		// Drop keys
		List<String> sqls = DbUpdateTools.updateConstraints(con, null, pk, Collections.<ForeignKey> emptyList(), Collections.<ForeignKey> emptyList(), null);

		pk.setTable(newName);
		for(ForeignKey fk : expKeys) {
			fk.setPkTable(newName);
			// fix keys on same table
			if(oldName.equalsIgnoreCase(fk.getTable())) {
				fk.setTable(newName);
			}
		}
		for(ForeignKey fk : impKeys) {
			fk.setTable(newName);
			// fix keys on same table
			if(oldName.equalsIgnoreCase(fk.getPkTable())) {
				fk.setPkTable(newName);
			}
		}
		for(Index ind : indexes) {
			ind.setTable(newName);
		}
		Map<String, String[]> ucMap = new HashMap<String, String[]>(ucs.length);
		for (UniqueConstraint uc : ucs) {
			ucMap.put(uc.getName(), uc.getColumns());
		}
		// Create all keys and indexes
		sqls = DbUpdateTools.updateConstraints(con, sqls, pk, null, null, ucMap);
		sqls = DbUpdateTools.updateIndexes(dbName, sqls, meta, catalog, schema, newName, indexes, true);

		// fill table
		sqls.add(String.format("INSERT INTO %s SELECT * FROM %s", newName, oldName));
		SQLTools.executeSQLStatements(con, sqls, false);
		// Create FKs
		sqls = DbUpdateTools.updateConstraints(con, null, pk, Arrays.asList(expKeys), Arrays.asList(impKeys), null);
		// drop old table
		sqls.add(String.format("DROP TABLE %s", oldName));
		// The old table is dropped last, after all keys that referenced it point to the new name.
		SQLTools.executeSQLStatements(con, sqls, false);
	}

	@Override
	public void updateColumnType(ExtendedConnection con, String tableName, String columnName, String correspondingDbType) throws SQLException {
		ArgChecks.notNull(con, "con");
		ArgChecks.notEmpty(tableName, "tableName");
		ArgChecks.notEmpty(columnName, "columnName");
		ArgChecks.notEmpty(correspondingDbType, "correspondingDbType");

		// The type string is used verbatim in the statement.
		String alter = String.format("ALTER TABLE %s ALTER COLUMN %s %s", tableName, columnName, correspondingDbType);
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement(alter);
			stmt.execute();
			stmt = JDBCTools.close(stmt);
		}
		finally {
			JDBCTools.closeQuietly(stmt);
		}
	}
	
	@Override
	public boolean isTableMissing(SQLException ex) {
		// Each of these checks inspects only the vendor error code; the SQLState is ignored.
		return ex.getErrorCode() == 30;
	}

	@Override
	public boolean isUniqueViolation(SQLException ex) {
		return ex.getErrorCode() == 119 || ex.getErrorCode() == 120 || ex.getErrorCode() == 125;
	}

	@Override
	public boolean isForeignKeyViolation(SQLException ex) {
		return ex.getErrorCode() >= 121 && ex.getErrorCode() <= 124 || ex.getErrorCode() == 127;
	}

	@Override
	public boolean isLockTimeout(SQLException ex) {
		return ex.getErrorCode() == 110 || ex.getErrorCode() == 114;
	}

	@Override
	public boolean isSyntaxError(SQLException ex) {
		return 1 == ex.getErrorCode() || 25 == ex.getErrorCode();
	}

	/**
	 * Creates the sequence.
	 * 
	 * @param stmt
	 *            the already open statement (to the sequence database) to use
	 * @param sequenceName
	 *            the name of the new sequence
	 * @param start
	 *            the first value of the new sequence
	 * @param increment
	 *            the increment of the sequence, only 1 is supported
	 * @throws SQLException
	 */
	@Override
	protected void createSequence(Statement stmt, String sequenceName, long start, long increment) throws SQLException {
		// Param check
		ArgChecks.notNull(sequenceName, "sequenceName");
		// Identity columns step by one, so any other increment is refused.
		if(increment != 1L) {
			throw new IllegalArgumentException("only increments of 1 are supported");
		}

		String tableName = getTableNameForSequence(sequenceName);
		String sql = String.format(CREATE_SEQUENCE, tableName);
		stmt.executeUpdate(sql);
		// Advancing to the start value means drawing start - 1 ids beforehand; e.g. start 5 runs
		// the insert four times, and start 0 or 1 inserts nothing.
		if(start > 1) {
			sql = String.format(NEXT_ID, tableName);
			for(int i = 1; i < start; i++){
				stmt.execute(sql);
			}
		}
	}

	/**
	 * Drops the sequence.
	 * 
	 * @param stmt
	 *            the already open statement (to the sequence database) to use
	 * @param sequenceName
	 *            the name of the sequence to drop
	 * @throws SQLException
	 */
	@Override
	protected void dropSequence(Statement stmt, String sequenceName) throws SQLException {
		String tableName = getTableNameForSequence(sequenceName);
		stmt.execute(String.format(DROP_SEQUENCE, tableName));
	}

	@Override
	public long nextID(ExtendedConnection connection, String sequenceName) throws SQLException {
		// Param check
		ArgChecks.notNull(connection, "connection");
		ArgChecks.notNull(sequenceName, "sequenceName");

		// The sequence name is mapped to its backing table with the same helper that create, drop
		// and exists use, so all of them address the same table.
		String tableName = getTableNameForSequence(sequenceName);
		// Asks for id
		Statement stmt = null;
		ResultSet rs = null;
		try {
			String query = String.format(NEXT_ID, tableName);
			// The id is the generated key of the new row, not a read of the table.
			stmt = connection.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
			((PreparedStatement) stmt).executeUpdate();
			rs = stmt.getGeneratedKeys();
			rs.next();
			long id = rs.getLong(1);
			rs = JDBCTools.close(rs);
			stmt = JDBCTools.close(stmt);
			// Every maxSeqCount-th id triggers the inherited cleanup of the sequence table; e.g.
			// with maxSeqCount 1000, ids 1000, 2000 and so on run it.
			if(0 == id % maxSeqCount) {
				stmt = connection.createStatement();
				super.cleanSequence(stmt, tableName);
				stmt = JDBCTools.close(stmt);
			}
			return id;
		} finally {
			JDBCTools.closeQuietly(stmt, rs);
		}
	}

	@Override
	public void lockTable(ExtendedConnection con, String tableName, long timeout) throws SQLException, TimeoutException {
		// param check
		ArgChecks.notNull(con, "con");
		ArgChecks.notNull(tableName, "tableName");
		// An explicit transaction is required, since with auto commit the lock would not be held.
		ArgChecks.check(con.getAutoCommit(), "con", "Auto Commit is not allowed");

		// lock table
		Statement stmt = null;
		String wait = "";
		if (timeout >= 0) {
		    // Milliseconds are rounded up to whole seconds, e.g. 1500 gives WAIT 2 and 0 gives
		    // WAIT 0; a negative timeout uses Long.MAX_VALUE.
		    wait = String.format(" WAIT %d", (long) Math.ceil(timeout/1000.0)); 
		} else if (timeout < 0) {
                    wait = String.format(" WAIT %d", (long) Math.ceil(Long.MAX_VALUE/1000.0)); 
		}
		try {
			stmt = con.createStatement();
			try {
				String query = String.format("LOCK TABLE %s IN EXCLUSIVE MODE%s", tableName, wait);
				stmt.execute(query);
			} catch(SQLException sqle) {
				// A lock-timeout error becomes a TimeoutException naming the table and the
				// requested timeout, while every other SQLException is rethrown unchanged.
				if (isLockTimeout(sqle)) {
					String msg = String.format("Retrieved a timeout while trying to acquire the table lock '%s' with a timeout of %d.", tableName, timeout);
					throw new TimeoutException(msg);
				} else {
					throw sqle;
				}
			}
			stmt = JDBCTools.close(stmt);
		} finally {
			JDBCTools.closeQuietly(stmt);
		}
	}

	@Override
	public boolean sequenceExists(ExtendedConnection connection, String sequenceName) throws SQLException {
		// Param check
		ArgChecks.notNull(connection, "connection");
		ArgChecks.notNull(sequenceName, "sequenceName");

		String tableName = getTableNameForSequence(sequenceName);
		return connection.tableExists(tableName);
	}

	@Override
	public long setLockTimeout(ExtendedConnection con, long timeout) throws SQLException {
		Statement stmt = null;
		try {
			if (timeout < 0) {
				timeout = Long.MAX_VALUE;
			}
			// Rounded up to whole seconds, and the millisecond value actually applied is returned,
			// e.g. 2500 becomes 3 seconds and returns 3000.
			long ret = (long) Math.ceil(timeout/1000.0);
			stmt = con.createStatement();
			stmt.executeUpdate("SET OPTION LOCK_TIMEOUT = "+ret);
			stmt = JDBCTools.close(stmt);
			return ret*1000;
		} finally {
			JDBCTools.closeQuietly(stmt);
		}
	}
	
	@Override
	public void setDefaultLockTimeout (ExtendedConnection con) throws SQLException {
	    // The default is ten seconds, passed in milliseconds.
	    setLockTimeout(con, 10 * 1000);
	}

	@Override
    protected String createRecursionTableInternal(ExtendedConnection connection, String[] selectAttributes, String [] rootAttributes, String tableName,
                                                           String startCondition, ParentToChildConnection[] parentToChildConnections, Integer maxDepth) throws SQLException {
	    // The recursion table is always built by the generic table-based implementation.
	    return createRecursionTable(connection, selectAttributes, rootAttributes, tableName, startCondition, parentToChildConnections, maxDepth);
    }

    @Override
    public void dropRecursionTable(ExtendedConnection connection, String tableName) throws SQLException {
        dropRecursionTableTable(connection, tableName);
    }

    @Override
    public void terminate(ExtendedConnection con) {
        // Sequence cleanup runs before the inherited terminate, while the connection is still
        // usable.
        super.cleanSequences(con);
        super.terminate(con);
    }
}
