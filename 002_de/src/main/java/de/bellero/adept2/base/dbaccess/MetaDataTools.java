package de.bellero.adept2.base.dbaccess;

import de.bellero.adept2.base.dbaccess.model.ForeignKey;
import de.bellero.adept2.base.dbaccess.model.Index;
import de.bellero.adept2.base.dbaccess.model.PrimaryKey;
import de.bellero.adept2.base.dbaccess.model.UniqueConstraint;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.types.Pair;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Offers utility methods for meta data processing.
 */
public final class MetaDataTools {

	/**
	 * Read the exported keys, i.e. the foreign keys referencing the specified primary key table.
	 * 
	 * @param metaData The JDBC meta data to use; must not be <code>null</code>.
	 * @param catalog The name of the catalog of the specified primary key table, which may be a null value.
	 * @param schema The name of the schema of the specified primary key table, which may be <code>null</code>.
	 * @param pkTable The name of the primary key table: must not be <code>null</code> or blank.
	 * @return The exported keys referencing the specified primary key table; maybe empty.
	 * @throws SQLException
	 */
	public static ForeignKey[] readExportedKeys(DatabaseMetaData metaData, String catalog, String schema, String pkTable)
			throws SQLException
	{
		ArgChecks.notNull(metaData, "metaData");
		ArgChecks.notBlank(pkTable, "pkTable");

		// Metadata lookups match names as stored by the database, so the name is converted to the
		// stored case before querying.
		pkTable = adjustIdentifierCase(metaData, pkTable);

		ResultSet rs = null;
		try {
			// map the foregin key name to the foreign key
			Map<String, ForeignKey> fks = new HashMap<String, ForeignKey>();
			// get the foreign keys referencing the primary key
			rs = metaData.getExportedKeys(catalog, schema, pkTable);
			// iterate over the column column name table entries
			while (rs.next()) {
				// get the foreign key name
				String fkName = rs.getString("FK_NAME");
				// identify the foreign key by its foreign key table and its foreign key name
				String fkKey = rs.getString("FKTABLE_NAME") + '\0' + fkName;
				// try to get the foreign key identified by its foreign key table and name
				ForeignKey fk = fks.get(fkKey);
				// Rows are grouped by FKTABLE_NAME and FK_NAME; for a foreign key spanning several
				// columns, each further row appends one foreign key column and its matching primary
				// key column. This relies on the driver returning a key's rows in column order. A
				// driver reporting a null FK_NAME collects all unnamed keys of one foreign key table
				// under one entry of the HashMap.
				if (fk == null) { // the specified foreign key was not created, yet
					String fkTable = rs.getString("FKTABLE_NAME");
					short updateRule = rs.getShort("UPDATE_RULE");
					short deleteRule = rs.getShort("DELETE_RULE");
					String firstFkColumnName = rs.getString("FKCOLUMN_NAME");
					String firstPkColumnName = rs.getString("PKCOLUMN_NAME");
					// create the specified foreign key
					fk = new ForeignKey(fkName, fkTable, new String[] {firstFkColumnName}, pkTable,
							new String[] {firstPkColumnName});
					// set the on update and delete behavior
					fk.setUpdateRule(updateRule);
					fk.setDeleteRule(deleteRule);
					// map the foreign key table and name to the created foreign key
					fks.put(fkKey, fk);
				} else { // the specified foreign key already was created
					// add the next foreign key column and primary key column to the previously created foreign key
					String nextFkColumnName = rs.getString("FKCOLUMN_NAME");
					String nextPkColumnName = rs.getString("PKCOLUMN_NAME");
					// The foreign key and primary key column arrays grow in step, so index i of
					// one always pairs with index i of the other.
					fk.setColumns(ArrayTools.join(fk.getColumns(), new String[] {nextFkColumnName}));
					fk.setPkColumns(ArrayTools.join(fk.getPkColumns(), new String[] {nextPkColumnName}));
				}
			}
			// close the ResultSet object to release JDBC resources as soon as possible
			rs = JDBCTools.close(rs);
			// determine the result to return
			return ArrayTools.toArray(fks.values(), ForeignKey.class);
		}
		finally {
			JDBCTools.closeQuietly(rs);
		}
	}

