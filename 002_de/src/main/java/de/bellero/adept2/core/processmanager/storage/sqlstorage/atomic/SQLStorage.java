/*
 * Creates or migrates the process manager's database tables, then builds the SQL-backed template
 * and instance storages on top of them. The constructor takes one transaction from the thread
 * transaction manager and registers versioned schema updates on a TxDbUpdateManager: a creation
 * script for an empty database, a no-op baseline for existing tables without a version, and column
 * and key conversions from 16 to 17 and from 17 to 18. It commits these and closes the transaction
 * before creating the read and write helpers. Those helpers and the same transaction manager are
 * shared by both sub-storages, which are then wired to each other. runChecks and performInitChecks
 * validate every stored template afterwards and abort with InitialisationException on the first
 * failing one, and setTemplateStorage redirects template lookups to another storage.
 */
package de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.dbaccess.DatabaseName;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.dbaccess.MetaDataTools;
import de.bellero.adept2.base.dbaccess.SQLTools;
import de.bellero.adept2.base.dbaccess.StatementBuilder;
import de.bellero.adept2.base.dbaccess.model.ForeignKey;
import de.bellero.adept2.base.dbaccess.model.Index;
import de.bellero.adept2.base.dbaccess.model.PrimaryKey;
import de.bellero.adept2.base.dbaccess.updatemanager.DbUpdateManager;
import de.bellero.adept2.base.dbaccess.updatemanager.UpdateException;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheckRunner;
import de.bellero.adept2.core.processmanager.ProcessManager;
import de.bellero.adept2.core.processmanager.TemplateManager;
import de.bellero.adept2.core.processmanager.storage.InstanceStorage;
import de.bellero.adept2.core.processmanager.storage.ProcessManagerStorage;
import de.bellero.adept2.core.processmanager.storage.TemplateStorage;
import de.bellero.adept2.core.transactionmanager.GlobalTransactionManager;
import de.bellero.adept2.core.transactionmanager.TxDbUpdateManager;
import de.bellero.adept2.core.transactionmanager.defaultimplementation.DefaultGlobalTransactionManager;
import de.bellero.adept2.core.transactionmanager.defaultimplementation.ThreadTxManager;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.DataSourceException;

import java.io.IOException;
import java.net.URI;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Represents the top level of an SQLStorage
 */
public class SQLStorage implements ProcessManagerStorage {

	private final Logger logger;

	/**
	 * Every table and column name used below comes from this object or from static members of
	 * SQLConstants. The read and write constants are derived from this same instance, and the
	 * anonymous update classes reach it through SQLStorage.this.
	 */
	private final SQLConstants sqlConstants;
	private final SQLReadConstants readConstants;
	private final SQLWriteConstants writeConstants;
	/**
	 * Unlike the other storage fields this one is not final, but only the constructor assigns it
	 * in the code shown. setTemplateStorage passes the new storage on rather than replacing this
	 * field.
	 */
	private TemplateStorage templateStorage;
	private final InstanceStorage instanceStorage;
	/**
	 * One read helper is created and handed to both sub-storages, so they share its statement
	 * length limit and transaction manager.
	 */
	private final SQLHelpRead helpRead;

