/*
 * A database-backed log manager service that stores each registered log in SQL tables it builds
 * from the log's schema. init looks up the JDBC data source in the registry and registers a
 * DefaultExecutionHistory. start relies on both, so init must run first: it creates a log's tables
 * when its top-level table is missing, then runs a chain of versioned schema updates through
 * DbUpdateManager. query returns a disconnected copy of a result, while localQuery hands out a
 * result set that still holds its connection. formatCondition turns {c:...} placeholders into SQL
 * predicates checked against the log's schema. The public methods bracket their work with
 * sessionActive and sessionFinished.
 */
package de.bellero.adept2.core.logmanager.defaultimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.dbaccess.DatabaseName;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.base.dbaccess.MetaDataTools;
import de.bellero.adept2.base.dbaccess.SQLTools;
import de.bellero.adept2.base.dbaccess.StatementBuilder;
import de.bellero.adept2.base.dbaccess.model.ForeignKey;
import de.bellero.adept2.base.dbaccess.model.Index;
import de.bellero.adept2.base.dbaccess.model.Table;
import de.bellero.adept2.base.dbaccess.model.UniqueConstraint;
import de.bellero.adept2.base.dbaccess.updatemanager.DbUpdateManager;
import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.logmanager.Log;
import de.bellero.adept2.core.logmanager.LogManager;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistory;
import de.bellero.adept2.model.logmanagement.CmpOperator;
import de.bellero.adept2.model.logmanagement.Column;
import de.bellero.adept2.model.logmanagement.DataType;
import de.bellero.adept2.model.logmanagement.Schema;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.DataSourceException;

import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetFactory;
import javax.sql.rowset.RowSetProvider;

import org.apache.commons.configuration2.Configuration;

/**
 * This implementation of {@link LogManager} stores its logs in database tables which it creates and updates as
 * required. It also provides methods to format conditions and a method to check if a log of a given implementation is
 * available.
 *
 */
@ConfigurationDescription(
		properties =
		{
				@Property(
						name = DefaultLogManager.CONF_ENABLE_MX_BEAN,
						type = Property.Type.BOOLEAN,
						defaultValue = "false",
						description = "Whether to enable the MXBean allowing to monitor historic node states and instance execution statuses."
				)
		}
)
public class DefaultLogManager extends AbstractAuthenticatedService implements LogManager
{
	/**
	 * Name of the configuration property specifying if an MXBean monitoring historic node states and instance execution status should be registered.
	 * 
	 */
	public static final String CONF_ENABLE_MX_BEAN = "EnableMXBean";

	/** This service's data source to access the database. */
	private JDBCDataSource dataSource;

	/**
	 * Map of all logs this {@link LogManager} manages.
	 * 
	 */
	protected Map<Class<? extends Log>, AbstractDefaultLog> logs;