	/**
	 * Read the primary key of the specified table.
	 * 
	 * @param metaData The JDBC meta data to use: must not be <code>null</code>.
	 * @param catalog The name of the catalog containing the specified table: may be <code>null</code>.
	 * @param schema The name of the schema containing the specified table: may be <code>null</code>.
	 * @param tableName The name of the table of which the primary key should be read: must not be <code>null</code> or blank.
	 * @return The primary key ot the specified table, which maybe <code>null</code>.
	 * @throws SQLException
	 */
	public static PrimaryKey readPrimaryKey(DatabaseMetaData metaData, String catalog, String schema, String tableName)
			throws SQLException
	{
		ArgChecks.notNull(metaData, "metaData");
		ArgChecks.notBlank(tableName, "tableName");

		// get the identifier case for the table name
		tableName = adjustIdentifierCase(metaData, tableName);

		ResultSet rs = null;
		try {
			String pkName = null;
			// A TreeMap keyed by KEY_SEQ returns the columns in key order even when the driver
			// lists the rows in another order, e.g. sequence numbers 2, 1 give the columns in the
			// order 1, 2.
			SortedMap<Short, String> pkColumnNames = new TreeMap<Short, String>();

			rs = metaData.getPrimaryKeys(catalog, schema, tableName);
			while (rs.next()) {
				// get the primary key name
				pkName = rs.getString("PK_NAME");
				// get the order of the primary key column
				short KEY_SEQ = rs.getShort("KEY_SEQ");
				// get the name of the primary key column
				String COLUMN_NAME = rs.getString("COLUMN_NAME");
				// store the column name identified by its order
				pkColumnNames.put(KEY_SEQ, COLUMN_NAME);
			}
			// close the result set to release JDBC resources as soon as possible
			rs = JDBCTools.close(rs);
			// check if a not empty primary key was found
			if (pkColumnNames.size() <= 0)
				return null;

			// pkName holds the value of the last row read; all rows of one primary key carry the
			// same name.
			return new PrimaryKey(pkName, tableName, ArrayTools.toArray(pkColumnNames.values(), String.class));
		}
		finally {
			JDBCTools.closeQuietly(rs);
		}
	}

	/**
	 * Read the foreign keys of the specified table.
	 * 
	 * @param metaData The JDBC meta data to use: must not be <code>null</code>.
	 * @param catalog The name of the catalog containing the specified table: may be <code>null</code>.
	 * @param schema The name of the schema containing the specified table: may be <code>null</code>.
	 * @param tableName The name of the table of which the foreign keys should be read: must not be <code>null</code> or blank.
	 * @return The foreign keys of the specified table.
	 * @throws SQLException
	 */
	public static ForeignKey[] readForeignKeys(DatabaseMetaData metaData, String catalog, String schema, String tableName)
			throws SQLException
	{
		ArgChecks.notNull(metaData, "metaData");
		ArgChecks.notBlank(tableName, "tableName");

		// get the identifier case for the table name
		tableName = adjustIdentifierCase(metaData, tableName);

		ResultSet rs = null;
		try {
			// map the foregin key name to the foreign key
			Map<String, ForeignKey> fks = new HashMap<String, ForeignKey>();
			// get the foreign keys of the specified table
			rs = metaData.getImportedKeys(catalog, schema, tableName);
			// iterate over the column column name table entries
			while (rs.next()) {
				// get the foreign key name
				String fkName = rs.getString("FK_NAME");
				// try to get the foreign key identified by its foreign key name
				ForeignKey fk = fks.get(fkName);
				// Same grouping as in readExportedKeys; the owning table is the requested table,
				// while the referenced table comes from each row.
				if (fk == null) { // the specified foreign key was not created, yet
					String pkTable = rs.getString("PKTABLE_NAME");
					int updateRule = rs.getShort("UPDATE_RULE");
					int deleteRule = rs.getShort("DELETE_RULE");
					String firstFkColumnName = rs.getString("FKCOLUMN_NAME");
					String firstPkColumnName = rs.getString("PKCOLUMN_NAME");
					// create the specified foreign key
					fk = new ForeignKey(fkName, tableName, new String[] {firstFkColumnName}, pkTable,
							new String[] {firstPkColumnName});
					// set the on update and delete behavior
					fk.setUpdateRule(updateRule);
					fk.setDeleteRule(deleteRule);
					// map the foreign key name to the created foreign key
					fks.put(fkName, fk);
				} else { // the specified foreign key already was created
					// add the next foreign key column and primary key column to the previously created foreign key
					String nextFkColumnName = rs.getString("FKCOLUMN_NAME");
					String nextPkColumnName = rs.getString("PKCOLUMN_NAME");
					// Keeps the foreign key and primary key column arrays aligned by position.
					fk.setColumns(ArrayTools.join(fk.getColumns(), new String[] {nextFkColumnName}));
					fk.setPkColumns(ArrayTools.join(fk.getPkColumns(), new String[] {nextPkColumnName}));
				}
			}
			// close the ResultSet object to release JDBC resources as soon as possible
			rs = JDBCTools.close(rs);
			// determine the result to return
			return ArrayTools.toArray(fks.values(), ForeignKey.class);
		}
		finally {
			JDBCTools.closeQuietly(rs);
		}
	}