	/**
	 * Creates the storage and creates or updates the database tables of the
	 * process manager.
	 * 
	 * @param registry
	 * @param sessionFactory
	 * @param processManagerURIs
	 * @param logService
	 * @param iteratorAliveTime
	 * @param maxStatementLength
	 * @throws AbortServiceException
	 */
	public SQLStorage(Registry registry, SessionFactory sessionFactory, URI[] processManagerURIs, LogService logService, long iteratorAliveTime,
			int maxStatementLength) throws AbortServiceException {
		// The constants must be built before any update is registered, because the update bodies
		// read the table names from sqlConstants when they run.
		this.logger = logService.getClassSpecificJulLogger(getClass());
		this.sqlConstants = new SQLConstants("PM");
		this.readConstants = new SQLReadConstants(this.sqlConstants);
		this.writeConstants = new SQLWriteConstants(this.sqlConstants);

		// This session token is used only to look up the data source and the global transaction
		// manager from the registry.
		SessionToken session = sessionFactory.getSessionToken(processManagerURIs);
		JDBCDataSource dataSource = registry.getServiceOfType(session, "JDBCDataSource", JDBCDataSource.class);
		GlobalTransactionManager globalTxManager = registry.getServiceOfType(session, "GlobalTransactionManager", GlobalTransactionManager.class);
		// The casts require the registered transaction manager to be a
		// DefaultGlobalTransactionManager whose per-source manager is a ThreadTxManager. Any other
		// implementation fails here with a ClassCastException before any table is touched.
		ThreadTxManager txMgr = (ThreadTxManager) ((DefaultGlobalTransactionManager) globalTxManager).getThreadTxManager(dataSource);
		ExtendedConnection connection = null;
		try {
			// All registered updates run on this one connection and transaction. Nothing is
			// committed until finishTransaction after performUpdates, so a failure in any update
			// leaves the schema change of the whole run uncommitted.
			connection = txMgr.startTransaction(false);
			try {
				// always execute updates
				TxDbUpdateManager<Thread> updateManager = new TxDbUpdateManager<>(ProcessManager.class, txMgr, logService);

				// This no-op step lets a database recorded at version 1 move straight to 16. The
				// 16 to 17 step that follows then carries out the real conversion for it.
				updateManager.registerUpdate(new DbUpdateManager.Update(1, 16) {

					@Override
					public void performUpdate(ExtendedConnection eCon) throws SQLException, Exception {
						// nothing to do here as update is already included in
						// Update(16,17)
					}

				});

				// Converts flag columns to real boolean columns. The column type checks make each
				// table and column pair convert only once, so rerunning the step skips pairs that
				// are already boolean.
				updateManager.registerUpdate(new DbUpdateManager.Update(16, 17) {

					@Override
					public void performUpdate(ExtendedConnection eCon) throws SQLException {
						// Only DERBY and DB2 connections are converted; for every other database
						// name this step changes nothing but the recorded version.
						if (DatabaseName.DERBY == eCon.getDatabaseName() || DatabaseName.DB2 == eCon.getDatabaseName()) {
							// columns to be converted to boolean
							String[] tables = { SQLStorage.this.sqlConstants.TABLE_NODE, SQLStorage.this.sqlConstants.TABLE_PARAMETER,
									SQLStorage.this.sqlConstants.TABLE_PARAMETER, SQLStorage.this.sqlConstants.TABLE_PARAMETER,
									SQLStorage.this.sqlConstants.TABLE_PARAMETER, SQLStorage.this.sqlConstants.TABLE_PARAMETER,
									SQLStorage.this.sqlConstants.TABLE_PARAMETER_CONFIGURATION, SQLConstants.TABLE_INSTANCE,
									SQLStorage.this.sqlConstants.TABLE_TEMPLATESTATUS, SQLStorage.this.sqlConstants.TABLE_TEMPLATESTATUS,
									SQLStorage.this.sqlConstants.TABLE_TEMPLATESTATUS, SQLStorage.this.sqlConstants.TABLE_TEMPLATESTATUS,
									SQLStorage.this.sqlConstants.TABLE_TEMPLATESTATUS, SQLStorage.this.sqlConstants.TABLE_TEMPLATESTATUS,
									SQLStorage.this.sqlConstants.TABLE_TEMPLATESTATUS, SQLStorage.this.sqlConstants.TABLE_TEMPLATESTATUS,
									SQLStorage.this.sqlConstants.TABLE_TEMPLATESTATUS, SQLStorage.this.sqlConstants.TABLE_TEMPLATESTATUS,
									SQLStorage.this.sqlConstants.TABLE_TEMPLATE_CONFIGURATION,
									SQLStorage.this.sqlConstants.TABLE_TEMPLATE_CONFIGURATION_DESCRIPTION, SQLStorage.this.sqlConstants.TABLE_DATA_ELEMENT,
									SQLStorage.this.sqlConstants.TABLE_DATA_ELEMENT, SQLStorage.this.sqlConstants.TABLE_DATA_EDGE,
									SQLStorage.this.sqlConstants.TABLE_DATA_EDGE, SQLStorage.this.sqlConstants.TABLE_DATA_EDGE,
									SQLStorage.this.sqlConstants.TABLE_EBP, SQLStorage.this.sqlConstants.TABLE_EBP,
									SQLStorage.this.sqlConstants.TABLE_EBP, SQLStorage.this.sqlConstants.TABLE_EBP_CONFIGURATION,
									SQLStorage.this.sqlConstants.TABLE_SUBPROCESS, SQLStorage.this.sqlConstants.TABLE_ACTIVITY,
									SQLStorage.this.sqlConstants.TABLE_ACTIVITY, SQLStorage.this.sqlConstants.TABLE_ACTIVITY };
							// cols is parallel to tables: cols[i] is the column in tables[i]. That
							// is why TABLE_PARAMETER and TABLE_TEMPLATESTATUS are repeated once
							// per column they hold. Adding a column means adding its table at the
							// same position.
							String[] cols = { SQLConstants.COL_NODE_ALL[SQLConstants.IDX_NODE_ALL_IS_AUTO_START], SQLConstants.COL_PROCESSMODELPARAMETER_ALL[SQLConstants.IDX_PMP_ALL_CONNECTOR_DISABLED],
									SQLConstants.COL_PROCESSMODELPARAMETER_ALL[SQLConstants.IDX_PMP_ALL_IS_DECISION_PARAMETER], SQLConstants.COL_PROCESSMODELPARAMETER_ALL[SQLConstants.IDX_PMP_ALL_IS_FAILURE],
									SQLConstants.COL_PROCESSMODELPARAMETER_ALL[SQLConstants.IDX_PMP_ALL_IS_OPTIONAL], SQLConstants.COL_PROCESSMODELPARAMETER_ALL[SQLConstants.IDX_PMP_ALL_IS_VIRTUAL],
									SQLConstants.COL_PARAMETERCONFIGURATION_ALL[SQLConstants.IDX_PMP_CONF_ALL_IS_FIXED], SQLConstants.COL_INSTANCE_ALL[SQLConstants.IDX_INSTANCE_ALL_IS_MODIFIED],
									SQLConstants.COL_TEMPLATESTATUS_ALL[SQLConstants.IDX_TEMPLATESTATUS_ALL_TOP_LEVEL_USAGE], SQLConstants.COL_TEMPLATESTATUS_ALL[SQLConstants.IDX_TEMPLATESTATUS_ALL_IS_DERIVABLE],
									SQLConstants.COL_TEMPLATESTATUS_ALL[SQLConstants.IDX_TEMPLATESTATUS_ALL_TL_OUTDATED], SQLConstants.COL_TEMPLATESTATUS_ALL[SQLConstants.IDX_TEMPLATESTATUS_ALL_SP_OUTDATED],
									SQLConstants.COL_TEMPLATESTATUS_ALL[SQLConstants.IDX_TEMPLATESTATUS_ALL_TL_INSTANTIABLE], SQLConstants.COL_TEMPLATESTATUS_ALL[SQLConstants.IDX_TEMPLATESTATUS_ALL_SP_INSTANTIABLE],
									SQLConstants.COL_TEMPLATESTATUS_ALL[SQLConstants.IDX_TEMPLATESTATUS_ALL_TL_INSTANCES_MIGRATABLE], SQLConstants.COL_TEMPLATESTATUS_ALL[SQLConstants.IDX_TEMPLATESTATUS_ALL_SP_INSTANCES_MIGRATABLE],
									SQLConstants.COL_TEMPLATESTATUS_ALL[SQLConstants.IDX_TEMPLATESTATUS_ALL_TL_INSTANCES_CHANGEABLE], SQLConstants.COL_TEMPLATESTATUS_ALL[SQLConstants.IDX_TEMPLATESTATUS_ALL_SP_INSTANCES_CHANGEABLE],
									SQLConstants.COL_TEMPLATECONFIGURATION_ALL[SQLConstants.IDX_TEMPLATE_CONF_ALL_IS_FIXED], SQLConstants.COL_TEMPLATECONFIGURATIONDESCRIPTION_ALL[SQLConstants.IDX_TEMPLATE_CONF_DESC_ALL_IS_OPTIONAL],
									SQLConstants.COL_DATAELEMENT_ALL[SQLConstants.IDX_DATAELEMENT_ALL_IS_PUBLIC], SQLConstants.COL_DATAELEMENT_ALL[SQLConstants.IDX_DATAELEMENT_ALL_IS_VIRTUAL], SQLConstants.COL_DATAEDGE_ALL[SQLConstants.IDX_DATAEDGE_ALL_PARAMETER_IS_INDEXED],
									SQLConstants.COL_DATAEDGE_ALL[SQLConstants.IDX_DATAEDGE_ALL_CONNECTOR_DISABLED], SQLConstants.COL_DATAEDGE_ALL[SQLConstants.IDX_DATAEDGE_ALL_IS_OPTIONAL], SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[SQLConstants.IDX_EXECUTABLEBUSINESSPROCESS_ALL_IS_CLOSEABLE],
									SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[SQLConstants.IDX_EXECUTABLEBUSINESSPROCESS_ALL_IS_SUSPENDABLE], SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[SQLConstants.IDX_EXECUTABLEBUSINESSPROCESS_ALL_IS_RESETTABLE],
									SQLConstants.COL_EBPCONFIGURATION_ALL[SQLConstants.IDX_EBP_CONF_ALL_IS_FIXED], SQLConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_IS_VAR_PAR], SQLConstants.COL_ACTIVITY_ALL[SQLConstants.IDX_ACTIVITY_ALL_IS_DECISION_ACTIVITY],
									SQLConstants.COL_ACTIVITY_ALL[SQLConstants.IDX_ACTIVITY_ALL_SUPPORTS_TEST_EXECUTION], SQLConstants.COL_ACTIVITY_ALL[SQLConstants.IDX_ACTIVITY_ALL_SUPPORTS_VIEW_ONLY] };

							// A second pair of parallel arrays, for columns that must end up NOT
							// NULL. Each of these columns also has its table's primary key dropped
							// and re-added around the column swap.
							String[] nnTables = { SQLStorage.this.sqlConstants.TABLE_PARAMETER, SQLStorage.this.sqlConstants.TABLE_PARAMETER_UA,
									SQLStorage.this.sqlConstants.TABLE_PARAMETER_CONFIGURATION, SQLStorage.this.sqlConstants.TABLE_EBP_UA,
									SQLStorage.this.sqlConstants.TABLE_EBP_PLUGINS, SQLStorage.this.sqlConstants.TABLE_PARAMETER_PLUGINS };
							String[] nnCols = { SQLConstants.COL_PROCESSMODELPARAMETER_ALL[SQLConstants.IDX_PMP_ALL_IS_INDEXED], SQLConstants.COL_PARAMETERUA_ALL[SQLConstants.IDX_PMP_UA_ALL_IS_INDEXED],
									SQLConstants.COL_PARAMETERCONFIGURATION_ALL[SQLConstants.IDX_PMP_CONF_ALL_IS_INDEXED], SQLConstants.COL_EBPUSERATTRIBUTES_ALL[SQLConstants.IDX_EBP_UA_ALL_IS_LWP],
									SQLConstants.COL_EBPPLUGINS_ALL[SQLConstants.IDX_EBP_PLUGINS_ALL_IS_INDEXED], SQLConstants.COL_PARAMETERPLUGINS_ALL[SQLConstants.IDX_PMP_PLUGINS_ALL_PARAM_IS_INDEXED] };

							// The catalog and schema are read once and passed to every metadata
							// lookup below, so the lookups search the connection's current schema.
							DatabaseMetaData metaData = eCon.getMetaData();
							String catalog = eCon.getCatalog();
							String schema = eCon.getSchema();

							Statement stmt = null;
							try {
								stmt = eCon.createStatement();

								// we store all referenced constraints to drop
								// and recreate them
								ForeignKey[] fks = MetaDataTools.readExportedKeys(metaData, catalog, schema, SQLStorage.this.sqlConstants.TABLE_PARAMETER);
								// Foreign keys exported by TABLE_PARAMETER are dropped before its
								// columns change. The same ForeignKey objects are used later to
								// re-create the keys.
								for (ForeignKey fk : fks) {
									String sql = StatementBuilder.dropForeignKey(metaData, true, fk);
									stmt.executeUpdate(sql);
								}

								// The try/finally means the dropped foreign keys are re-added even
								// if a column conversion throws. The original exception still
								// propagates afterwards.
								try {
									String type = eCon.getCorrespondingDBType(Types.BOOLEAN);
									// %1$s is the table and %2$s the old column. Example: a row
									// with 0 gets new_X = false, a row with 5 gets new_X = true. A
									// NULL matches neither condition and stays NULL in the new
									// column.
									String updFalse = "UPDATE %1$s SET new_%2$s = false WHERE %2$s = 0";
									String updTrue = "UPDATE %1$s SET new_%2$s = true WHERE %2$s <> 0";
									// change data type of column
									for (int i = 0; tables.length > i; i++) {
										if (Types.BOOLEAN != eCon.getColumnType(cols[i], tables[i])) {
											// The order is add the new_ column, copy the values,
											// drop the original, then rename new_ to the original
											// name. Dropping earlier would lose the values.
											eCon.addColumn(tables[i], "new_" + cols[i], type);
											stmt.executeUpdate(String.format(updFalse, tables[i], cols[i]));
											stmt.executeUpdate(String.format(updTrue, tables[i], cols[i]));
											eCon.dropColumn(tables[i], cols[i]);
											eCon.renameColumn(tables[i], "new_" + cols[i], cols[i]);
										}
									}
									// DEFAULT false fills existing rows so that NOT NULL can be
									// declared at once. The two updates then set the real values,
									// and the default is removed again so later inserts must
									// supply a value.
									String add = "ALTER TABLE %s ADD COLUMN new_%s %s DEFAULT false NOT NULL";
									String dropDef = "ALTER TABLE %s ALTER COLUMN new_%s DROP DEFAULT";
									for (int i = 0; nnTables.length > i; i++) {
										if (Types.BOOLEAN != eCon.getColumnType(nnCols[i], nnTables[i])) {
											stmt.executeUpdate(String.format(add, nnTables[i], nnCols[i], type));
											stmt.executeUpdate(String.format(updFalse, nnTables[i], nnCols[i]));
											stmt.executeUpdate(String.format(updTrue, nnTables[i], nnCols[i]));
											stmt.executeUpdate(String.format(dropDef, nnTables[i], nnCols[i]));
											// we need to drop and recreate the
											// primary key
											PrimaryKey pk = MetaDataTools.readPrimaryKey(metaData, catalog, schema, nnTables[i]);
											// The primary key is read before the old column is
											// dropped, and that same pk object is re-added after
											// the rename, so the key ends up on the same column
											// names.
											String sql = StatementBuilder.dropPrimaryKey(metaData, true, pk);
											stmt.executeUpdate(sql);
											eCon.dropColumn(nnTables[i], nnCols[i]);
											eCon.renameColumn(nnTables[i], "new_" + nnCols[i], nnCols[i]);
											sql = StatementBuilder.addPrimaryKey(metaData, true, pk);
											stmt.executeUpdate(sql);
										}
									}
								}
								finally {
									// The StatementBuilder statements for the saved foreign keys
									// are run one by one. With no exported keys the loop does
									// nothing.
									for (String upd : StatementBuilder.addForeignKeys(eCon, true, fks)) {
										stmt.executeUpdate(upd);
									}
								}
								// recreate view
								if (eCon.tableExists(SQLConstants.VIEW_ALL_TEMPLATE_REFERENCES)) {
									// If the view exists it is dropped, so the next check is
									// always true and the view is created again over the converted
									// columns.
									String sql = "DROP VIEW PMAllTemplateReferences";
									stmt.executeUpdate(sql);
								}
								// recreate view
								if (!eCon.tableExists(SQLConstants.VIEW_ALL_TEMPLATE_REFERENCES)) {
									// The view joins each template with its PMSubprocess
									// references. It LEFT OUTER JOINs the status of both the
									// template and the referenced template, so rows without a
									// status row are kept with NULL status columns.
									String sql = "CREATE VIEW PMAllTemplateReferences AS " + "SELECT t.IDHigh, t.IDLow, "
											+ "t.Name, t.Version, " + "sp.ReferencedTemplateIDHigh, sp.ReferencedTemplateIDLow, sp.Type, "
											+ "st.TlOutdated, st.SpOutdated, " + "st.TlInstantiable, st.SpInstantiable, "
											+ "st.TopLevelUsage, st.SubProcessUsage, "
											+ "refst.TlInstantiable AS RefTlInstantiable, refst.SpInstantiable AS RefSpInstantiable "
											+ "FROM PMTemplate t " + "JOIN PMSubprocess"
											+ " sp " + "ON sp.TemplateIDHigh = t.IDHigh AND sp.TemplateIDLow = t.IDLow " + "LEFT OUTER JOIN "
											+ "PMTemplateStatus st "
											+ "ON st.TemplateIDHigh = t.IDHigh AND st.TemplateIDLow = t.IDLow " + "LEFT OUTER JOIN "
											+ "PMTemplateStatus refst "
											+ "ON refst.TemplateIDHigh = sp.ReferencedTemplateIDHigh "
											+ "AND refst.TemplateIDLow = sp.ReferencedTemplateIDLow";
									stmt.executeUpdate(sql);
								}
								// On the normal path the statement is closed here and the result
								// of close is stored. If an exception skips this line,
								// closeQuietly in the finally block closes the still-open
								// statement.
								stmt = txMgr.close(stmt);
							}
							finally {
								txMgr.closeQuietly(stmt);
							}
						}

					}
				});
				// Adds the iteration column to the LWP instance table, fills it from node instance
				// data, and makes it part of a new primary key. Each step checks the current
				// state, so a partly migrated table is finished rather than failing.
				updateManager.registerUpdate(new DbUpdateManager.Update(17, 18) {

					@Override
					public void performUpdate(ExtendedConnection eCon) throws SQLException, IOException, AbortServiceException {
						String tableName = SQLConstants.TABLE_LWP_INSTANCE;
						String type = eCon.getCorrespondingDBType(Types.INTEGER);
						DatabaseMetaData meta = eCon.getMetaData();
						String catalog = eCon.getCatalog();
						String schema = eCon.getSchema();

						// 1. Add column "Instance" if it does not yet exist
						boolean columnNullable = true;
						// columnNullable stays true when the column is newly added. An existing
						// column is refilled and set NOT NULL only when the metadata still reports
						// it as nullable.
						String itColName = SQLConstants.COL_LWPINSTANCE_PK[SQLConstants.IDX_LWPINSTANCE_PK_ITERATION];
						if (eCon.columnExists(itColName, tableName)) {
							String msg = "The column '%s' in table '%s' already exists. Keeping it.";
							msg = String.format(msg, itColName, tableName);
							getLogger().info(msg);
							ResultSet rs = null;
							try {
								rs = meta.getColumns(catalog, schema, MetaDataTools.adjustIdentifierCase(meta, tableName),
										MetaDataTools.adjustIdentifierCase(meta, itColName));
								if (rs.next()) {
									// NULLABLE is 0 for columnNoNulls in JDBC metadata. Any other
									// value, including columnNullableUnknown, counts as nullable
									// here and leads to a refill.
									columnNullable = 0 != rs.getInt("NULLABLE");
								}
								rs = txMgr.close(rs);
							}
							finally {
								txMgr.closeQuietly(rs);
							}
						}
						else {
							// A freshly added column is nullable, so it is always filled and then
							// set NOT NULL below.
							eCon.addColumn(tableName, itColName, type);
						}

						Statement stmt = null;
						try {
							stmt = eCon.createStatement();

							// 2. Initialise column "Instance" with ID of
							// instance in which the migrated node resides
							if (columnNullable) {
								String update;
								// The two templates differ only in dialect: a joined UPDATE ...
								// FROM for the first group, and a correlated subquery for the
								// second. Both copy the iteration of the node instance data row
								// that matches on instance log ID high, instance log ID low and
								// node ID.
								switch (eCon.getDatabaseName()) {
								case AZURE:
									// fall through
								case SQL_SERVER:
									update = "UPDATE %1$s SET %2$s = nid.%4$s FROM %1$s AS lwpi JOIN %3$s as nid ON "
											+ "lwpi.%5$s = nid.%6$s AND lwpi.%7$s = nid.%8$s AND lwpi.%9$s = nid.%10$s";
									break;
								case DERBY:
									// fall through
								case DB2:
									// fall through
								case ORACLE:
									// fall through
								case POSTGRES:
									update = "UPDATE %1$s lwpi SET %2$s = ("
											+ "SELECT nid.%4$s FROM %3$s nid WHERE lwpi.%5$s = nid.%6$s AND lwpi.%7$s = nid.%8$s AND lwpi.%9$s = nid.%10$s)";
									break;
								// Any other database name aborts the migration with
								// AbortServiceException before any row is updated.
								default:
									String msg = "Update of SQL process manager for database '%s' not supported. Please contact Example Software Ltd.";
									throw new AbortServiceException(String.format(msg, eCon.getDatabaseName()));
								}
								// Format arguments: %1 is the LWP table, %2 the new column, %3 the
								// node instance table, %4 its iteration column. The pairs %5/%6,
								// %7/%8 and %9/%10 are the matching instance log ID high, instance
								// log ID low and node ID columns of the two tables.
								update = String.format(update, tableName, itColName, SQLConstants.TABLE_NODE_INSTANCE_DATA,
										SQLConstants.COL_NODEINSTANCEDATA_ALL[SQLConstants.IDX_NODEINSTANCEDATA_ALL_ITERATION], SQLConstants.COL_LWPINSTANCE_ALL[SQLConstants.IDX_LWPINSTANCE_ALL_INSTANCE_LOG_ID_HIGH],
										SQLConstants.COL_NODEINSTANCEDATA_ALL[SQLConstants.IDX_NODEINSTANCEDATA_ALL_INSTANCE_LOG_ID_HIGH], SQLConstants.COL_LWPINSTANCE_ALL[SQLConstants.IDX_LWPINSTANCE_ALL_INSTANCE_LOG_ID_LOW],
										SQLConstants.COL_NODEINSTANCEDATA_ALL[SQLConstants.IDX_NODEINSTANCEDATA_ALL_INSTANCE_LOG_ID_LOW], SQLConstants.COL_LWPINSTANCE_ALL[SQLConstants.IDX_LWPINSTANCE_ALL_NODE_ID],
										SQLConstants.COL_NODEINSTANCEDATA_ALL[SQLConstants.IDX_NODEINSTANCEDATA_ALL_NODE_ID]);
								// The column is filled before the NOT NULL change on the next
								// line. Running that change on unfilled rows would meet NULLs in
								// the column.
								stmt.execute(update);

								// 3. Make column "Instance" not nullable
								// (NOT NULL)
								eCon.updateColumnsNullable(tableName, false, itColName);
							}

							PrimaryKey pk = MetaDataTools.readPrimaryKey(meta, catalog, schema, tableName);
							// The key is replaced when it is missing or when its columns differ
							// from COL_LWPINSTANCE_PK. A table already on the new key skips this
							// step.
							if (null == pk || !pk.matchesColumnSet(SQLConstants.COL_LWPINSTANCE_PK)) {
								// 4. Change primary key
								PrimaryKey newPk = new PrimaryKey("PM_LWPInstance_PK", tableName, SQLConstants.COL_LWPINSTANCE_PK);
								if (null != pk) {
									stmt.execute(StatementBuilder.dropPrimaryKey(meta, true, pk));
								}
								// The old key, if any, is dropped first, because a table cannot
								// carry two primary keys.
								stmt.execute(StatementBuilder.addPrimaryKey(meta, false, newPk));
							}

							// 5. Drop no longer necessary unique indexes
							String[] oldPkCols = { SQLConstants.COL_LWPINSTANCE_PK[SQLConstants.IDX_LWPINSTANCE_PK_INSTANCE_LOG_ID_HIGH], SQLConstants.COL_LWPINSTANCE_PK[SQLConstants.IDX_LWPINSTANCE_PK_INSTANCE_LOG_ID_LOW],
									SQLConstants.COL_LWPINSTANCE_PK[SQLConstants.IDX_LWPINSTANCE_PK_NODE_ID], SQLConstants.COL_LWPINSTANCE_PK[SQLConstants.IDX_LWPINSTANCE_PK_LIST_INDEX] };
							// Only indexes whose columns exactly match the old four-column key
							// (instance log ID high and low, node ID, list index) are dropped.
							// Indexes on other column sets are kept.
							Set<Index> indexes = MetaDataTools.readIndexes(meta, catalog, schema, tableName);
							for (Index index : indexes) {
								if (index.matchesColumnSet(oldPkCols)) {
									String sql = StatementBuilder.dropIndex(eCon.getDatabaseName(), meta, false, index);
									stmt.execute(sql);
								}
							}

							// The same close pattern as in the 16 to 17 step. The finally block
							// closes the statement if an earlier step threw.
							stmt = txMgr.close(stmt);
						}
						finally {
							txMgr.closeQuietly(stmt);
						}
					}
				});

				// If the table does not exist, we initialise it with
				// pm-create.sql. Otherwise we simply assume it has the latest
				// version.
				if (!connection.tableExists(this.sqlConstants.TABLE_TEMPLATE)) {
					// The value is taken after the three updates above are registered, so the
					// tables created by the script are labelled with the version that
					// getLatestVersion reports for them. If that were 0, Math.max would still
					// record version 1.
					int latestVersion = Math.max(updateManager.getLatestVersion(), 1); // we
																						// pretend
																						// version
																						// 1
																						// is
																						// the
																						// default
																						// for
																						// new
																						// database
					updateManager.registerUpdate(new DbUpdateManager.Update(-1, latestVersion) {

						@Override
						public void performUpdate(ExtendedConnection eCon) throws SQLException, IOException {
							getLogger().warning("Creating and initialising database structure for ProcessManager.");
							// The script is loaded from the classpath next to this class and runs
							// in the same transaction as the version bookkeeping.
							SQLTools.runSQLScript(eCon, SQLStorage.class.getResourceAsStream("sqlscripts/pm-create.sql"));
						}
					});
				}
				else {
					// existing tables without version start at version 16
					updateManager.registerUpdate(new DbUpdateManager.Update(-1, 16) {

						// This no-op step only marks existing unversioned tables as version 16.
						// The 16 to 17 and 17 to 18 steps then run on them.
						@Override
						public void performUpdate(ExtendedConnection eCon) {
						}
					});
				}

				// performUpdates runs the registered steps for the current thread on the open
				// connection. finishTransaction must come after it so that all steps are committed
				// together.
				updateManager.performUpdates(Thread.currentThread(), connection);
				// commit any changes before releasing connection
				txMgr.finishTransaction();
			}
			finally {
				// will roll back if commit failed
				txMgr.closeTransaction();
			}
		}
		catch (SQLException e) {
			// SQL failures from the setup or from the updates become AbortServiceException. In
			// that case the sub-storages below are never created.
			throw new AbortServiceException("Could not create or update tables for processmanager storage.", e);
		}
		catch (UpdateException e) {
			throw new AbortServiceException("Could not create or update tables for processmanager storage.", e);
		}