	/**
	 * Creates a new {@link DefaultLogManager} with the given {@link Configuration} and {@link Registry}.
	 * 
	 * @param configuration The {@link Configuration} for this {@link DefaultLogManager}.
	 * @param registry The {@link Registry} ADEPT² uses.
	 * @throws ConfigurationException If the configuration couldn't be processed.
	 */
	public DefaultLogManager(Configuration configuration, Registry registry) throws ConfigurationException
	{
		super(configuration, registry, new String[] { "JDBCDataSource" }, new String[0], LogManager.class);
		// Starts empty and is filled only in init, so hasLog, getLog and getExecutionHistory find
		// nothing before init has run.
		logs = new HashMap<>();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void init(URI[] localExportedUris, URI[] globalExportedUris) throws AbortServiceException
	{
		super.init(localExportedUris, globalExportedUris);
		// The session is used only for the registry lookup; the data source stored next is the one
		// every database method here reaches through getDataSource.
		SessionToken initSession = this.createSession();
		this.dataSource = this.registry.getServiceOfType(initSession, "JDBCDataSource", JDBCDataSource.class);
		boolean enableMxBean = this.configuration.getBoolean(DefaultLogManager.CONF_ENABLE_MX_BEAN);
		// The flag read from the configuration is passed to the execution history, the one log
		// this class registers.
		this.logs.put(ExecutionHistory.class, new DefaultExecutionHistory(this, enableMxBean));
	}

	@Override
	public void start() throws AbortServiceException
	{
		super.start();
		// Each log is checked on its own short-lived auto-commit connection.
		for (Map.Entry<Class<? extends Log>, AbstractDefaultLog> logInterface : this.logs.entrySet())
		{
			Log log = logInterface.getValue();

			// Create necessary tables for each log.
			ExtendedConnection con = null;
			try
			{
				con = this.getDataSource().getConnection(true);
				con.setAutoCommit(true);
				// Only the top-level table, named after the log, is tested; if it exists, no table
				// is created for that log, including child tables for complex columns, and later
				// changes are left to the updates below.
				boolean exists = con.tableExists(log.getName());
				// The connection is closed before createTables, which opens its own connection
				// with auto-commit off.
				con = JDBCTools.close(con);
				if (!exists)
				{
					// This log needs to create the necessary tables.
					this.createTables(log);
				}
			}
			catch (SQLException ex)
			{
				String msg = "Creating tables for the log '%s' failed!";
				msg = String.format(msg, log.getName());
				// The SQLException is rethrown unchecked, not as AbortServiceException, so the
				// first failing log ends start without reaching the remaining logs or the updates.
				throw new RuntimeException(msg, ex);
			}
			finally
			{
				JDBCTools.closeQuietly(con);
			}
		}

		ExtendedConnection con = null;
		try
		{
			// Updates are tracked under the ExecutionHistory class; each Update names the version
			// it starts from and the one it leads to, forming the chain -1, 1, 2, … 8.
			DbUpdateManager um = new DbUpdateManager(ExecutionHistory.class, this.logger);
			// The step to version 1 changes nothing, so reaching version 1 needs no schema change
			// beyond what createTables builds.
			um.registerUpdate(new DbUpdateManager.Update(-1, 1)
			{
				@Override
				public void performUpdate(ExtendedConnection con)
				{
					// Intentionally left empty!
				}
			});
			um.registerUpdate(new DbUpdateManager.Update(1, 2)
			{
				@Override
				public void performUpdate(ExtendedConnection con) throws SQLException, IOException
				{
					// Two indexes go on the main table and one on ExecutionHistory_error, the
					// child table name getChildTableName gives for a complex column named error.
					Index[] indices = {
							new Index("EH_ExecHistInstLogNodeIter_IDX", "ExecutionHistory", "instanceLogID", "nodeID", "iteration"),
							new Index("EH_ExecHistStateAgentOrgPo_IDX", "ExecutionHistory", "stateChange", "agentID", "agentOrgPositionID"),
							new Index("EH_ExecHistErrorRefID_IDX", "ExecutionHistory_error", "refId") };

					DatabaseMetaData metaData = con.getMetaData();
					Statement stmt = null;
					try
					{
						stmt = con.createStatement();
						for (Index index : indices)
						{
							Set<String> foundIndexNames = MetaDataTools.readIndexNames(metaData, con.getCatalog(), con.getSchema(), index.getTable(), true);
							// The wanted name is lower-cased with the English locale, so it is
							// found only if readIndexNames reports lower-case names; an index that
							// is already there is skipped with a warning, letting the step run
							// again without error.
							if (foundIndexNames.contains(index.getName().toLowerCase(Locale.ENGLISH)))
							{
								String msg = "The database index '%s' already exists. Skipping.";
								msg = String.format(msg, index.getName());
								this.getLogger().warning(msg);
								continue;
							}

							String sql = StatementBuilder.createIndex(metaData, false, index);
							stmt.executeUpdate(sql);
						}
						stmt = JDBCTools.close(stmt);
					}
					finally
					{
						JDBCTools.closeQuietly(stmt);
					}
				}
			});
			um.registerUpdate(new DbUpdateManager.Update(2, 3)
			{
				@Override
				public void performUpdate(ExtendedConnection eCon) throws SQLException, IOException
				{
					DatabaseMetaData metaData = eCon.getMetaData();
					DatabaseName dataBaseName = eCon.getDatabaseName();
					String catalog = eCon.getCatalog();
					String schema = eCon.getSchema();

					// Identifiers are put into the database's own case because they are compared
					// against names read back from the metadata.
					String tableName = MetaDataTools.adjustIdentifierCase(metaData, "ExecutionHistory_l10n");
					String pkName = MetaDataTools.adjustIdentifierCase(metaData, "EH_l10n_PK");
					String ucName = MetaDataTools.adjustIdentifierCase(metaData, "EH_l10n_UC");
					String indName = MetaDataTools.adjustIdentifierCase(metaData, "EH_l10nRefID_IDX");
					boolean createIndex = true;

					Statement stmt = null;
					try
					{
						stmt = eCon.createStatement();
						// The table can already exist when the schema has a complex column named
						// l10n, because createTables builds the child table ExecutionHistory_l10n;
						// that table is kept and only brought up to the expected constraints.
						if (eCon.tableExists(tableName))
						{
							String msg = "The table '%s' already exists. Keeping it but updating column '%s' to not nullable.";
							msg = String.format(msg, tableName, "locale");
							this.getLogger().warning(msg);
							eCon.updateColumnsNullable(tableName, false, "locale");

							// Keep the unique constraint if it exists. Otherwise create it.
							boolean found = false;
							UniqueConstraint[] uniqueConstraints = MetaDataTools.readUniqueConstraints(dataBaseName, metaData, catalog, schema, tableName);
							for (UniqueConstraint uc : uniqueConstraints)
							{
								// This is an exact, case-sensitive match against the case-adjusted
								// name; the 5-to-6 update below repeats the check ignoring case.
								if (ucName.equals(uc.getName()))
								{
									msg = "The unique constraint '%s' already exists in table '%s'. Keeping it.";
									msg = String.format(msg, ucName, tableName);
									this.getLogger().warning(msg);
									found = true;
									break;
								}
							}
							if (!found)
							{
								UniqueConstraint uc = new UniqueConstraint(ucName, tableName, "refid", "locale");
								String sql = StatementBuilder.addUniqueConstraint(metaData, false, uc);
								stmt.executeUpdate(sql);
							}
							Set<String> indices = MetaDataTools.readIndexNames(metaData, catalog, schema, tableName, true);
							// An existing table gets the refId index only if no index of that name
							// is found.
							createIndex = !indices.contains(indName.toLowerCase(Locale.ENGLISH));
						}
						else
						{
							// A new table gets id as primary key, refId referencing
							// ExecutionHistory.id with cascading delete, and a unique pair (refId,
							// locale), so each entry has at most one row per locale.
							Table l10nTable = new Table(tableName);
							l10nTable.addColumn("id").setType(Types.BIGINT).setNotNull(true);
							l10nTable.addColumn("refId").setType(Types.BIGINT).setNotNull(true);
							l10nTable.addColumn("locale").setType(Types.VARCHAR).setSize(15).setNotNull(true);
							l10nTable.addColumn("nodeName").setType(Types.VARCHAR).setSize(254);
							l10nTable.addColumn("instanceName").setType(Types.VARCHAR).setSize(254);
							l10nTable.addColumn("templateName").setType(Types.VARCHAR).setSize(254);
							l10nTable.setPrimaryKey(pkName, "id");
							ForeignKey fk = l10nTable.addForeignKey("EH_l10n_FK", new String[] { "refId" }, "ExecutionHistory", new String[] { "id" });
							fk.setDeleteRule(DatabaseMetaData.importedKeyCascade);
							l10nTable.addUniqueConstraint(ucName, new String[] { "refId", "locale" });

							String sql = StatementBuilder.createTable(eCon, metaData, l10nTable);
							stmt.executeUpdate(sql);
							// The sequence name follows the same table name + "_ID" pattern that
							// createTables uses for its own tables.
							eCon.createSequence("ExecutionHistory_l10n_ID", 1, 1);
						}

						// Reached by both branches, so a new table always gets the refId index.
						if (createIndex)
						{
							Index index = new Index(indName, tableName, "refId");
							String sql = StatementBuilder.createIndex(metaData, false, index);
							stmt.executeUpdate(sql);
						}
						stmt = JDBCTools.close(stmt);
					}
					finally
					{
						JDBCTools.closeQuietly(stmt);
					}
				}
			});
			um.registerUpdate(new DbUpdateManager.Update(3, 4)
			{
				@Override
				public void performUpdate(ExtendedConnection eCon) throws SQLException, IOException
				{
					// Widens instanceName to the database's type for VARCHAR(1000) in both the
					// main table and the l10n table.
					String type = eCon.getCorrespondingDBType(Types.VARCHAR, 1000);
					eCon.updateColumnType("ExecutionHistory", "instanceName", type);
					eCon.updateColumnType("ExecutionHistory_l10n", "instanceName", type);
				}
			});
			um.registerUpdate(new DbUpdateManager.Update(4, 5)
			{
				@Override
				public void performUpdate(ExtendedConnection eCon) throws SQLException, IOException
				{
					// A column that is already there ends the step with a warning instead of
					// failing on a duplicate add.
					if (eCon.columnExists("arbitraryString", "ExecutionHistory"))
					{
						String msg = "The column '%s' already exists in table '%s' although the corresponding update from 4 to 5 has not been applied. Keeping the column.";
						msg = String.format(msg, "arbitraryString", "ExecutionHistory");
						this.getLogger().warning(msg);
						return;
					}

					String type = eCon.getCorrespondingDBType(Types.VARCHAR, 1000);
					eCon.addColumn("ExecutionHistory", "arbitraryString", type);
				}
			});
			um.registerUpdate(new DbUpdateManager.Update(5, 6)
			{
				@Override
				public void performUpdate(ExtendedConnection eCon) throws SQLException, IOException
				{
					DatabaseMetaData metaData = eCon.getMetaData();
					DatabaseName dataBaseName = eCon.getDatabaseName();
					String catalog = eCon.getCatalog();
					String schema = eCon.getSchema();

					String tableName = "ExecutionHistory_l10n";
					String ucName = "EH_l10n_UC";

					Statement stmt = null;
					try
					{
						stmt = eCon.createStatement();
						UniqueConstraint oldUc = null;
						UniqueConstraint newUc = new UniqueConstraint("EH_l10n_UC", "ExecutionHistory_l10n", "refid", "locale");
						// Constraints are looked up by name ignoring case, so a constraint created
						// with another identifier case still counts as the same one.
						UniqueConstraint[] ucs = MetaDataTools.readUniqueConstraints(dataBaseName, metaData, catalog, schema, "ExecutionHistory_l10n");
						for (UniqueConstraint uc : ucs)
						{
							if (ucName.toLowerCase(Locale.ENGLISH).equals(uc.getName().toLowerCase(Locale.ENGLISH)))
							{
								oldUc = uc;
								break;
							}
						}
						// Nothing is repaired when the name matches and its column set equals
						// (refid, locale); otherwise any old constraint is dropped before the new
						// one is added.
						if (oldUc == null || !newUc.matchesColumnSet(oldUc.getColumns()))
						{
							// The word fills the log text, giving for example "Found wrong unique
							// constraint 'EH_l10n_UC' for table 'ExecutionHistory_l10n'. Fixing
							// it."
							String msg = "no";
							if (oldUc != null)
							{
								stmt.addBatch(StatementBuilder.dropConstraint(metaData, true, oldUc));
								msg = "wrong";
							}
							stmt.addBatch(StatementBuilder.addUniqueConstraint(metaData, false, newUc));
							msg = String.format("Found %s unique constraint '%s' for table '%s'. Fixing it.", msg, newUc.getName(), "ExecutionHistory_l10n");
							this.getLogger().info(msg);
						}
						// Runs the batch even when nothing was added to it.
						stmt.executeBatch();
						stmt = JDBCTools.close(stmt);
					}
					finally
					{
						JDBCTools.closeQuietly(stmt);
					}
				}
			});
			um.registerUpdate(new DbUpdateManager.Update(6, 7)
			{
				@Override
				public void performUpdate(ExtendedConnection eCon) throws SQLException, IOException
				{
					Index index = new Index("EH_ExecHistTimestamp_IDX", "ExecutionHistory", "timestamp");
					DatabaseMetaData metaData = eCon.getMetaData();
					Statement stmt = null;
					try
					{
						stmt = eCon.createStatement();
						Set<String> foundIndexNames = MetaDataTools.readIndexNames(metaData, eCon.getCatalog(), eCon.getSchema(), index.getTable(), true);
						if (foundIndexNames.contains(index.getName().toLowerCase(Locale.ENGLISH)))
						{
							String msg = "The database index '%s' already exists. Skipping.";
							msg = String.format(msg, index.getName());
							this.getLogger().warning(msg);
						}
						else
						{
							String sql = StatementBuilder.createIndex(metaData, false, index);
							stmt.executeUpdate(sql);
						}
						stmt = JDBCTools.close(stmt);
					}
					finally
					{
						JDBCTools.closeQuietly(stmt);
					}
				}
			});
			um.registerUpdate(new DbUpdateManager.Update(7, 8)
			{
				@Override
				public void performUpdate(ExtendedConnection eCon) throws SQLException
				{
					// On these two databases supportsViewOnly is turned into a BOOLEAN column by
					// copying its values into a new column, dropping the old one and renaming the
					// copy.
					if (DatabaseName.DERBY == eCon.getDatabaseName() || DatabaseName.DB2 == eCon.getDatabaseName())
					{
						AbstractDefaultLog log = DefaultLogManager.this.logs.get(ExecutionHistory.class);
						Column c = log.getSchema().getColumn("supportsViewOnly");
						// tables and cols are parallel arrays, paired by index i; at present they
						// hold one pair.
						String[] tables = { log.getName() };
						String[] cols = { c.getName() };
						String type = eCon.getCorrespondingDBType(Types.BOOLEAN);
						// For table ExecutionHistory this gives "UPDATE ExecutionHistory SET
						// new_supportsViewOnly = false WHERE supportsViewOnly = 0"; rows where the
						// old value is NULL match neither statement and keep NULL.
						String updFalse = "UPDATE %1$s SET new_%2$s = false WHERE %2$s = 0";
						String updTrue = "UPDATE %1$s SET new_%2$s = true WHERE %2$s <> 0";

						Statement stmt = null;
						try
						{
							stmt = eCon.createStatement();
							for (int i = 0; tables.length > i; i++)
							{
								// Only a column that is not already BOOLEAN is converted, so a
								// repeated run does nothing.
								if (Types.BOOLEAN != eCon.getColumnType(cols[i], tables[i]))
								{
									eCon.addColumn(tables[i], "new_" + cols[i], type);
									stmt.executeUpdate(String.format(updFalse, tables[i], cols[i]));
									stmt.executeUpdate(String.format(updTrue, tables[i], cols[i]));
									eCon.dropColumn(tables[i], cols[i]);
									eCon.renameColumn(tables[i], "new_" + cols[i], cols[i]);
								}
							}
							stmt = JDBCTools.close(stmt);
						}
						finally
						{
							JDBCTools.closeQuietly(stmt);
						}
					}
					else if (DatabaseName.SQL_SERVER == eCon.getDatabaseName())
					{
						// Drop the indices on the timestamp column, change its type and recreate the indices.

						AbstractDefaultLog log = DefaultLogManager.this.logs.get(ExecutionHistory.class);
						Column c = log.getSchema().getColumn("timestamp");
						String type = eCon.getCorrespondingDBType(DefaultLogManager.mapToJdbcTypeCode(c));
						DatabaseMetaData metaData = eCon.getMetaData();

						Set<Index> indexes = MetaDataTools.readIndexes(metaData, eCon.getCatalog(), eCon.getSchema(), log.getName());
						// Copied into a new HashSet so entries can be removed through the iterator
						// without changing the set readIndexes returned.
						indexes = new HashSet<Index>(indexes);
						for (Iterator<Index> it = indexes.iterator(); it.hasNext();)
						{
							boolean relevant = false;
							Index current = it.next();
							for (String col : current.getColumns())
							{
								// The lower-cased column name is compared exactly with each index
								// column, so index columns reported in another case are not
								// treated as covering it.
								if (c.getName().toLowerCase(Locale.ENGLISH).equals(col))
								{
									relevant = true;
									break;
								}
							}
							if (!relevant)
							{
								it.remove();
							}
						}
						List<String> sqls = new ArrayList<String>(indexes.size());
						for (Index index : indexes)
						{
							// Statements are built from the same Index objects that are used to
							// recreate the indexes once the type change is done.
							sqls.add(StatementBuilder.dropIndex(eCon.getDatabaseName(), metaData, true, index));
						}
						SQLTools.executeSQLStatements(eCon, sqls, false);
						eCon.updateColumnType(log.getName(), c.getName(), type);
						sqls.clear();
						for (Index index : indexes)
						{
							sqls.add(StatementBuilder.createIndex(metaData, true, index));
						}
						SQLTools.executeSQLStatements(eCon, sqls, false);
					}
				}
			});

			// The updates run on a connection with auto-commit off; any exception from them,
			// including a failed update, becomes an AbortServiceException.
			con = this.getDataSource().getConnection(false);
			um.performUpdates(con);
			con = JDBCTools.close(con);
		}
		catch (Exception ex)
		{
			String msg = "An error occured while trying to verify/create the database structure.";
			throw new AbortServiceException(msg, ex);
		}
		finally
		{
			JDBCTools.closeQuietly(con);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ExecutionHistory getExecutionHistory()
	{
		// Returns null when no execution history has been registered, for example before init.
		return (ExecutionHistory) this.logs.get(ExecutionHistory.class);
	}

	public boolean hasLog(SessionToken session, Class<? extends Log> logInterface)
	{
		ArgChecks.notNull(logInterface, "logInterface"); //$NON-NLS-1$
		this.sessionActive(session);
		try
		{
			// Only an exact key match counts; a subtype or supertype of a registered interface
			// gives false.
			return this.logs.get(logInterface) != null;
		}
		finally
		{
			this.sessionFinished(session);
		}
	}

	@SuppressWarnings("unchecked")
	public <L extends Log> L getLog(SessionToken session, Class<L> logInterface) throws ConfigurationException
	{
		ArgChecks.notNull(logInterface, "logInterface"); //$NON-NLS-1$
		this.sessionActive(session);
		try
		{
			// The unchecked cast holds as long as every map value implements its key interface; a
			// missing log leads to a ConfigurationException, and sessionFinished still runs.
			L log = (L) this.logs.get(logInterface);
			if (log == null)
			{
				String msg = "%s is not available!";
				msg = String.format(msg, logInterface.getName());
				throw new ConfigurationException(msg);
			}
			return log;
		}
		finally
		{
			this.sessionFinished(session);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ResultSet query(SessionToken session, String sqlQuery, int maxEntries) throws SQLException
	{
		ArgChecks.notBlank(sqlQuery, "sqlQuery");
		// Zero means no row limit, which is why setMaxRows is called only for positive values.
		ArgChecks.notNegative(maxEntries, "maxEntries");
		this.sessionActive(session);
		ExtendedConnection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			con = this.getDataSource().getConnection(true);
			con.setAutoCommit(true);
			stmt = con.prepareStatement(sqlQuery);
			if (maxEntries > 0)
			{
				stmt.setMaxRows(maxEntries);
			}

			rs = stmt.executeQuery();
			// The cached row set copies every row into memory, so the result stays usable after
			// the statement and connection are closed below.
			RowSetFactory rsf = RowSetProvider.newFactory();
			CachedRowSet result = rsf.createCachedRowSet();
			result.populate(rs);

			// Resources are closed in reverse order of opening on success; on an exception the
			// finally block closes whatever is still open.
			rs = JDBCTools.close(rs);
			stmt = JDBCTools.close(stmt);
			con = JDBCTools.close(con);

			return result;
		}
		finally
		{
			JDBCTools.closeQuietly(con, stmt, rs);
			this.sessionFinished(session);
		}
	}

	/**
	 * Gives the session factory to the logs of this log manager (same package).
	 */
	@Override
	protected SessionFactory getSessionFactory()
	{
		// Redeclaring the method here lets classes in this package call it on this class.
		return super.getSessionFactory();
	}

	/**
	 * Executes the given query and returns a result set which still is connected to the database. Closing the returned
	 * result set also closes the underlying statement and connection.
	 * 
	 * @param session The session used for the call.
	 * @param sqlQuery The SQL query to execute.
	 * @param maxEntries The maximum number of rows to retrieve, 0 for no limit.
	 * @return A result set wrapping the connection, the statement and the actual result set.
	 * 
	 * @throws SQLException If executing the query fails.
	 */
	ResultSet localQuery(SessionToken session, String sqlQuery, int maxEntries) throws SQLException
	{
		ArgChecks.notBlank(sqlQuery, "sqlQuery");
		ArgChecks.notNegative(maxEntries, "maxEntries");
		this.sessionActive(session);
		ExtendedConnection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			con = this.getDataSource().getConnection(true);
			con.setAutoCommit(true);
			stmt = con.prepareStatement(sqlQuery);
			// The fetch size defaults to 25 and is capped by maxEntries: maxEntries 10 gives 10
			// and 0 gives 25; the statement's own value is raised to it but never lowered.
			int fetchSize = 25;

			if (maxEntries > 0)
			{
				stmt.setMaxRows(maxEntries);
				fetchSize = Math.min(maxEntries, fetchSize);
			}

			if (stmt.getFetchSize() < fetchSize)
			{
				stmt.setFetchSize(fetchSize);
			}

			rs = stmt.executeQuery();
			// The wrapper now owns the connection, statement and result set; setting the locals to
			// null below keeps the finally block from closing them.
			ResultSet ret = new ResultSetWrapper(con, stmt, rs);

			// ownership transferred
			rs = null;
			stmt = null;
			con = null;

			return ret;
		}
		finally
		{
			JDBCTools.closeQuietly(con, stmt, rs);
			this.sessionFinished(session);
		}
	}

	/**
	 * A {@link Pattern} which matches any format parts enclosed within a pair of {c:...}.
	 * 
	 * @see DefaultLogManager#formatCondition(SessionToken, Log, String, Serializable[])
	 */
	public static final Pattern COND_FRAME_PATTERN = Pattern.compile("\\{c\\:(.*?)\\}", Pattern.CASE_INSENSITIVE);

	/**
	 * A {@link Pattern} to parse conditions in the form of an optional prefix and a column name separated by a dot and an optional comparison operator. Matching groups:
	 * <ol>
	 * <li>the optional prefix, the dot and the column name;
	 * <li>the prefix and the dot, if a prefix is present;
	 * <li>the prefix, if present;
	 * <li>the column name;
	 * <li>the comparison operator, if present.
	 * </ol>
	 * 
	 * @see DefaultLogManager#formatCondition(SessionToken, Log, String, Serializable[])
	 */
	public static final Pattern COND_PATTERN = Pattern.compile("^\\s*(((.+?)\\.)?(.+?))(?:\\s+(.+?))?\\s*$");

	// Each {c:...} placeholder, from left to right, uses the next value; for example
	// "{c:e.nodeID}" splits into prefix e, column nodeID and no operator, so EQUAL is used and the
	// placeholder becomes a predicate such as "e.nodeID = " followed by the connection's
	// formatting of the value. Text outside placeholders is copied unchanged.
	@Override
	public String formatCondition(SessionToken session, Log log, String conditionFormat, Serializable... values) throws DataSourceException
	{
		ArgChecks.notBlank(conditionFormat, "conditionFormat"); //$NON-NLS-1$
		ArgChecks.notNull(values, "values"); //$NON-NLS-1$
		this.sessionActive(session);
		try
		{
			// Search for any '{c:...}'.
			Matcher frameMatcher = DefaultLogManager.COND_FRAME_PATTERN.matcher(conditionFormat);
			StringBuffer formattedCondition = null;
			Matcher condMatcher = null;
			int index = 0;

			// Replace any '{c:...}' by the corresponding condition.
			while (frameMatcher.find())
			{
				// Running out of values in the middle of the string fails here, before any SQL is
				// formatted for that placeholder.
				if (index >= values.length)
				{
					String msg = "not enough values";
					throw new IllegalArgumentException(msg);
				}
				// The buffer is created on the first match only, so a null buffer later means the
				// format had no placeholders.
				if (formattedCondition == null || condMatcher == null)
				{
					formattedCondition = new StringBuffer();
					condMatcher = DefaultLogManager.COND_PATTERN.matcher("");
				}

				// Get the condition within the curly braces.
				Serializable value = values[index];
				String rawCond = frameMatcher.group(1);
				condMatcher.reset(rawCond);
				if (!condMatcher.matches())
				{
					String msg = "invalid condition format: '%s'";
					msg = String.format(msg, frameMatcher.group());
					throw new IllegalArgumentException(msg);
				}
				// Group 3 is the prefix without its dot and is null when there is no dot; group 5
				// is null when no operator follows the column.
				String prefix = condMatcher.group(3);
				String columnName = condMatcher.group(4);
				String operator = condMatcher.group(5);

				// Validate the column name.
				List<Column> cols = log.getSchema().getColumnRecursively(columnName);
				if (0 >= cols.size())
				{
					String msg = "'%s' is not a valid column in log '%s'.";
					msg = String.format(msg, columnName, log.getName());
					throw new IllegalArgumentException(msg);
				}
				Column column = cols.get(cols.size() - 1);
				String tableName = log.getName();

				for (int i = 0; cols.size() - 1 > i; i++)
				{
					tableName = this.getChildTableName(tableName, cols.get(i));
				}

				// Get the comparison operator.
				CmpOperator cmpOp;
				if (operator == null)
				{
					cmpOp = CmpOperator.EQUAL;
				}
				else
				{
					cmpOp = CmpOperator.getCmpOperatorForSymbol(operator);
					if (cmpOp == null)
					{
						String msg = "unknown comparison operator: '%s'";
						msg = String.format(msg, operator);
						throw new IllegalArgumentException(msg);
					}
				}

				// Make the actual replacement.
				frameMatcher.appendReplacement(formattedCondition, Matcher.quoteReplacement(this.formatCondition(session, tableName, prefix, column, cmpOp, value)));
				index++;
			}

			// All values must have been used.
			if (values.length > index)
			{
				String msg = "too many values";
				throw new IllegalArgumentException(msg);
			}

			String ret;
			if (null == formattedCondition)
			{
				ret = conditionFormat;
			}
			else
			{
				frameMatcher.appendTail(formattedCondition);
				ret = formattedCondition.toString();
			}
			return ret;
		}
		finally
		{
			this.sessionFinished(session);
		}
	}

	// Checks the operator against both data types, handles a null value without a database
	// connection, and otherwise asks a connection to render the value in the database's own
	// literal syntax.
	private String formatCondition(SessionToken session, String tableName, String prefix, Column column, CmpOperator cmpOp, Serializable value)
			throws DataSourceException
	{
		ArgChecks.notNull(column, "column"); //$NON-NLS-1$
		ArgChecks.notNull(cmpOp, "cmpOp"); //$NON-NLS-1$
		this.sessionActive(session);
		try
		{
			// Validate the data types.
			DataType valueDataType = DataType.getDataTypeForObject(value);
			DataType colType = column.getDataType();
			String colName = column.getName();
			StringBuilder ret = new StringBuilder();
			// When the pair cannot be compared, the message names the side that fails on its own,
			// or both types if each is fine alone.
			if (!cmpOp.canCompare(colType, valueDataType))
			{
				String msg;
				if (!cmpOp.canCompare(colType))
				{
					msg = "The comparison operator %s can't operator on the column's data type %s!";
					msg = String.format(msg, cmpOp, colType);
				}
				else if (!cmpOp.canCompare(valueDataType))
				{
					msg = "The comparison operator %s can't operate on the value's data type %s!";
					msg = String.format(msg, cmpOp, valueDataType);
				}
				else
				{
					msg = "The comparison operator %s can't compare the column's data type %s and the value's data type %s!";
					msg = String.format(msg, cmpOp, colType, valueDataType);
				}
				throw new IllegalArgumentException(msg);
			}

			// Some special null treatment.
			if (value == null)
			{
				if (prefix != null)
				{
					ret.append(prefix).append(".");
				}

				// SQL's "= NULL" is never true, so null comparisons become IS NULL or IS NOT NULL;
				// any other operator that reaches this point breaks the assumption stated in the
				// AssertionError.
				if (cmpOp == CmpOperator.EQUAL)
				{
					ret.append(colName).append(" IS NULL");
					return ret.toString();
				}
				else if (cmpOp == CmpOperator.NOT_EQUAL)
				{
					ret.append(colName).append(" IS NOT NULL");
					return ret.toString();
				}
				else
				{
					String msg = "Encountered an unexpected comparison operator that is apparently able to deal with null!";
					throw new AssertionError(msg);
				}
			}

			// Handle a generic value.
			ExtendedConnection con = null;
			try
			{
				con = this.getDataSource().getConnection(true);
				con.setAutoCommit(true);
				int jdbcType = mapToJdbcTypeCode(column);

				// The value is upper-cased here and the column is wrapped in UPPER below, so LIKE
				// ignores case; for example, value "ab%" on column p.name gives "UPPER(p.name)
				// LIKE " followed by the formatted "AB%".
				if (cmpOp == CmpOperator.LIKE_IGNORECASE || cmpOp == CmpOperator.NOT_LIKE_IGNORECASE)
				{
					// transfer string to uppercase for case insensitive like
					value = value.toString().toUpperCase(Locale.ENGLISH);
				}

				String preparedValue = con.formatValue(value, jdbcType);

				// handle special case of string equals comparison
				if (DataType.STRING == colType && (CmpOperator.EQUAL == cmpOp || CmpOperator.NOT_EQUAL == cmpOp))
				{
					// String equality is left to the connection's database-specific comparison
					// template, and every "?" in it is replaced by the formatted value; the
					// connection is still open here and is closed by the finally block.
					String cmpString = con.getStringComparison(tableName, colName, prefix, jdbcType, column.getSizeHint(), CmpOperator.EQUAL == cmpOp);
					return cmpString.replace("?", preparedValue);
				}

				// Formatting is finished, so the connection is closed before the generic predicate
				// is assembled.
				con = JDBCTools.close(con);
				if (cmpOp == CmpOperator.LIKE_IGNORECASE || cmpOp == CmpOperator.NOT_LIKE_IGNORECASE)
				{
					ret.append("UPPER(");
				}
				if (prefix != null)
				{
					ret.append(prefix).append(".");
				}
				ret.append(colName);
				if (cmpOp == CmpOperator.LIKE_IGNORECASE || cmpOp == CmpOperator.NOT_LIKE_IGNORECASE)
				{
					// close UPPER( around the column: UPPER(col) LIKE 'VALUE'
					ret.append(")");
				}
				ret.append(" ").append(cmpOperatorToSqlSymbol(cmpOp));
				ret.append(" ");
				ret.append(preparedValue);
				return ret.toString();
			}
			catch (SQLException ex)
			{
				String msg = "Couldn't format value to DB specific format!";
				throw new DataSourceException(msg, ex);
			}
			finally
			{
				JDBCTools.closeQuietly(con);
			}
		}
		finally
		{
			this.sessionFinished(session);
		}
	}

	/**
	 * Maps a {@link CmpOperator} to its corresponding SQL representation.
	 * 
	 * @param cmpOp The {@link CmpOperator} to convert.
	 * @return The SQL representation of the comparison operator.
	 */
	private static String cmpOperatorToSqlSymbol(CmpOperator cmpOp)
	{
		// Both LIKE forms share one SQL keyword; case-insensitivity comes only from the UPPER
		// wrapping done by the caller.
		switch (cmpOp)
		{
			case EQUAL:
				return "=";
			case NOT_EQUAL:
				return "<>";
			case GREATER_THAN:
				return ">";
			case GREATER_THAN_OR_EQUAL:
				return ">=";
			case LESS_THAN:
				return "<";
			case LESS_THAN_OR_EQUAL:
				return "<=";

			case LIKE:
			case LIKE_IGNORECASE:
				return "LIKE";

			case NOT_LIKE:
			case NOT_LIKE_IGNORECASE:
				return "NOT LIKE";

			// Reached by any CmpOperator constant that has no case above.
			default:
				throw new AssertionError("cmpOperatorToSqlSymbol(): " + cmpOp);
		}
	}

	/**
	 * Create all tables that are required by the JDBC-based log implementation.
	 * 
	 * @param log The {@link Log} to create tables for.
	 * @throws SQLException If creating the tables fails.
	 */
	void createTables(Log log) throws SQLException
	{
		ExtendedConnection con = null;
		try
		{
			// A null parent name marks the top-level table, so it gets no ref column and no
			// foreign key.
			con = this.getDataSource().getConnection(false);
			this.createTables(con, null, log.getName(), log.getSchema());
			con = JDBCTools.close(con);
		}
		finally
		{
			JDBCTools.closeQuietly(con);
		}
	}

	// Builds one CREATE TABLE statement for the schema's simple columns, then recurses for each
	// complex column. For log L with a STRING column a and a COMPLEX column b, this creates L with
	// the id column, a and a primary key on id, then L_b with id, the ref column and a foreign key
	// to L(id) with ON DELETE CASCADE.
	private void createTables(ExtendedConnection con, String parentTableName, String tableName, Schema logSchema) throws SQLException
	{
		StringBuilder sb = new StringBuilder();

		sb.append("CREATE TABLE ");
		sb.append(tableName);
		sb.append(" (");

		sb.append(Column.ID_COLUMN.getName()).append(" ");
		sb.append(con.getCorrespondingDBType(mapToJdbcTypeCode(Column.ID_COLUMN)));
		sb.append(" NOT NULL");
		if (parentTableName != null)
		{
			sb.append(", ").append(Column.REF_COLUMN.getName()).append(" ");
			sb.append(con.getCorrespondingDBType(mapToJdbcTypeCode(Column.REF_COLUMN)));
			sb.append(" NOT NULL");
		}

		List<Column> complexColumns = new ArrayList<Column>();

		for (Column col : logSchema.getColumns())
		{
			// Complex columns get their own child table and are not added as columns of this
			// table.
			if (col.getDataType() == DataType.COMPLEX)
			{
				complexColumns.add(col);
			}
			else
			{
				sb.append(", ");
				sb.append(col.getName());
				sb.append(" ");

				if (col.getDataType() == DataType.STRING)
				{
					int jdbcTypeCode = mapToJdbcTypeCode(col);
					sb.append(con.getCorrespondingDBType(jdbcTypeCode, col.getSizeHint()));
				}
				else if (col.getDataType() == DataType.UUID)
				{
					int jdbcTypeCode = mapToJdbcTypeCode(col);
					// A UUID is stored as text sized to its 36-character string form.
					sb.append(con.getCorrespondingDBType(jdbcTypeCode, 36));
				}
				else
				{
					int jdbcTypeCode = mapToJdbcTypeCode(col);
					sb.append(con.getCorrespondingDBType(jdbcTypeCode));
				}
			}
		}

		sb.append(", PRIMARY KEY (").append(Column.ID_COLUMN.getName()).append(")");

		if (parentTableName != null)
		{
			sb.append(", FOREIGN KEY (").append(Column.REF_COLUMN.getName());
			sb.append(") REFERENCES ");
			sb.append(parentTableName);
			sb.append("(").append(Column.ID_COLUMN.getName()).append(") ON DELETE CASCADE");
		}

		sb.append(")");

		String query = sb.toString();

		Statement stmt = null;
		try
		{
			stmt = con.createStatement();
			stmt.executeUpdate(query);

			// Each table, child tables included, gets its own sequence named after it with the
			// suffix _ID, starting at 1 with step 1.
			con.createSequence(tableName + "_ID", 1, 1);

			stmt = JDBCTools.close(stmt);
		}
		finally
		{
			JDBCTools.closeQuietly(stmt);
		}

		// Create tables for all complex columns to this log.

		for (Column complexCol : complexColumns)
		{
			// Children are created only after the parent's statement has run, so the table their
			// foreign key points to already exists; nesting continues through deeper complex
			// columns.
			this.createTables(con, tableName, this.getChildTableName(tableName, complexCol), complexCol.getSubSchema());
		}
	}

	static int mapToJdbcTypeCode(Column column)
	{
		switch (column.getDataType())
		{
			case BOOLEAN:
				return Types.BOOLEAN;
			case BYTE:
				return Types.TINYINT;
			case SHORT:
				return Types.SMALLINT;
			case INTEGER:
				return Types.INTEGER;
			case LONG:
				return Types.BIGINT;
			case FLOAT:
				return Types.REAL;
			case DOUBLE:
				return Types.DOUBLE;
			case STRING:
				// The size hint chooses the type: 4000 or more gives LONGVARCHAR, so 3999 stays
				// VARCHAR.
				if (column.getSizeHint() >= 4000)
					return Types.LONGVARCHAR;
				else
					return Types.VARCHAR;
			case UUID:
				return Types.VARCHAR;
			case TIMESTAMP:
				return Types.TIMESTAMP;
			case COMPLEX:
				// Complex columns are stored as child tables, so asking for a single JDBC type for
				// one is an error.
				throw new IllegalArgumentException("There can't be a matching JDBC type code for DataType.COMPLEX!");
		}
		// Reached only for a DataType constant that the switch does not list.
		throw new AssertionError(column.getDataType());
	}

	/**
	 * Get the data source for this service.
	 * 
	 * @return The data source this service uses to access the database.
	 */
	JDBCDataSource getDataSource()
	{
		return this.dataSource;
	}

	/**
	 * Get the name of the table that contains the elements of a complex column.
	 * 
	 * @param parentTable The name of the table the complex column is located in.
	 * @param complexColumn The complex column.
	 * @return The name of the respective child table.
	 */
	protected String getChildTableName(String parentTable, Column complexColumn)
	{
		// A complex column named error in table ExecutionHistory gives ExecutionHistory_error;
		// nested complex columns add one more suffix per level.
		return String.format("%s_%s", parentTable, complexColumn.getName());
	}
}