	/**
	 * Read the name of the unique constraints of the specified table.
	 * 
	 * @param dbName The name of the database.
	 * @param metaData The JDBC meta data to use: must not be <code>null</code>.
	 * @param catalog The name of the catalog containing the specified table: may be <code>null</code>.
	 * @param schema The name of the schema containing the specified table: may be <code>null</code>.
	 * @param tableName The name of the table of which the unique constraints should be read: must not be <code>null</code> or blank.
	 * @return The name of the unique constraints of the specified table; may be empty.
	 * @throws SQLException
	 * @see DatabaseName
	 */
	public static String[] readUniqueConstraintNames(DatabaseName dbName, DatabaseMetaData metaData, String catalog,
			String schema, String tableName) throws SQLException
	{
		ArgChecks.notNull(metaData, "metaData");
		ArgChecks.notBlank(tableName, "tableName");

		// get the identifier case for the table name
		tableName = adjustIdentifierCase(metaData, tableName);

		// list to collect the unique constraint names
		List<String> ucs = new ArrayList<String>();
		// integer to count the query parameters
		int c = 0;
		// SQL statements and query results for the catalogs and schemata related
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try {
			// Each supported database reads the constraint names from its own catalog tables; an
			// unlisted one raises an SQLException.
			switch (dbName) {
			case DERBY:
				// query to read the unique constraint names for a specified table in DERBY
				String sql = "SELECT c.constraintname FROM sys.systables t JOIN sys.sysconstraints c ON t.tableid = c.tableid "
						+ " WHERE c.type = 'U' AND t.tablename = ?";

				pstmt = metaData.getConnection().prepareStatement(sql);
				// This query filters only on the table name, so tables with that name in any
				// schema are included.
				pstmt.setString(1, tableName);
				rs = pstmt.executeQuery();
				while (rs.next())
					ucs.add(rs.getString("constraintname"));
				// close the result set and the statement to release
				rs = JDBCTools.close(rs);
				pstmt = JDBCTools.close(pstmt);
				break;
			case ORACLE:
				// Oracle uses the concept of a schema name
				sql = "SELECT constraint_name FROM user_constraints " + " WHERE constraint_type = 'U' AND %s"
						+ " AND table_name = ?";
				// add the schema name if necessary
				sql = SQLTools.getPreparedRespNulls(sql, "owner", schema);
				// create the prepared statement to retrieve all unique constraints
				// which contain the combination of the catalog and schema name,
				// respectively, or only the null value for the catalog name 
				// if only the schema name has the value null to the specified table
				pstmt = metaData.getConnection().prepareStatement(sql);
				// set the schema name if necessary
				if (null != schema)
					pstmt.setString(++c, schema);
				// set the table name
				pstmt.setString(++c, tableName);
				rs = pstmt.executeQuery();
				while (rs.next())
					// add the name of the unique constraint
					ucs.add(rs.getString("constraint_name"));
				// close the result set and the statement to release
				rs = JDBCTools.close(rs);
				pstmt = JDBCTools.close(pstmt);
				break;
			case DB2:
				// query to read the unique constraint names for a specified table in DB2
				sql = "SELECT constname FROM syscat.tabconst WHERE type = 'U' AND %s AND tabname = ?";
				sql = SQLTools.getPreparedRespNulls(sql, "tabschema", schema);
				// create the prepared statement to retrieve all unique constraints
				// which contain the combination of the catalog and schema name,
				// respectively, or only the null value for the catalog name 
				// if only the schema name has the value null to the specified table
				pstmt = metaData.getConnection().prepareStatement(sql);
				// set the schema name if necessary
				if (null != schema)
					pstmt.setString(++c, schema);
				// set the table name
				pstmt.setString(++c, tableName);
				rs = pstmt.executeQuery();
				while (rs.next())
					// add the name of the unique constraint
					ucs.add(rs.getString("constname"));
				// close the result set and the statement to release
				rs = JDBCTools.close(rs);
				pstmt = JDBCTools.close(pstmt);
				break;
			case SQL_SERVER:
			case AZURE:
			case H2:
			case HSQL:
			case POSTGRES:
			case CACHE:
				// query to read the unique constraint names for a specified table
				sql = "SELECT constraint_name FROM information_schema.table_constraints WHERE"
						+ " constraint_type = 'UNIQUE' AND %s AND %s" + " AND table_name = ?";
				// add the catalog and schema filters if necessary
				sql = SQLTools.getPreparedRespNulls(sql, new String[] {"table_catalog", "table_schema"},
						new String[] {catalog, schema});
				// create the prepared statement to retrieve all unique constraints
				// which contain the combination of the catalog and schema name,
				// respectively, or only the null value for the catalog name 
				// if only the schema name has the value null to the specified table
				pstmt = metaData.getConnection().prepareStatement(sql);
				// set the catalog and schema name if necessary
				if (null != catalog)
					pstmt.setString(++c, catalog);
				// The order of parameter binding (catalog, then schema, then table) must match the
				// order of the placeholders produced by getPreparedRespNulls.
				if (null != schema)
					pstmt.setString(++c, schema);
				// set the table name
				pstmt.setString(++c, tableName);
				rs = pstmt.executeQuery();
				while (rs.next())
					// add the name of the unique constraint
					ucs.add(rs.getString("constraint_name"));
				// close the result set and the statement to release
				rs = JDBCTools.close(rs);
				pstmt = JDBCTools.close(pstmt);
				break;
			default:
				// Raised as SQLException so callers handle an unsupported database like any other
				// metadata failure.
				String msg = "The database product name '%s' was not recognized. "
						+ "Database-specific support to retrieve unique constraint names is required.";
				// format the exception message and throw it
				msg = String.format(msg, dbName);
				throw new SQLException(msg);
			}
		}
		finally {
			// close the PreparedStatement and ResultSet objects to release JDBC resources as soon as possible
			JDBCTools.closeQuietly(pstmt, rs);
		}

		// determine and return the result which consists of an array of unique constraint names
		return ArrayTools.toArray(ucs, String.class);
	}