		// The storages are built only after the schema transaction has been closed, and they all
		// share the same txMgr.
		ProcessModelFactory pmFactory = registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
		this.helpRead = new SQLHelpRead(this.sqlConstants, this.readConstants, txMgr, logService, maxStatementLength);
		SQLHelpWrite helpWrite = new SQLHelpWrite(this.sqlConstants, this.writeConstants, txMgr, logService);
		// The template storage is created first, so the instance storage can receive it. Its link
		// back to the instance storage is set afterwards through setInstanceStorage.
		this.templateStorage = new SQLTemplateStorage(this.sqlConstants, txMgr, pmFactory, this.helpRead, helpWrite, logService, iteratorAliveTime);
		this.instanceStorage = new SQLInstanceStorage(this.sqlConstants, this.readConstants, txMgr, registry, this.templateStorage, this.helpRead, helpWrite,
				logService, iteratorAliveTime);
		((SQLTemplateStorage) this.templateStorage).setInstanceStorage(this.instanceStorage);
	}

	/**
	 * Loads every template whose kind is NORMAL, EMBEDDED, INSTANCE_SPECIFIC or EMBEDDED_MODIFIED
	 * by OR-ing their masks, and runs all given checks on each. With no stored templates nothing
	 * is checked and the method returns normally.
	 */
	public void runChecks(ProcessTemplateCheck[] checks) throws InitialisationException {
		try {
			// get a list of all templates and check them
			Set<UUID> ids = this.templateStorage.getAllTemplateIDs(TemplateManager.TemplateKind.NORMAL.getMask()
					| TemplateManager.TemplateKind.EMBEDDED.getMask() | TemplateManager.TemplateKind.INSTANCE_SPECIFIC.getMask()
					| TemplateManager.TemplateKind.EMBEDDED_MODIFIED.getMask());

			// prepare checks
			ProcessTemplateCheckRunner allChecks = new ProcessTemplateCheckRunner(checks);
			// Templates are loaded and checked one at a time. The first failing template throws,
			// so the remaining ones are not checked.
			for (UUID id : ids) {
				performInitChecks(allChecks, this.templateStorage.getTemplate(id));
			}
		}
		catch (DataSourceException e) {
			// The DataSourceException is kept as the cause of the InitialisationException. The log
			// entry records only the message.
			String message = "DataSourceException while running checks.";
			this.logger.log(Level.SEVERE, message);
			throw new InitialisationException(message, e);
		}
	}

	/**
	 * Run checks on the given template.
	 * 
	 * @param checks
	 *            The checks to run.
	 * @param template
	 *            The template to check.
	 * @throws InitialisationException
	 *             Thrown in case of error during the checks.
	 */
	protected void performInitChecks(ProcessTemplateCheckRunner checks, Template template) throws InitialisationException {
		// The check report is rooted at the template's identifier URI, built with "localhost" as
		// the host part.
		URI base = ProcessElementIdentifierTools.getTemplateIdentifier(template, "localhost");
		CheckReport checkReport = new CheckReport(base);
		// A new NodeRelations is computed for each template, and performCheck fills checkReport
		// while returning whether every check passed.
		boolean checkSuccess = checks.performCheck(template, new NodeRelations(template), checkReport);
		// error found -> log it and abort
		if (!checkSuccess) {
			// The message holds the template ID and the report's simple summary, so a failed
			// start-up names the offending template.
			String message = String.format("The checks on template '%s' failed with the following result:\n%s.", template.getID().toString(),
					checkReport.getSimpleReportSummary());
			this.logger.log(Level.SEVERE, message);
			throw new InitialisationException(message);
		}
	}

	/**
	 * Exception thrown when initialisation of ProcessManager fails.
	 */
	public static class InitialisationException extends RuntimeException {

		private static final long serialVersionUID = -6887533159084268783L;

		/**
		 * Constructor
		 * 
		 * @param message
		 * @param cause
		 */
		public InitialisationException(String message, Throwable cause) {
			super(message, cause);
		}

		/**
		 * Constructor
		 * 
		 * @param message
		 */
		public InitialisationException(String message) {
			super(message);
		}
	}

	@Override
	public InstanceStorage getInstanceStorage() {
		return this.instanceStorage;
	}

	@Override
	public TemplateStorage getTemplateStorage() {
		return this.templateStorage;
	}

	/**
	 * @return the helper for all reading methods
	 */
	public SQLHelpRead getHelpRead() {
		return this.helpRead;
	}

	/**
	 * Sets the TemplateStorage to be used by this ProcessManagerStorage and all
	 * its sub objects. If the current template storage is an SQL template
	 * storage, the given one will be used as its cache.
	 * 
	 * @param templateStorage
	 *            The TemplateStorage to set.
	 */
	public void setTemplateStorage(TemplateStorage templateStorage) {
		// Passing the current storage again changes nothing. Otherwise the field itself stays as
		// it is, and getTemplateStorage keeps returning the same object.
		if (this.templateStorage != templateStorage) {
			// When the current storage is SQL-backed, the given storage becomes its cache. In both
			// cases the instance storage is switched to the given storage; its cast always holds
			// because the constructor assigns an SQLInstanceStorage to the final field.
			if (this.templateStorage instanceof SQLTemplateStorage) {
				// set cache
				((SQLTemplateStorage) this.templateStorage).setCache(templateStorage);
			}
			((SQLInstanceStorage) this.instanceStorage).setTemplateStorage(templateStorage);
		}

	}

}