	/**
	 * Read the unique constraints of the specified table.
	 * 
	 * @param dbName The name of the database.
	 * @param metaData The JDBC meta data to use: must not be <code>null</code>.
	 * @param catalog The name of the catalog containing the specified table: may be <code>null</code>.
	 * @param schema The name of the schema containing the specified table: may be <code>null</code>.
	 * @param tableName The name of the table of which the unique constraints should be read: must not be <code>null</code> or blank.
	 * @return The unique constraints of the specified table; may be empty.
	 * @throws SQLException
	 * @see DatabaseName
	 */
	public static UniqueConstraint[] readUniqueConstraints(DatabaseName dbName, DatabaseMetaData metaData, String catalog,
			String schema, String tableName) throws SQLException
	{
		ArgChecks.notNull(metaData, "metaData");
		ArgChecks.notBlank(tableName, "tableName");

		// get the identifier case for the table name
		tableName = adjustIdentifierCase(metaData, tableName);

		// list to collect the unique constraint names
		List<UniqueConstraint> ucs = new ArrayList<UniqueConstraint>();
		// integer to count the query parameters
		int c = 0;
		// SQL statements and query results for the catalogs and schemata related
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		// sub SQL statements and sub result sets to read the column names of the specified table
		PreparedStatement pstmt2 = null;
		ResultSet rs2 = null;

		try {
			switch (dbName) {
			case DERBY:
				// statement to read the names of the columns of the specified table and create the appropriate map: column position - column name
				// The column position in derby is a string
				// because of this the unique constraints are read first and then the column name is needed only
				String sql = "SELECT c.constraintname, t.tablename, t.tableid, g.descriptor FROM sys.sysconstraints c"
						+ " JOIN sys.sysschemas s ON c.schemaid = s.schemaid"
						+ " JOIN sys.systables t ON c.tableid = t.tableid"
						+ " JOIN sys.syskeys k ON c.constraintid = k.constraintid"
						+ " JOIN sys.sysconglomerates g ON k.conglomerateid = g.conglomerateid" + " WHERE c.type = 'U'"
						+ " AND %s" + " AND t.tablename = ?";
				sql = SQLTools.getPreparedRespNulls(sql, "s.schemaname", schema);

				pstmt = metaData.getConnection().prepareStatement(sql);

				// The schema parameter is bound only when it is not null, matching the filter
				// built by getPreparedRespNulls, so the table name lands on index 1 or 2.
				if (null != schema)
					pstmt.setString(++c, schema);
				pstmt.setString(++c, tableName);

				// read the unique constraints
				rs = pstmt.executeQuery();

				// map to collect all columns with its name for the specified table
				Map<Integer, String> allColumns = new HashMap<Integer, String>();

				boolean next = rs.next();
				while (next) {
					String constName = rs.getString("constraintname");
					// Overwrites the adjusted table name with the stored spelling, so the
					// constraints carry the name exactly as the database keeps it.
					tableName = rs.getString("tablename"); // use the table name as stored in the database

					// read the numbers and build of the columns
					List<Integer> constColNums = new ArrayList<Integer>();
					String descriptor = rs.getString("descriptor");
					// The descriptor text is scanned for every run of digits, and each run is
					// taken as a column number in order of appearance. For example, a descriptor
					// listing columns 2 and 5 yields the numbers [2, 5], which are later looked up
					// in allColumns.
					Matcher m = Pattern.compile("(\\d+)").matcher(descriptor);
					while (m.find()) {
						constColNums.add(Integer.valueOf(m.group(1)));
					}

					// read the complete column names at the first time after the unique constraints
					if (allColumns.isEmpty()) {
						// get the id of the SQL table
						String tableId = rs.getString("tableid");

						// read column names for the table id
						sql = "SELECT columnnumber, columnname FROM sys.syscolumns WHERE referenceid = ? "
								+ "ORDER BY columnnumber";

						pstmt2 = metaData.getConnection().prepareStatement(sql);
						pstmt2.setString(1, tableId);
						rs2 = pstmt2.executeQuery();
						while (rs2.next()) {
							// the case-sensitive name of the columns: no adjustment to lower or upper case necessary
							allColumns.put(rs2.getInt("columnnumber"), rs2.getString("columnname"));
						}

						// close the result set to release JDBC resources as soon as possible
						rs2 = JDBCTools.close(rs2);
						// close the statement of the sub SQL query
						pstmt2 = JDBCTools.close(pstmt2);
					}

					// get the column names for the actual number of the column
					// the names are case-sensitive as set for the columns in derby
					String[] constCols = new String[constColNums.size()];
					for (int i = 0; i < constCols.length; i++)
						constCols[i] = allColumns.get(constColNums.get(i));

					// add the constraints
					ucs.add(new UniqueConstraint(constName, tableName, constCols));

					// read the next unique constraints
					next = rs.next();
				}
				break;
			case ORACLE:
				sql = "SELECT cc.constraint_name AS constname, cc.table_name AS tablename, "
						+ "cc.column_name AS columnname" + " FROM user_constraints c"
						+ " JOIN user_cons_columns cc ON (c.owner = cc.owner AND c.constraint_name = cc.constraint_name)"
						+ " WHERE c.constraint_type = 'U' AND %s" + " AND c.table_name = ?" + " ORDER BY c.constraint_name, position";
				// add the schema name if necessary
				sql = SQLTools.getPreparedRespNulls(sql, "c.owner", schema);
				// create the prepared statement and result set to retrieve 
				// the names of all unique constraints to the specified table
				pstmt = metaData.getConnection().prepareStatement(sql);
				// set the filter parameters: schema name and table name
				if (null != schema)
					pstmt.setString(++c, schema);
				pstmt.setString(++c, tableName);
				rs = pstmt.executeQuery();
				// iterate over the result set and create the appropriate unique constraint
				readUCFromRS(rs, ucs);
				break;
			case DB2:
				sql = "SELECT t.constname AS constname, t.tabname AS tablename, c.colname AS columnname"
						+ " FROM syscat.tabconst t" + " JOIN syscat.keycoluse c ON t.tabschema = c.tabschema"
						+ " AND t.tabname = c.tabname AND t.constname = c.constname"
						+ " WHERE t.type = 'U' AND %s" + " AND t.tabname = ?" + " ORDER BY c.constname, c.colseq";
				// add the schema name if necessary
				sql = SQLTools.getPreparedRespNulls(sql, "t.tabschema", schema);
				// create the prepared statement and result set to retrieve
				// the names of all unique constraints to the specified table
				pstmt = metaData.getConnection().prepareStatement(sql);
				// set the filter parameters: schema name and table name
				if (null != schema)
					pstmt.setString(++c, schema);
				pstmt.setString(++c, tableName);
				rs = pstmt.executeQuery();
				// iterate over the result set and create the appropriate unique constraint
				readUCFromRS(rs, ucs);
				break;
			case SQL_SERVER:
			case AZURE:
			case POSTGRES:
			case HSQL:
			case CACHE:
				sql = "SELECT c.constraint_name AS constname, c.table_name AS tablename,"
						+ " cc.column_name AS columnname FROM information_schema.table_constraints c"
						+ " JOIN information_schema.constraint_column_usage cc"
						+ " ON COALESCE(c.constraint_catalog, '§$&\\~#') = COALESCE(cc.constraint_catalog, '§$&\\~#')"
						+ " AND COALESCE(c.constraint_schema, '§$&\\~#') = COALESCE(cc.constraint_schema, '§$&\\~#')"
						+ " AND c.constraint_name = cc.constraint_name"
						+ " WHERE c.constraint_type = 'UNIQUE' AND %s AND %s" + " AND c.table_name = ?"
						+ " ORDER BY c.constraint_name";
				// add the catalog and schema name if necessary
				sql = SQLTools.getPreparedRespNulls(sql, new String[] {"c.table_catalog", "c.table_schema"},
						new String[] {catalog, schema});
				// create the prepared statement and result set to retrieve 
				// the names of all unique constraints to the specified table
				pstmt = metaData.getConnection().prepareStatement(sql);
				// set the filter parameters: catalog name, schema name and table name
				if (null != catalog)
					pstmt.setString(++c, catalog);
				if (null != schema)
					pstmt.setString(++c, schema);
				pstmt.setString(++c, tableName);
				rs = pstmt.executeQuery();
				// iterate over the result set and create the appropriate unique constraint
				readUCFromRS(rs, ucs);
				break;
			case H2:
				sql = "SELECT c.constraint_name AS constname, c.table_name AS tablename,"
						+ " cc.column_list AS columnnames FROM information_schema.table_constraints c"
						+ " JOIN information_schema.constraints cc"
						+ " ON COALESCE(c.constraint_catalog, '§$&\\~#') = COALESCE(cc.constraint_catalog, '§$&\\~#')"
						+ " AND COALESCE(c.constraint_schema, '§$&\\~#') = COALESCE(cc.constraint_schema, '§$&\\~#')"
						+ " AND c.constraint_name = cc.constraint_name"
						+ " WHERE c.constraint_type = 'UNIQUE' AND %s AND %s" + " AND c.table_name = ?"
						+ " ORDER BY c.constraint_name";
				// add the catalog and schema name if necessary
				sql = SQLTools.getPreparedRespNulls(sql, new String[] {"c.table_catalog", "c.table_schema"},
						new String[] {catalog, schema});
				// create the prepared statement and result set to retrieve
				// the names of all unique constraints to the specified table
				pstmt = metaData.getConnection().prepareStatement(sql);
				// set the filter parameters: catalog name, schema name and table name
				if (null != catalog)
					pstmt.setString(++c, catalog);
				// The parameter index c counts only the filters that actually get a placeholder,
				// so the order of these setString calls must match the order of the column names
				// passed to getPreparedRespNulls, with the table name always bound last.
				if (null != schema)
					pstmt.setString(++c, schema);
				pstmt.setString(++c, tableName);
				rs = pstmt.executeQuery();
				// iterate over the result set and create the appropriate unique constraint
				readUcFromRsCsv(rs, ucs);
				break;
			default:
				String msg = "The database product name '%s' was not recognized. "
						+ "Database-specific support to retrieve unique constraint names is required.";
				// format the exception message and throw it
				msg = String.format(msg, dbName);
				throw new SQLException(msg);
			}
			// close the ResultSet and the PreparedStatement object to release JDBC resources as soon as possible
			rs = JDBCTools.close(rs);
			pstmt = JDBCTools.close(pstmt);
		}
		finally {
			// close the ResultSet and PreparedStatement objects to release JDBC resources as soon as possible
			// they are no longer needed in any case
			JDBCTools.closeQuietly(pstmt2, rs2);
			JDBCTools.closeQuietly(pstmt, rs);
		}

		// determine and return the result which consists of an array of unique constraints
		return ArrayTools.toArray(ucs, UniqueConstraint.class);
	}

	/**
	 * Reads unique constraints from a result set in which the column names of a constraint
	 * are given comma-separated in one row (used for H2).
	 * 
	 * @param rs The result set: for a unique constraint each row includes the comma-separated column names.
	 * @param ucs The unique constraints to create.
	 * @throws SQLException
	 */
	private static void readUcFromRsCsv(ResultSet rs, List<UniqueConstraint> ucs) throws SQLException {
		while (rs.next()) {
			// get the name of the unique constraint
			String constName = rs.getString("constname");
			// get the name of the table of which the unique constraint should be read
			String tableName = rs.getString("tablename");
			// get the comma-separated column names
			String colNames = rs.getString("columnnames");
			// create the unique constraint from its name and the column names and add it
			ucs.add(new UniqueConstraint(constName, tableName, colNames.split(",")));
		}
	}

	/**
	 * Method to read all uniqe constraints from a DB result set in which each column of a unique constraint 
	 * is written in a separate row. Thus, the column names have to be gathered for the same table name and constraint name which are ordered. 
	 * 
	 * @param rs The result set : for a unique constraint each row include the data for one column.
	 * @param ucs The unique constraints to create.
	 * @throws SQLException
	 */
	private static void readUCFromRS(ResultSet rs, List<UniqueConstraint> ucs) throws SQLException {
		String constName = null;
		String tableName = null;
		// list for collecting the column names
		List<String> columnNames = new ArrayList<String>();
		while (rs.next()) {
			// get the name of the new unique constraint
			String nextConstName = rs.getString("constname");
			// get the name of the table of which the unique constraint should be read
			tableName = rs.getString("tablename");
			// get the column name
			String colName = rs.getString("columnname");

			// A row whose constraint name differs from the previous one closes the previous
			// constraint; this only groups correctly because every query feeding this method
			// orders rows by constraint name. The first row never closes anything, since constName
			// is still null. The table name passed to the closed constraint is the one read from
			// the current row, which is the same table because every query filters on a single
			// table name.
			if (!nextConstName.equals(constName) && constName != null) {
				// at least one column was read for the last unique constraint
				ucs.add(new UniqueConstraint(constName, tableName, ArrayTools.toArray(columnNames, String.class)));
				// clear the last column names
				columnNames.clear();
			}
			// collect the column name
			columnNames.add(colName);
			// set the constraint name as new unique constraint name
			constName = nextConstName;
		}
		// add the last unique constraint, if necessary
		if (!columnNames.isEmpty())
			ucs.add(new UniqueConstraint(constName, tableName, ArrayTools.toArray(columnNames, String.class)));
	}

	/**
	 * Read the name of the indices for the specified table.
	 * 
	 * @param metaData The JDBC meta data to use; must not be <code>null</code>.
	 * @param catalog The name of the catalog to which the specified table belongs, which may be <code>null</code>.
	 * @param schema The name of the schema to which the specified table belongs, which may be <code>null</code>.
	 * @param tableName The name of the table of which the index names should be read; must not be <code>null</code> or blank.
	 * @param toLowerCase Specifies whether the returned indices names has to be set to lower case or not.
	 * @return The name of the indices for the specified table; may be empty.
	 * @throws SQLException
	 */
	public static Set<String> readIndexNames(DatabaseMetaData metaData, String catalog, String schema, String tableName,
			boolean toLowerCase) throws SQLException
	{
		ArgChecks.notNull(metaData, "metaData");
		ArgChecks.notBlank(tableName, "tableName");

		// get the identifier case for the table name
		tableName = adjustIdentifierCase(metaData, tableName);

		// the set for the result
		Set<String> indices = new HashSet<String>();
		// the result set for all table indices
		ResultSet rs = null;
		try {
			// get the indices
			rs = metaData.getIndexInfo(catalog, schema, tableName, false, false);

			while (rs.next()) {
				// Statistic rows describe the table rather than an index, and for them INDEX_NAME
				// is typically null, so they are skipped.
				short type = rs.getShort("TYPE"); // a table index (a HASHED, CLUSTERED, BTREE OR OTHER, not: tableIndexStatistic)
				if (type == DatabaseMetaData.tableIndexStatistic)
					continue;

				// get the index name
				String indexName = rs.getString("INDEX_NAME");
				// Lowercasing uses the default locale here, unlike the English locale used for
				// identifier case elsewhere in this class.
				indices.add(toLowerCase ? indexName.toLowerCase() : indexName);
			}
			// close the ResultSet object to release JDBC resources as soon as possible
			rs = JDBCTools.close(rs);
		}
		finally {
			JDBCTools.closeQuietly(rs);
		}
		return indices;
	}

	/**
	 * Read the indices of the specified table.
	 * 
	 * @param metaData The JDBC meta data to use: must not be <code>null</code>.
	 * @param catalog The name of the catalog containing the table for which the indices should be read: may be <code>null</code>.
	 * @param schema The name of the schema containing the table for which the indices should be read: may be <code>null</code>.
	 * @param tableName The name of the table for which the indices should be read: must not be <code>null</code> or blank.
	 * @return The indices of the specified table; may be empty.
	 * @throws SQLException
	 */
	public static Set<Index> readIndexes(DatabaseMetaData metaData, String catalog, String schema, String tableName)
			throws SQLException
	{
		ArgChecks.notNull(metaData, "metaData");
		ArgChecks.notBlank(tableName, "tableName");

		// get the identifier case for the table name
		tableName = adjustIdentifierCase(metaData, tableName);

		// the map of all table indices in the following form: 
		// <index-name, <index-declaration:<unique, list-of-indexed-columns>>>
		// to create, add the created indices in this map and read them in the next step
		Map<String, Pair<Boolean, List<Pair<String, Boolean>>>> indexes = new HashMap<String, Pair<Boolean, List<Pair<String, Boolean>>>>();

		// the result set for all table indices
		ResultSet rs = null;
		try {
			// get the indices
			rs = metaData.getIndexInfo(catalog, schema, tableName, false, false);

			while (rs.next()) {

				// this contains also the so-called "tableIndexStatistic" which we ignore as the name implies
				short type = rs.getShort("TYPE"); // a table index (a HASHED, CLUSTERED, BTREE OR OTHER, not: tableIndexStatistic)
				if (type == DatabaseMetaData.tableIndexStatistic)
					continue;

				// get the index name
				String indName = rs.getString("INDEX_NAME");
				// get the name of the indexed column
				String colName = rs.getString("COLUMN_NAME");
				// get the uniqueness of the index
				// indicates whether index values can be non-unique
				// false when TYPE is tableIndexStatistic
				boolean unique = !rs.getBoolean("NON_UNIQUE");

				// get the sort order of the indexed column (ascending or descending)
				String ascString = rs.getString("ASC_OR_DESC");
				Boolean asc;
				// wasNull must be checked right after getString of the same column; ASC_OR_DESC
				// may be null when the index does not support a sort order, which is kept as null
				// rather than as descending.
				if (rs.wasNull())
					asc = null; // could be possible for ASC_OR_DESC
				else
					asc = "A".equals(ascString); // "D" is for DESC

				/*
				 * if we already have the index, we only have to add the columns
				 * otherwise, we have to create the index first
				 */
				List<Pair<String, Boolean>> cols;
				// Uniqueness is taken from the first row of each index; later rows only add
				// columns, in the order the driver returns them.
				if (indexes.containsKey(indName)) {
					/*
					 * get the index and add the columns later
					 */
					cols = indexes.get(indName).getSecond();
				} else {
					/*
					 * create the index and add the columns later
					 */
					// create the columns list
					cols = new ArrayList<Pair<String, Boolean>>();
					// create the index declaration
					Pair<Boolean, List<Pair<String, Boolean>>> indDecl = new Pair<Boolean, List<Pair<String, Boolean>>>(unique, cols);
					// add the index to the map of all table indices
					indexes.put(indName, indDecl);
				}
				// add the column
				cols.add(new Pair<String, Boolean>(colName, asc));
			}
			// close the ResultSet object to release JDBC resources as soon as possible
			rs = JDBCTools.close(rs);
		}
		finally {
			/*
			 * close ResultSet object in any case
			 */
			JDBCTools.closeQuietly(rs);
		}

		// create the result of this method from the created Map of Indices by adding them to the result list
		Set<Index> ret = new HashSet<Index>(indexes.size());
		for (Map.Entry<String, Pair<Boolean, List<Pair<String, Boolean>>>> index : indexes.entrySet()) {
			// get the index declaration
			Pair<Boolean, List<Pair<String, Boolean>>> indDecl = index.getValue();
			// get the indexed columns as list
			List<Pair<String, Boolean>> cols = indDecl.getSecond();
			// add the created index to the result set
			ret.add(new Index(index.getKey(), tableName, indDecl.getFirst().booleanValue(), cols.toArray(new Pair[cols.size()])));
		}

		return ret;
	}

	/**
	 * Converts the specified SQL type code to its name.
	 * 
	 * @param typeCode The SQL type code to convert to its name.
	 * @return The name of the specified SQL type code.
	 */
	public static String typeCodeToString(int typeCode) {
		// check all public static fields of the class java.sql.Types
		for (Field field : Types.class.getFields()) {
			// check if the field has the type int and is declared as public static
			if (field.getType() == Integer.TYPE && Modifier.isStatic(field.getModifiers())) {
				try {
					// get the value of the field
					int fieldTypeCode = field.getInt(null);
					// check if the value of the field is equal to the specified type code
					if (typeCode == fieldTypeCode) {
						// the name of the SQL type code
						return field.getName();
					}
				}
				catch (IllegalAccessException e) {
					// propably the JVM security manager has not granted the permissions to access the field
				}
			}
		}
		// An unmatched code yields this marker string instead of null.
		return "(unknown)";
	}

	/**
	 * Converts a SQL type name to the corresponding code.
	 * 
	 * @param typeName
	 *            The name of the SQL type to convert.
	 * @return The SQL type code of the specified SQL type name or
	 *         <code>Integer.MIN_VALUE</code> if the specified SQL type name is
	 *         not known.
	 */
	public static int stringToTypeCode(String typeName) {
		// check all public static fields of the class java.sql.Types
		for (Field field : Types.class.getFields()) {
			// check if the field has the type int and is declared as public static
			if (field.getType() == Integer.TYPE && Modifier.isStatic(field.getModifiers())) {
				try {
					// check if the field name is equal to the specified type name
					if (typeName.equals(field.getName())) {
						// get the value of the field which is the SQL type code
						return field.getInt(null);
					}
				}
				catch (IllegalAccessException e) {
					// propably the JVM security manager has not granted the permissions to access the field
				}
			}
		}
		// Integer.MIN_VALUE is returned for an unknown name.
		return Integer.MIN_VALUE;
	}

	/**
	 * Returns the identifier according to its case depending on the used database characteristics.
	 * 
	 * @param metaData The JDBC meta data to use.
	 * @param identifier The identifier which case to adjust.
	 * @return The identifier which case was adjusted or the unchanged identifier, if no adjustments are necessary.
	 * @throws SQLException
	 *             <ul>
	 *             <li>if the JDBC meta data is <code>null</code></li>
	 *             <li>if the JDBC meta data is closed or a database access
	 *             error occurs</li>
	 *             </ul>
	 */
	public static String adjustIdentifierCase(DatabaseMetaData metaData, String identifier) throws SQLException {
		// The upper case check wins if a driver reports both. The English locale keeps case
		// mapping independent of the default locale, so letters such as i do not turn into
		// locale-specific characters.
		if (metaData.storesUpperCaseIdentifiers())
			return identifier.toUpperCase(Locale.ENGLISH);
		else if (metaData.storesLowerCaseIdentifiers())
			return identifier.toLowerCase(Locale.ENGLISH);
		return identifier;
	}

	/**
	 * Returns the quoted identifier according to its case depending on the used database characteristics.
	 * 
	 * @param metaData The JDBC meta data to use.
	 * @param identifier The quoted identifier which case to adjust.
	 * @return The quoted identifier which case was adjusted or the unchanged quoted identifier, if no adjustments are necessary.
	 * @throws SQLException
	 *             <ul>
	 *             <li>if the JDBC meta data is <code>null</code></li>
	 *             <li>if the JDBC meta data is closed or a database access
	 *             error occurs</li>
	 *             </ul>
	 */
	public static String adjustQuotedIdentifierCase(DatabaseMetaData metaData, String identifier) throws SQLException {
		if (metaData.storesUpperCaseQuotedIdentifiers())
			return identifier.toUpperCase(Locale.ENGLISH);
		else if (metaData.storesLowerCaseQuotedIdentifiers())
			return identifier.toLowerCase(Locale.ENGLISH);
		return identifier;
	}

	/**
	 * Read in result set col names which are contained within, and define whether case sensitive or not.
	 * 
	 * Note that set method does not ensure this, you have to handle avoiding duplicates: 
	 * e.g. A SELECT pid, PID FROM sometable> throws no exception 
	 * but you should not map both cols to the same object attribute.
	 * 
	 * @param rs The ResultSet to handle.
	 * @param caseSensitive Shall the return be case sensitive?
	 * @return All column names contained in the result set.
	 * @throws SQLException
	 * @throws NullPointerException if rs is null.
	 */
	public static Collection<String> readColNamesContainedIn(ResultSet rs, boolean caseSensitive) throws SQLException {
		ResultSetMetaData rsmd = rs.getMetaData();

		// columns are a set to ensure not handling them twice
		int colCount = rsmd.getColumnCount();
		// The set removes duplicate names, so the result may hold fewer entries than colCount.
		Collection<String> ret = new HashSet<String>(colCount);

		// start index by one (javadoc of ResultSetMetaData)
		for (int i = 1; i <= colCount; i++) {
			// Columns are numbered from 1. With caseSensitive false, names differing only in case
			// collapse into one entry of the set.
			String colName = rsmd.getColumnName(i);
			if (!caseSensitive)
				colName = colName.toLowerCase(Locale.ENGLISH);
			ret.add(colName);
		}

		return ret;
	}

	/**
	 * Utility class with private constructor.
	 */
	private MetaDataTools() {
		// just prohibit instantiation
	}
}
