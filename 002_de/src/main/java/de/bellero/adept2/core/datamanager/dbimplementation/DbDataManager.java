package de.bellero.adept2.core.datamanager.dbimplementation;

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
import de.bellero.adept2.base.dbaccess.model.PrimaryKey;
import de.bellero.adept2.base.dbaccess.updatemanager.DbUpdateManager;
import de.bellero.adept2.base.dbaccess.updatemanager.UpdateException;
import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.datamanager.DataManager;
import de.bellero.adept2.core.datamanager.DataMonitor;
import de.bellero.adept2.core.datamanager.ProcessAwareAccess;
import de.bellero.adept2.core.datamanager.ProcessUnawareAccess;
import de.bellero.adept2.core.datamanager.UDFExecution;
import de.bellero.adept2.core.datamanager.UDTManager;
import de.bellero.adept2.core.datamanager.archive.dbimplementation.DbArchiveDataElement;
import de.bellero.adept2.core.datamanager.archive.dbimplementation.DbArchiveDataValue;
import de.bellero.adept2.core.datamanager.archive.dbimplementation.DbArchiveExternalValue;
import de.bellero.adept2.core.datamanager.archive.dbimplementation.DbDataManagerArchive;
import de.bellero.adept2.core.logmanager.LogManager;
import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolution;
import de.bellero.adept2.model.common.CommonModelFactory;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.datamanagement.ArchiveDataContainer;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.InstanceDataContainer;
import de.bellero.adept2.model.datamanagement.defaultimplementation.DefaultInstanceDataContainer;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.util.Cache;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.Triple;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.net.URI;
import java.security.PrivilegedAction;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

@ConfigurationDescription(properties = {
		@Property(name = DbDataManager.CONF_DELETE_DATA, type = Property.Type.BOOLEAN, defaultValue = "true", //
				description = "Whether data should be deleted instead of archived, that is data is removed completely from the database and will not get moved to the archive database."),
		@Property(name = DbDataManager.CONF_CACHE_SIZE, type = Property.Type.LONG, defaultValue = "100000", //
				description = "Specifies the size for the cache for the instanceID -> instanceLogID mapping. If this value is 0 or less, no caching will be used. Whether caching applies and how the size is used"
						+ "(for instance the size specifies the whole cache or the size per cached object type) depends on the used "
						+ "storage implementation."),
		@Property(name = "RetrieveDataValuesSar", defaultValue = "Role(name='Supervisor')", //
				description = "The SAR specifying the users that may retrieve the data values of all instances.") })
public class DbDataManager extends AbstractAuthenticatedService implements DataManager {

	protected static final String CONF_DELETE_DATA = "DeleteData";

	public static final String CONF_CACHE_SIZE = "CacheSize";

	protected final long CACHE_SIZE;

	protected final boolean DELETE_DATA;

	protected JDBCDataSource dataSource;

	protected CommonModelFactory cmf;

	protected LogManager dataLogManager;

	protected ProcessAwareAccess processAwareAccess;
	protected ProcessUnawareAccess processUnawareAccess;
	protected DbSessionStateManager sessionStateManager;
	protected UDFExecution udfExecution;
	protected UDTManager udfManager;

	protected DataMonitor dataMonitor;

	/**
	 * Cache storing local (this data manager only) mappings from instance ID to instance log ID.
	 * It is assumed that an instance ID is only mapped to one instance log ID in the entire lifetime
	 * of the IDs, hence, there is no instance LOG ID to instance ID mapping.
	 */
	protected Cache<UUID, UUID> instanceLogIdMapping;

	public DbDataManager(Configuration configuration, Registry registry) throws ConfigurationException {
		super(configuration, registry, new String[] { "JDBCDataSource", "LogManager", "OrgModelManager" }, new String[] {},
				DataManager.class);

		// create non-volatile configuration properties
		DELETE_DATA = configuration.getBoolean(CONF_DELETE_DATA);
		CACHE_SIZE = configuration.getLong(CONF_CACHE_SIZE);
	}

	@Override
	public void init(URI[] localExportedUris, URI[] globalExportedUris) throws AbortServiceException {
		super.init(localExportedUris, globalExportedUris);

		SessionToken session = createSession();
		dataSource = registry.getServiceOfType(session, "JDBCDataSource", JDBCDataSource.class);
		dataLogManager = registry.getServiceOfType(session, "LogManager", LogManager.class);
		cmf = registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
		ExecutionFactory execFact = registry.getModelFactory("ExecutionFactory", ExecutionFactory.class);
		PolicyResolution polRes = registry.getServiceOfType(session, "OrgModelManager", OrgModelManager.class)
				.getPolicyResolution();

		sessionStateManager = new DbSessionStateManager(this);
		processAwareAccess = new DbProcessAwareAccess(this, sessionStateManager, execFact);
		processUnawareAccess = new DbProcessUnAwareAccess(this, execFact);
		udfExecution = new DbUDFExecution(this);
		udfManager = new DbUDTManager(this);

		dataMonitor = new DbDataMonitor(configuration, polRes, this);

		instanceLogIdMapping = new Cache<>(CACHE_SIZE);

		// connect to database
		ExtendedConnection con = null;
		try {
			con = getDataSource().getConnection(false);

			// update database (if necessary)
			DbUpdateManager um = new DbUpdateManager(DataManager.class, logger);
			// 13 to 14
			um.registerUpdate(new DbUpdateManager.Update(13, 14) {

				@Override
				public void performUpdate(ExtendedConnection eCon) throws SQLException, IOException {
					List<String> sqls = new ArrayList<>(2);
					String tableName = "savepoints";
					if (eCon.tableExists(tableName)) {
						sqls.add("DROP TABLE " + tableName);
					}
					tableName = "dataValues";
					if (eCon.tableExists(tableName)) {
						sqls.add("DROP TABLE " + tableName);
					}

					List<String> statements = new ArrayList<>(sqls.size());
					for (String rawStatement : sqls) {
						SQLTools.parseSQLStringToStatements(rawStatement, statements);
					}

					// execute parsed statements at once
					SQLTools.executeSQLStatements(eCon, statements, false, true);
				}
			});
			// 14 to 15
			um.registerUpdate(new DbUpdateManager.Update(14, 15) {

				@Override
				public void performUpdate(ExtendedConnection eCon) throws SQLException {
					if (DatabaseName.DERBY == eCon.getDatabaseName() || DatabaseName.DB2 == eCon.getDatabaseName()) {
						// Entries of tables and cols are paired by index; both arrays must stay
						// the same length and order.
						String[] tables = { "dataElementsArchive", "dataElementsArchive", "dataElementsArchive", "dataValuesArchive",
								"externalDataValuesArchive", "DM_DataValue", "externalDataValues", "DM_InstanceDataContainer",
								"DM_InstanceDataContainer", "DM_IdcParameter", "DM_IdcSpParameter" };
						String[] cols = { "isNull_", "latestBooleanValue", "externalBooleanValue", "BooleanValue", "BooleanValue",
								"BooleanValue", "BooleanValue", "readOnly", "isIdc", "BooleanValue", "BooleanValue" };

						DatabaseMetaData md = eCon.getMetaData();
						String catalog = eCon.getCatalog();
						String schema = eCon.getSchema();

						Statement stmt = null;
						PrimaryKey pk = null;

						String type = eCon.getCorrespondingDBType(Types.BOOLEAN);
						String updFalse = "UPDATE %1$s SET new_%2$s = false WHERE %2$s = 0";
						String updTrue = "UPDATE %1$s SET new_%2$s = true WHERE %2$s <> 0";
						try {
							stmt = eCon.createStatement();

							for (int i = 0; tables.length > i; i++) {
								// test if it's already a BOOLEAN type
								if (Types.BOOLEAN != eCon.getColumnType(cols[i], tables[i])) {
									// derby requires all values to be correct when setting a column NOT NULL
									// => we have to create new columns, let the values get updated via
									// stmt.executeUpdate and
									// then rename again (goodbye columns in memory and move to disk)
									eCon.addColumn(tables[i], "new_" + cols[i], type);
									// Old integer values are mapped to booleans: 0 becomes false,
									// any other value becomes true, e.g. 2 becomes true.
									stmt.executeUpdate(String.format(updFalse, tables[i], cols[i]));
									stmt.executeUpdate(String.format(updTrue, tables[i], cols[i]));
									eCon.dropColumn(tables[i], cols[i]);
									eCon.renameColumn(tables[i], "new_" + cols[i], cols[i]);
								}
							}

							// The second group gets a NOT NULL column with a default of false, so
							// only the rows holding true need an update.
							tables = new String[] { "dataValuesArchive", "externalDataValuesArchive", "DM_DataValue", "DM_IdcParameter",
									"externalDataValues" };
							cols = new String[] { "isNull_", "isNull_", "isNull_", "inputParam", "isNull_" };
							String add = "ALTER TABLE %s ADD COLUMN new_%s %s DEFAULT false NOT NULL";

							for (int i = 0; tables.length > i; i++) {
								// test if it's already a BOOLEAN type
								if (Types.BOOLEAN != eCon.getColumnType(cols[i], tables[i])) {
									// new way for boolean columns not null:
									// 1. create new boolean, not null, default false column
									stmt.executeUpdate(String.format(add, tables[i], cols[i], type));

									// 2. update occurrences where value was true
									stmt.executeUpdate(String.format(updTrue, tables[i], cols[i]));

									// 2.5 drop primary key (if there is one) as it may contain our columns
									if (3 == i) { // is index of DM_IdcParameter
										pk = MetaDataTools.readPrimaryKey(md, catalog, schema, tables[i]);
										String sql = StatementBuilder.dropPrimaryKey(md, true, pk);
										stmt.executeUpdate(sql);
									}

									// 3. drop old column
									eCon.dropColumn(tables[i], cols[i]);

									// 4. rename new colum to old name
									eCon.renameColumn(tables[i], "new_" + cols[i], cols[i]);

									// Re-adds the primary key read before the column swap; pk is
									// non-null only on this index, so the two index-3 blocks must
									// stay together.
									if (3 == i) { // is index of DM_IdcParameter
										String sql = StatementBuilder.addPrimaryKey(md, true, pk);
										stmt.executeUpdate(sql);
									}
								}
							}

							stmt = JDBCTools.close(stmt);
						} finally {
							JDBCTools.closeQuietly(stmt);
						}
					} else if (DatabaseName.SQL_SERVER == eCon.getDatabaseName()) {
						String[] tables = { "DM_Savepoint", "dataValuesArchive" };
						String colName = "createTime";
						String type = eCon.getCorrespondingDBType(Types.TIMESTAMP);

						for (String table : tables) {
							eCon.updateColumnType(table, colName, type);
						}

						// the primary keys of these tables are dropped and recreated around the type change
						tables = new String[] { "externalDataValues", "externalDataValuesArchive" };

						DatabaseMetaData md = eCon.getMetaData();
						String catalog = eCon.getCatalog();
						String schema = eCon.getSchema();

						Statement stmt = null;
						try {
							stmt = eCon.createStatement();

							for (String table : tables) {
								PrimaryKey pk = MetaDataTools.readPrimaryKey(md, catalog, schema, table);

								String sql = StatementBuilder.dropPrimaryKey(md, true, pk);
								stmt.executeUpdate(sql);

								eCon.updateColumnType(table, colName, type);

								sql = StatementBuilder.addPrimaryKey(md, true, pk);
								stmt.executeUpdate(sql);
							}

							stmt = JDBCTools.close(stmt);
						} finally {
							JDBCTools.closeQuietly(stmt);
						}
					}
				}
			});

			// test if initial script has to be run or if a previous one should be applied first
			if (!con.tableExists("dataElements")) {
				// On a fresh database the create scripts produce the newest schema directly, so
				// this update jumps from -1 to the latest registered version (at least 1) and the
				// numbered updates are skipped.
				int latestVersion = Math.max(um.getLatestVersion(), 1);
				um.registerUpdate(new DbUpdateManager.Update(-1, latestVersion) {
					@Override
					public void performUpdate(ExtendedConnection eCon) throws SQLException, IOException {
						getLogger().warning("Creating and initialising database structure for DataManager.");
						SQLTools.runSQLScript(eCon, DbDataManager.class.getResourceAsStream("sqlscripts/dm-create.sql"));

						// try specific table definitions for current database
						DatabaseName dbName = eCon.getDatabaseName();
						String specificScript = String.format("sqlscripts/dm-create-%s.sql",
								dbName.toString().toLowerCase(Locale.ENGLISH));
						// A database-specific script runs only when a resource named after the
						// lower-cased database name exists; the English locale keeps the
						// lower-casing independent of the default locale.
						if (DbDataManager.class.getResource(specificScript) != null) {
							SQLTools.runSQLScript(eCon, DbDataManager.class.getResourceAsStream(specificScript));
						}

						SQLTools.runSQLScript(eCon, DbDataManager.class.getResourceAsStream("sqlscripts/dm-types.sql"));
						SQLTools.runSQLScript(eCon, DbDataManager.class.getResourceAsStream("sqlscripts/dm-arc-create.sql"));
					}
				});
			} else {
				// An existing database without a recorded version is taken to be at version 13,
				// the starting point of the first numbered update.
				um.registerUpdate(new DbUpdateManager.Update(-1, 13) {
					@Override
					public void performUpdate(ExtendedConnection eCon) {
						// nothing to do here - this data manager has already been initialised
					}
				});
			}

			um.performUpdates(con);

			con = JDBCTools.close(con);
		} catch (SQLException e) {
			throw new AbortServiceException("Could not create or update tables for DataManager.", e);
		} catch (UpdateException e) {
			throw new AbortServiceException("Could not create or update tables for DataManager.", e);
		} finally {
			JDBCTools.closeQuietly(con);
		}
	}

	@Override
	public void shutdown(boolean emergency) {
		super.shutdown(emergency);

		dataSource = null;
	}

	protected JDBCDataSource getDataSource() {
		return dataSource;
	}

	protected LogManager getDataLogManager() {
		return dataLogManager;
	}

	@Override
	public ProcessAwareAccess getProcessAwareAccess() {
		return processAwareAccess;
	}

	@Override
	public ProcessUnawareAccess getProcessUnawareAccess() {
		return processUnawareAccess;
	}

	@Override
	public DbSessionStateManager getSessionStateManager() {
		return sessionStateManager;
	}

	@Override
	public UDFExecution getUDFExecution() {
		return udfExecution;
	}

	@Override
	public UDTManager getUDTManagement() {
		return udfManager;
	}

	@Override
	public DataMonitor getDataMonitor() {
		return dataMonitor;
	}

	@Override
	public void instanceStarted(SessionToken session, ExecutableInstance instance, DataContainer dataContainer) {
		// update current session expiry time
		super.sessionActive(session);

		ExtendedConnection con = null;
		PreparedStatement pstmt = null;
		try {
			con = getDataSource().getConnection(false);

			// update mapping from instance ID to instance log ID (with given IDs - no checks on existence!)
			// this is a requirement for all calls of both modes (process-aware, process-unaware) and therefore also
			// affects the archive etc.
			updateLogIDForInstanceID(con, instance.getID(), instance.getLogID());

			// load data elements
			Set<DataElement> dataElems = instance.getTemplate().getDataElements();

			// make sure that data elements do not already exist!
			Set<Integer> existingDataElements = getDataElements(instance.getLogID(), con);
			// Starting an instance must find no stored data elements for its log ID; any existing
			// one means the instance was already started, so this fails before inserting.
			if (existingDataElements.size() != 0) {
				throw new IllegalStateException(
						"When starting a process instance," + "there shouldn't be any already existing data elements for it!");
			}

			// use a batch update for inserting the data elements
			pstmt = con
					.prepareStatement("INSERT INTO dataElements(instanceID_hi, instanceID_lo, dataElementID, type) VALUES(?, ?, ?, ?)");

			for (DataElement elem : dataElems) {
				insertDataElement(instance.getLogID(), elem, pstmt);
			}

			// handle data container
			if (dataContainer != null) {
				// there may be none
				storeInstanceDataContainer(instance.getLogID(), dataContainer, con);
			}

			// The batch runs after the data container is stored, which uses other statements on
			// the same connection; the data element rows are only written here.
			pstmt.executeBatch();

			pstmt = JDBCTools.close(pstmt);
			con = JDBCTools.close(con);
		} catch (SQLException sqle) {
			String msg = "The data container of started instance '%s' with ID '%s' / log ID '%s' could not be stored properly.";
			msg = String.format(msg, instance.getName(), instance.getID(), instance.getLogID());
			throw new InternalServiceException(msg, sqle);
		} catch (IOException ioe) {
			String msg = "The data container of started instance '%s' with ID '%s' / log ID '%s' could not be stored properly due to serialisation problems of BLOBs.";
			msg = String.format(msg, instance.getName(), instance.getID(), instance.getLogID());
			throw new InternalServiceException(msg, ioe);
		} finally {
			JDBCTools.closeQuietly(con, pstmt);

			// update current session expiry time
			super.sessionFinished(session);
		}
	}

	@Override
	public DataContainer retrieveInstanceDataContainer(SessionToken session, Instance instance) {
		// update current session expiry time
		super.sessionActive(session);

		ExtendedConnection con = null;
		try {
			con = getDataSource().getConnection(true);
			DataContainer loaded = loadInstanceDataContainer(instance.getLogID(), con);
			con = JDBCTools.close(con);
			return loaded;
		} catch (SQLException sqle) {
			String msg = "The data container of instance '%s' with ID '%s' / log ID '%s' could not be retrieved properly.";
			msg = String.format(msg, instance.getName(), instance.getID(), instance.getLogID());
			throw new InternalServiceException(msg, sqle);
		} finally {
			JDBCTools.closeQuietly(con);

			// update current session expiry time
			super.sessionFinished(session);
		}
	}

	@Override
	public void instanceChanged(SessionToken session, Instance instance) {
		// update current session expiry time
		super.sessionActive(session);

		ExtendedConnection con = null;
		PreparedStatement insertStmt = null;
		PreparedStatement deleteStmt = null;
		try {
			con = getDataSource().getConnection(false);

			// update mapping from instance ID to instance log ID (with given IDs - no checks on existence!)
			// this is a requirement for all calls of both modes (process-aware, process-unaware) and therefore also
			// affects the archive etc.
			updateLogIDForInstanceID(con, instance.getID(), instance.getLogID());

			// load current data elements
			Set<DataElement> dataElements = instance.getTemplate().getDataElements();
			Set<Integer> existingDataElements = getDataElements(instance.getLogID(), con);

			// use a batch update
			deleteStmt = con.prepareStatement(
					"DELETE FROM dataElements  WHERE instanceID_hi = ? AND instanceID_lo = ? AND dataElementID = ?");
			insertStmt = con.prepareStatement(
					"INSERT INTO dataElements(instanceID_hi, instanceID_lo, dataElementID, type) VALUES(?, ?, ?, ?)");

			// remove, update and add data elements as needed
			for (DataElement elem : dataElements) {
				// remove all existing data elements for exisiting ones!
				boolean exists = existingDataElements.remove(elem.getID());
				if (exists) {
					// we use the batch update!
					deleteDataElement(instance.getLogID(), elem.getID(), deleteStmt);

					// maybe the type has changed?
					insertDataElement(instance.getLogID(), elem, insertStmt);
				} else {
					// the data element is new => add it!
					insertDataElement(instance.getLogID(), elem, insertStmt);
				}
			}

			// all data elements that are still present have to be deleted!
			for (int dataElementID : existingDataElements) {
				deleteDataElement(instance.getLogID(), dataElementID, deleteStmt);
			}

			// Deletes must run before inserts, since existing elements are deleted and inserted
			// again with the same key.
			deleteStmt.executeBatch();
			insertStmt.executeBatch();

			deleteStmt = JDBCTools.close(deleteStmt);
			insertStmt = JDBCTools.close(insertStmt);

			con = JDBCTools.close(con);
		} catch (SQLException sqle) {
			String msg = "The data elements of instance '%s' with ID '%s' / log ID '%s' could not be changed accordingly.";
			msg = String.format(msg, instance.getName(), instance.getID(), instance.getLogID());
			throw new InternalServiceException(msg, sqle);
		} finally {
			JDBCTools.closeQuietly(deleteStmt, insertStmt);
			JDBCTools.closeQuietly(con);

			// update current session expiry time
			super.sessionFinished(session);
		}
	}

	@Override
	public void instanceChanged(SessionToken session, Instance instance, DataContainer changedDataContainer) {
		// update current session expiry time
		super.sessionActive(session);

		// first update data elements (this also handles the non-data-container-stuff regrading instance ID mapping and
		// the
		// creation of the latter)
		instanceChanged(session, instance);

		// delete DC (and store updated one, if not null)
		ExtendedConnection con = null;
		try {
			con = getDataSource().getConnection(false);

			deleteInstanceDataContainer(instance.getLogID(), con);

			if (changedDataContainer != null) {
				// there may not be one
				con.commit();
				storeInstanceDataContainer(instance.getLogID(), changedDataContainer, con);
			}

			con = JDBCTools.close(con);
		} catch (SQLException sqle) {
			String msg = "The data container of changed instance '%s' with ID '%s' / log ID '%s' could not be deleted and stored again properly.";
			msg = String.format(msg, instance.getName(), instance.getID(), instance.getLogID());
			throw new InternalServiceException(msg, sqle);
		} catch (IOException ioe) {
			String msg = "The data container of changed instance '%s' with ID '%s' / log ID '%s' could not be stored again properly due to serialisation problems of BLOBs.";
			msg = String.format(msg, instance.getName(), instance.getID(), instance.getLogID());
			throw new InternalServiceException(msg, ioe);
		} finally {
			JDBCTools.closeQuietly(con);

			// update current session expiry time
			super.sessionFinished(session);
		}
	}

	@Override
	public void instanceTerminated(SessionToken session, ExecutableInstance instance, DataContainer dataContainer) {
		// update current session expiry time
		super.sessionActive(session);

		// delete DC (and store new one, if not null)
		ExtendedConnection con = null;
		try {
			con = getDataSource().getConnection(false);

			deleteInstanceDataContainer(instance.getLogID(), con);

			if (dataContainer != null) {
				// there may be none
				con.commit();
				storeInstanceDataContainer(instance.getLogID(), dataContainer, con);
			}

			con = JDBCTools.close(con);
		} catch (SQLException sqle) {
			String msg = "The data container of terminated instance '%s' with ID '%s' / log ID '%s' could not be stored properly.";
			msg = String.format(msg, instance.getName(), instance.getID(), instance.getLogID());
			throw new InternalServiceException(msg, sqle);
		} catch (IOException ioe) {
			String msg = "The data container of terminated instance '%s' with ID '%s' / log ID '%s' could not be stored properly due to serialisation problems of BLOBs.";
			msg = String.format(msg, instance.getName(), instance.getID(), instance.getLogID());
			throw new InternalServiceException(msg, ioe);
		} finally {
			JDBCTools.closeQuietly(con);

			// update current session expiry time
			super.sessionFinished(session);
		}
	}

	@Override
	public void archiveInstance(SessionToken session, UUID instanceID) {
		// update current session expiry time
		super.sessionActive(session);

		ExtendedConnection con = null;
		try {
			// connect to database
			con = getDataSource().getConnection(false);

			// instances that are deleted, loose their entries in the instanceIDMapping table!
			UUID instanceLogID = getLogIDForInstanceID(con, instanceID);

			// unless data is to be deleted only, read the data elements and move them to the archive
			if (!DELETE_DATA) {
				List<DbArchiveDataElement> dataElements = readDataElements(instanceLogID, con);

				// The archive gets the data source, not this connection, so archiving runs outside
				// this method's connection.
				DbDataManagerArchive archive = new DbDataManagerArchive(getDataSource(), this);
				archive.archiveDataElements(dataElements);

				logger.log(Level.INFO, String.format("Data elements for instance with ID %s has been archived and will now be deleted.",
						instanceID + ""));
			}

			// delete datacontainer for instance
			deleteInstanceDataContainer(instanceLogID, con);

			// delete all data elements for specific instance
			PreparedStatement deleteElementsStmt = null;
			try {
				deleteElementsStmt = con
						.prepareStatement("DELETE FROM dataElements  WHERE instanceID_hi = ? AND instanceID_lo = ?");
				deleteElementsStmt.setLong(1, instanceLogID.getMostSignificantBits());
				deleteElementsStmt.setLong(2, instanceLogID.getLeastSignificantBits());

				deleteElementsStmt.executeUpdate();

				deleteElementsStmt = JDBCTools.close(deleteElementsStmt);
			} finally {
				JDBCTools.closeQuietly(deleteElementsStmt);
			}

			// delete instance ID --> log ID mapping
			updateLogIDForInstanceID(con, null, instanceLogID);

			// delete savepoints for specific instance
			PreparedStatement deleteSavepointsStmt = null;
			try {
				deleteSavepointsStmt = con
						.prepareStatement("DELETE FROM DM_Savepoint WHERE instanceID_hi = ? AND instanceID_lo = ?");
				deleteSavepointsStmt.setLong(1, instanceLogID.getMostSignificantBits());
				deleteSavepointsStmt.setLong(2, instanceLogID.getLeastSignificantBits());
				deleteSavepointsStmt.executeUpdate();

				deleteSavepointsStmt = JDBCTools.close(deleteSavepointsStmt);
			} finally {
				JDBCTools.closeQuietly(deleteSavepointsStmt);
			}

			String msg = "Data elements for instance with ID %s has been deleted because they were archived.";
			logger.info(String.format(msg, instanceLogID));

			con = JDBCTools.close(con);
		} catch (SQLException e) {
			throw new InternalServiceException("Could not connect to database.", e);
		} finally {
			JDBCTools.closeQuietly(con);

			// update current session expiry time
			super.sessionFinished(session);
		}
	}

	/**
	 * This method returns the IDs of all data elements (the instance has),which are currently stored within the data
	 * manager. This means that no concurrency problems
	 * can occur - also no regarding an instance change which is executed in parallel and adds new elements to the
	 * template.
	 *
	 * @param instanceLogID
	 *            log ID of the instance which data elements should be retrieved
	 * @param con
	 *            Connection to database.
	 * @return set containing all read dataElementIDs
	 */
	private Set<Integer> getDataElements(UUID instanceLogID, Connection con) {
		Set<Integer> dataElements = new HashSet<>();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			// read current data elements for instance ID
			pstmt = con.prepareStatement("SELECT dataElementID, type FROM dataElements WHERE instanceID_hi = ? AND instanceID_lo = ?");
			pstmt.setFetchSize(50);
			pstmt.setLong(1, instanceLogID.getMostSignificantBits());
			pstmt.setLong(2, instanceLogID.getLeastSignificantBits());
			rs = pstmt.executeQuery();

			while (rs.next()) {
				Integer value = rs.getInt("dataElementID");
				dataElements.add(value);
			}

			rs = JDBCTools.close(rs);
			pstmt = JDBCTools.close(pstmt);
		} catch (SQLException e) {
			throw new InternalServiceException("SQL Exception occurred while retrieving data elements. ", e);
		} finally {
			JDBCTools.closeQuietly(pstmt, rs);
		}

		return dataElements;
	}

	/**
	 * Stores the given data container for the given instance log ID.
	 *
	 * @param instanceLogID
	 *            The data container is stored in the database using this log ID.
	 * @param dataContainer
	 *            Data container to store.
	 * @param con
	 *            Connection to database.
	 * @throws SQLException
	 *             If an error occurs when (trying to) access the database.
	 * @throws IOException
	 *             If an error occurs when the data container has to be serialised. It may be partially serialised!
	 */
	private void storeInstanceDataContainer(UUID instanceLogID, DataContainer dataContainer, ExtendedConnection con)
			throws SQLException, IOException {
		PreparedStatement pstmt = null;
		try {
			// store basic data container data
			pstmt = con.prepareStatement(
					"INSERT INTO DM_InstanceDataContainer(ID_, instanceLogId_hi, instanceLogId_lo, instanceId_hi, instanceId_lo,nodeId, nodeIteration, readOnly, isIdc) "
							+ "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)");
			// The container ID comes from a named sequence and links every parameter, user
			// attribute, plug-in and savepoint row to this container.
			long dcId = con.nextID("DM_InstDataContId");

			boolean isIdc = dataContainer instanceof InstanceDataContainer;

			pstmt.setLong(1, dcId);
			pstmt.setLong(2, instanceLogID.getMostSignificantBits());
			pstmt.setLong(3, instanceLogID.getLeastSignificantBits());

			// set parameters that are non-null only if dc is not a currentDataContainer
			if (isIdc) {
				pstmt.setNull(4, Types.BIGINT);
				pstmt.setNull(5, Types.BIGINT);
				pstmt.setNull(6, Types.INTEGER);
				pstmt.setNull(7, Types.INTEGER);
			} else {
				pstmt.setLong(4, dataContainer.getInstanceID().getMostSignificantBits());
				pstmt.setLong(5, dataContainer.getInstanceID().getLeastSignificantBits());
				pstmt.setInt(6, dataContainer.getNodeID());
				pstmt.setInt(7, dataContainer.getNodeIteration());
			}
			pstmt.setBoolean(8, dataContainer.isReadOnly());
			pstmt.setBoolean(9, isIdc);
			pstmt.executeUpdate();

			pstmt = JDBCTools.close(pstmt);

			// store savepoints (i.e. only unsaved ones) - if this is not a currentDataContainer (which does not have
			// savepoints!)
			if (!isIdc) {
				// store unsaved savepoints
				storeUnsavedSavepoints(dataContainer, dcId, con);
			}

			// store parameters (ArcDC inherits from InputAndOutputParameter, so this works for both)
			ArchiveDataContainer adc = (ArchiveDataContainer) dataContainer;
			pstmt = con.prepareStatement(
					"INSERT INTO DM_IdcParameter(idc_ID, paramName, inputParam, dataType, BooleanValue, IntegerValue, FloatValue, StringValue, BLOBValue, udtType) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

			// first input params
			Map<String, AdeptDataType> types = adc.getInputParameterTypes();
			Map<String, Serializable> values = adc.getInputParameterValues();
			storeParameters(pstmt, dcId, true, types, values);

			// Input parameters are executed as their own batch before the output parameters are
			// added to the same statement.
			pstmt.executeBatch();

			// second output params
			types = adc.getOutputParameterTypes();
			values = adc.getOutputParameterValues();
			storeParameters(pstmt, dcId, false, types, values);

			pstmt.executeBatch();

			pstmt = JDBCTools.close(pstmt);

			// store user attributes
			pstmt = con.prepareStatement("INSERT INTO DM_IdcUserAttribute(idc_ID, uaKey, uaValue) VALUES(?, ?, ?)");
			for (Entry<String, String> ua : dataContainer.getUserAttributes().entrySet()) {
				pstmt.setLong(1, dcId);
				pstmt.setString(2, ua.getKey());
				pstmt.setString(3, ua.getValue());
				pstmt.addBatch();
			}

			pstmt.executeBatch();

			pstmt = JDBCTools.close(pstmt);

			// store plugin data
			pstmt = con.prepareStatement(
					"INSERT INTO DM_IdcPlugin(idc_ID, pluginID, pluginExtensionPointID, dataKey, dataValue) VALUES(?, ?, ?, ?, ?)");
			for (Entry<String, Set<String>> pluginExtensionPoint : dataContainer.getSupportedPlugins().entrySet()) {
				for (String pluginID : pluginExtensionPoint.getValue()) {
					PluginData data = dataContainer.getPluginData(pluginID);
					Map<String, String> dataMap;
					if (data != null) {
						dataMap = data.getPluginData();
					} else { // no map
						// A plug-in without data still gets one row with null key and value, so
						// that its support survives a reload.
						dataMap = new HashMap<>();
						dataMap.put(null, null); // at least store that plug-in is supported
					}
					for (Entry<String, String> dataRow : dataMap.entrySet()) {
						pstmt.setLong(1, dcId);
						pstmt.setString(2, pluginID);
						pstmt.setString(3, pluginExtensionPoint.getKey());
						pstmt.setString(4, dataRow.getKey());
						pstmt.setString(5, dataRow.getValue());
						pstmt.addBatch();
					}
				}
			}

			pstmt.executeBatch();

			pstmt = JDBCTools.close(pstmt);
		} finally {
			JDBCTools.closeQuietly(pstmt);
		}
	}

	/**
	 * Stores all unsaved savepoints for the given data container.
	 *
	 * @param dataContainer
	 * @param dcId
	 * @param con
	 * @throws SQLException
	 * @throws IOException
	 */
	private void storeUnsavedSavepoints(DataContainer dataContainer, long dcId, ExtendedConnection con)
			throws SQLException, IOException {
		List<String> sps = dataContainer.getUnsavedSavepoints();
		PreparedStatement insSp = null;
		PreparedStatement insSpParam = null;
		try {
			insSp = con.prepareStatement("INSERT INTO DM_IdcSavepoint(ID_, idc_ID, savepointName, sessionState) VALUES(?, ?, ?, ?)");
			insSpParam = con.prepareStatement(
					"INSERT INTO DM_IdcSpParameter(sp_ID, paramName, dataType, BooleanValue, IntegerValue, FloatValue, StringValue, BLOBValue, udtType)"
							+ " VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)");

			// Names come from getUnsavedSavepoints; a null name is allowed and stands for the
			// initial savepoint, stored with a null name and with no parameter rows.
			for (String sp : sps) {
				// store savepoint object
				byte[] sessState = dataContainer.getUnsavedSessionState(sp);
				long spId = con.nextID("DM_IdcSpId");
				insSp.setLong(1, spId);
				insSp.setLong(2, dcId);
				if (sp != null) {
					insSp.setString(3, sp);
				} else {
					insSp.setNull(3, Types.VARCHAR);
				}
				if (sessState != null) {
					insSp.setBytes(4, sessState);
				} else {
					insSp.setNull(4, Types.BLOB);
				}
				insSp.execute();

				// store parameters (only the set ones and the copied ignored ones!)
				if (sp != null) {
					Collection<String> ignored = dataContainer.getUnsavedIgnoredParameters(sp);
					Map<String, AdeptDataType> types = dataContainer.getUnsavedTypes();
					Map<String, Serializable> values = dataContainer.getUnsavedValues(sp);

					for (Entry<String, AdeptDataType> type : types.entrySet()) {
						// mind copied ignored ones AND new ones!
						if (ignored.contains(type.getKey()) || values.containsKey(type.getKey())) {
							insSpParam.setLong(1, spId);
							insSpParam.setString(2, type.getKey());
							if (type.getValue() != null) {
								insSpParam.setInt(3, type.getValue().getCode());
							} else {
								// The missing type is written as SQL NULL; the type code given is
								// only used for the NULL.
								insSpParam.setNull(3, Types.BOOLEAN);
							}

							if (ignored.contains(type.getKey())) {
								// Ignored parameters are stored with a null value, whatever the
								// savepoint holds.
								sessionStateManager.setParametersForValue(null, type.getValue(), insSpParam, 4, true);
							} else if (values.containsKey(type.getKey())) {
								sessionStateManager.setParametersForValue(values.get(type.getKey()), type.getValue(), insSpParam, 4, true);
							}
							insSpParam.addBatch();
						}
					}
				}
			}

			// Savepoint rows are executed one by one, while their parameter rows collect in one
			// batch that runs after all savepoints are inserted.
			insSpParam.executeBatch();

			insSpParam = JDBCTools.close(insSpParam);
			insSp = JDBCTools.close(insSp);
		} finally {
			JDBCTools.closeQuietly(insSpParam);
			JDBCTools.closeQuietly(insSp);
		}
	}

	/**
	 * Stores the given parameters (inputParams if <code>input</code> is true, otherwise outputParams) for the given data
	 * container.
	 *
	 * @param pstmt
	 *            For (batch) execution.
	 * @param id
	 *            ID of the IDC to store them for.
	 * @param input
	 *            Whether to store input or output parameters.
	 * @param types
	 *            The types of the parameters.
	 * @param values
	 *            The values of the parameters.
	 * @throws SQLException
	 * @throws IOException
	 */
	private void storeParameters(PreparedStatement pstmt, long id, boolean input, Map<String, AdeptDataType> types,
			Map<String, Serializable> values) throws SQLException, IOException {
		// Exactly one row is written per type entry; values without a type entry are not stored,
		// and a missing value is passed on as null.
		for (Entry<String, AdeptDataType> entry : types.entrySet()) {
			pstmt.setLong(1, id);
			pstmt.setString(2, entry.getKey());
			pstmt.setBoolean(3, input);

			AdeptDataType type = entry.getValue();
			if (type != null) {
				pstmt.setInt(4, type.getCode());
			} else {
				pstmt.setNull(4, Types.INTEGER);
			}

			Serializable value = values.get(entry.getKey());

			sessionStateManager.setParametersForValue(value, type, pstmt, 5, true);

			pstmt.addBatch();
		}
	}

	/**
	 * Loads and returns the data container for a specific instance ID / log ID.
	 *
	 * @param con
	 *            The connection to use for the load.
	 * @return the data container for the log ID / instance ID
	 */
	private DataContainer loadInstanceDataContainer(UUID instanceLogID, ExtendedConnection con) throws SQLException {
		DataContainer ret = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {

			// load DC data ID
			pstmt = con.prepareStatement(
					"SELECT ID_, instanceId_hi, instanceId_lo, nodeId, nodeIteration, readOnly, isIdc FROM DM_InstanceDataContainer WHERE instanceLogId_hi = ? AND instanceLogId_lo = ?");

			// A fetch size of 2 suffices because only the first row is read; one container per log
			// ID is expected.
			pstmt.setFetchSize(2); // we do not need more lines :-)
			pstmt.setLong(1, instanceLogID.getMostSignificantBits());
			pstmt.setLong(2, instanceLogID.getLeastSignificantBits());

			rs = pstmt.executeQuery();

			// No container row for this log ID gives null rather than an error.
			if (!rs.next()) {
				// there is no DC for the instance ID
				return null;
			}

			UUID instId = null;
			int nodeId = Integer.MIN_VALUE;
			int iteration = Integer.MIN_VALUE;

			// Instance data containers store no instance ID, node or iteration; these then keep
			// their placeholder values, e.g. node ID Integer.MIN_VALUE.
			boolean isIdc = rs.getBoolean(7);
			if (!isIdc) {
				instId = new UUID(rs.getLong(2), rs.getLong(3));
				nodeId = rs.getInt(4);
				iteration = rs.getInt(5);
			}

			// close result and statement
			rs = JDBCTools.close(rs);
			pstmt = JDBCTools.close(pstmt);

			// load parameters (only the set ones)
			Map<String, AdeptDataType> inTypes = new HashMap<>();
			Map<String, Serializable> inValues = new HashMap<>();
			Map<String, AdeptDataType> outTypes = new HashMap<>();
			Map<String, Serializable> outValues = new HashMap<>();

			pstmt = con.prepareStatement(
					"SELECT p.paramName, p.inputParam, p.dataType, p.udtType AS type, p.BooleanValue, p.IntegerValue, p.FloatValue, p.StringValue, p.BLOBValue "
							+ "FROM DM_IdcParameter p "
							+ "JOIN DM_InstanceDataContainer d ON p.idc_ID = d.ID_ "
							+ "WHERE d.instanceLogId_hi = ? AND d.instanceLogId_lo = ?");

			pstmt.setFetchSize(50);
			pstmt.setLong(1, instanceLogID.getMostSignificantBits());
			pstmt.setLong(2, instanceLogID.getLeastSignificantBits());

			rs = pstmt.executeQuery();

			while (rs.next()) {
				String paramName = rs.getString(1);
				boolean input = rs.getBoolean(2);

				AdeptDataType type;
				Serializable value;

				int intType = rs.getInt(3);
				// A NULL dataType marks a parameter whose type was never set; its value is then
				// null as well.
				if (rs.wasNull()) {
					// only type was not set
					type = null;
					value = null;
				} else {
					// both is set
					type = AdeptDataType.valueOf(intType);
					Pair<Boolean, Serializable> valuePair = sessionStateManager.getValueFrom(rs, type);
					// The first element of the pair is true when the stored value is null.
					if (!valuePair.getFirst()) {
						// not null
						value = valuePair.getSecond();
					} else {
						value = null;
					}
				}

				if (input) {
					inTypes.put(paramName, type);
					inValues.put(paramName, value);
				} else {
					outTypes.put(paramName, type);
					outValues.put(paramName, value);
				}
			}

			rs = JDBCTools.close(rs);
			pstmt = JDBCTools.close(pstmt);

			// load user attributes
			Map<String, String> userAttributes = new HashMap<>();
			Map<String, Set<String>> suppPlugins = new HashMap<>();
			Map<String, Map<String, String>> pluginData = new HashMap<>();

			pstmt = con.prepareStatement(//
					"SELECT u.uaKey, u.uaValue, p.pluginID, p.pluginExtensionPointID, p.dataKey, p.dataValue "
							+ "FROM DM_IdcUserAttribute u "
							+ "RIGHT JOIN DM_InstanceDataContainer d ON u.idc_ID = d.ID_ "
							+ "LEFT JOIN DM_IdcPlugin p ON p.idc_ID = d.ID_ "
							+ "WHERE d.instanceLogId_hi = ? AND d.instanceLogId_lo = ?");
			pstmt.setFetchSize(50);
			pstmt.setLong(1, instanceLogID.getMostSignificantBits());
			pstmt.setLong(2, instanceLogID.getLeastSignificantBits());

			rs = pstmt.executeQuery();
			while (rs.next()) {
				// user attributes
				String uaKey = SQLTools.getString(rs, 1);
				if (!rs.wasNull()) {
					userAttributes.put(uaKey, SQLTools.getString(rs, 2));
				}

				// plug-ins
				String pluginId = SQLTools.getString(rs, 3);
				if (!rs.wasNull()) {
					// first add supported plug-in
					String extPointId = SQLTools.getString(rs, 4);
					if (!suppPlugins.containsKey(extPointId)) {
						suppPlugins.put(extPointId, new HashSet<String>());
					}
					suppPlugins.get(extPointId).add(pluginId);

					// then maybe plug-in data
					String dataKey = SQLTools.getString(rs, 5);
					// A row stored for a plug-in without data has a null data key, so no plug-in
					// data entry is created for it.
					if (!rs.wasNull()) {
						if (!pluginData.containsKey(pluginId)) {
							pluginData.put(pluginId, new HashMap<String, String>());
						}
						// perhaps also a null value?
						pluginData.get(pluginId).put(dataKey, SQLTools.getString(rs, 6));
					}
				}
			}

			// create real PluginData
			Map<String, PluginData> realPluginData = new HashMap<>();
			for (Entry<String, Map<String, String>> dat : pluginData.entrySet()) {
				realPluginData.put(dat.getKey(), cmf.createPluginData(dat.getKey(), dat.getValue()));
			}

			rs = JDBCTools.close(rs);
			pstmt = JDBCTools.close(pstmt);

			// depending on whether it's a current or archive data container, create one of the other
			if (isIdc) {
				ret = new DefaultInstanceDataContainer(inTypes, inValues, outTypes, outValues, suppPlugins, realPluginData,
						userAttributes);
			} else {
				// finally load unsaved savepoints
				Triple<List<String>, Map<String, byte[]>, Map<String, Map<String, Serializable>>> triple = loadUnsavedSavepoints(
						instanceLogID, con);

				// the initial session state is stored for the savepoint name null
				Map<String, byte[]> sessionStates = triple.getSecond();
				byte[] sessionState = (sessionStates != null ? sessionStates.get(null) : null);

				ret = new DbDataContainer(instId, nodeId, iteration, inTypes, inValues, outTypes, outValues, sessionState,
						triple.getFirst(), sessionStates, triple.getThird(), suppPlugins, realPluginData, userAttributes);
			}

			return ret;
		} finally {
			JDBCTools.closeQuietly(pstmt, rs);
		}
	}

	/**
	 * Loads and returns the savepoints for the given instance ID / log ID. The result is always
	 * <b>not</b> <code>null</code> and
	 * contains in order their entries:
	 * <ol>
	 * <li>a list with the names of the savepoints,</li>
	 * <li>a map from savepoint names to session states,</li>
	 * <li>a map from savepoint names to parameter names to their values.</li>
	 * </ol>
	 *
	 * All parameters are read from/stored in the savepoint.
	 *
	 * @param logId
	 *            ID to load the savepoints for
	 * @param con
	 *            Connection to read from
	 * @return see above
	 * @throws SQLException
	 *             If reading goes wrong.
	 */
	private Triple<List<String>, Map<String, byte[]>, Map<String, Map<String, Serializable>>> loadUnsavedSavepoints(
			UUID logId, ExtendedConnection con) throws SQLException {
		// load savepoints
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Map<Long, String> sps = new HashMap<>();
		List<String> savepointNames = new ArrayList<>();
		Map<String, byte[]> savepointStates = new HashMap<>();
		// The start value matches no real savepoint ID, so the first parameter row always starts a
		// new map.
		long spId = Integer.MIN_VALUE;
		boolean found = false;
		try {
			pstmt = con.prepareStatement(//
					"SELECT s.ID_, s.savepointName, s.sessionState "
							+ "FROM DM_IdcSavepoint s "
							+ "JOIN DM_InstanceDataContainer d ON s.idc_ID = d.ID_ "
							+ "WHERE d.instanceLogId_hi = ? AND d.instanceLogId_lo = ? "
							+ "ORDER BY s.ID_");
			pstmt.setLong(1, logId.getMostSignificantBits());
			pstmt.setLong(2, logId.getLeastSignificantBits());
			rs = pstmt.executeQuery();
			while (rs.next()) {
				found = true;
				long currSpId = rs.getLong(1);

				// this might be null for the initial savepoint
				String sp = SQLTools.getString(rs, 2, null);
				sps.put(currSpId, sp);

				if (sp != null) {
					savepointNames.add(sp);
				}

				savepointStates.put(sp, rs.getBytes(3));
			}

			rs = JDBCTools.close(rs);
			pstmt = JDBCTools.close(pstmt);
		} finally {
			JDBCTools.closeQuietly(pstmt, rs);
		}

		// Without savepoints all three parts of the result are null, not empty.
		if (!found) {
			return new Triple<>(null, null, null);
		}

		// load savepoint parameters
		Map<String, Map<String, Serializable>> savepointParams = new HashMap<>();
		Map<String, Serializable> params = null;
		try {
			pstmt = con.prepareStatement(//
					"SELECT p.sp_ID, p.paramName, p.dataType, p.udtType AS type, p.BooleanValue,"
							+ "p.IntegerValue, p.FloatValue, p.StringValue, p.BLOBValue "
							+ "FROM DM_IdcSpParameter p "
							+ "JOIN DM_IdcSavepoint s ON p.sp_ID = s.ID_ "
							+ "JOIN DM_InstanceDataContainer d ON s.idc_ID = d.ID_ "
							+ "WHERE d.instanceLogId_hi = ? AND d.instanceLogId_lo = ? "
							+ "ORDER BY p.sp_ID");

			pstmt.setLong(1, logId.getMostSignificantBits());
			pstmt.setLong(2, logId.getLeastSignificantBits());
			rs = pstmt.executeQuery();
			while (rs.next()) {
				long currSpId = rs.getLong(1);

				// if sp ID changed (or is in first run), create new map for savepoint
				if (currSpId != spId) {
					// setup parameter map for savepoint
					params = new HashMap<>();
					// Map keys are savepoint names from the first query; the null-named initial
					// savepoint has no parameters stored.
					savepointParams.put(sps.get(currSpId), params);

					spId = currSpId;
				}

				String paramName = rs.getString(2);

				int intType = rs.getInt(3);
				AdeptDataType type;
				Serializable value;
				if (rs.wasNull()) {
					type = null;
					value = null;
				} else {
					type = AdeptDataType.valueOf(intType);
					Pair<Boolean, Serializable> valuePair = sessionStateManager.getValueFrom(rs, type);
					if (!valuePair.getFirst()) {
						// not null
						value = valuePair.getSecond();
					} else {
						value = null;
					}
				}
				params.put(paramName, value);
			}

			rs = JDBCTools.close(rs);
			pstmt = JDBCTools.close(pstmt);
		} finally {
			JDBCTools.closeQuietly(pstmt, rs);
		}

		return new Triple<>(savepointNames, savepointStates, savepointParams);
	}

	/**
	 * Deletes the data container of an instance by its log ID.
	 *
	 * @param instanceLogID
	 * @param con
	 */
	private void deleteInstanceDataContainer(UUID instanceLogID, ExtendedConnection con) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Long.MIN_VALUE marks that no container was found, so nothing is deleted; a stored ID of
		// that value would be taken the same way.
		long id = Long.MIN_VALUE;
		try {
			stmt = con.prepareStatement("SELECT ID_ FROM DM_InstanceDataContainer WHERE instanceLogId_hi = ? AND instanceLogId_lo = ?");
			stmt.setLong(1, instanceLogID.getMostSignificantBits());
			stmt.setLong(2, instanceLogID.getLeastSignificantBits());
			rs = stmt.executeQuery();
			if (rs.next()) {
				id = rs.getLong(1);
			}

			rs = JDBCTools.close(rs);
			stmt = JDBCTools.close(stmt);

			if (id != Long.MIN_VALUE) {
				String[] dels = {
						"DELETE FROM DM_InstanceDataContainer WHERE ID_ = ?",
						"DELETE FROM DM_IdcParameter WHERE idc_ID = ?",
						"DELETE FROM DM_IdcUserAttribute WHERE idc_ID = ?",
						"DELETE FROM DM_IdcPlugin WHERE idc_ID = ?",
						"DELETE FROM DM_IdcSavepoint WHERE idc_ID = ?",
				};

				for (String del : dels) {
					stmt = con.prepareStatement(del);
					stmt.setLong(1, id);
					stmt.executeUpdate();

					stmt = JDBCTools.close(stmt);
				}
			}
		} finally {
			JDBCTools.closeQuietly(stmt, rs);
		}
	}

	/**
	 * Method for inserting a data element. Since this is given as a batch update,this method does not execute the
	 * statement directly. It sets the given statement and its
	 * parameters and adds it as a batch statement. Later on it is possible to execute all of these statements.
	 *
	 * @param instanceLogID
	 * @param elem
	 * @param insertDataElementStmt
	 * @throws SQLException
	 */
	private void insertDataElement(UUID instanceLogID, DataElement elem, PreparedStatement insertDataElementStmt) throws SQLException {
		// retrieving data elementID, type and type definition
		int dataElementID = elem.getID();
		AdeptDataType type = elem.getDataType();

		String typeRepresentation;

		// User-defined types store their type name; built-in types store the representation from
		// DbDataAccess.
		if (type == AdeptDataType.USERDEFINED) {
			// save user defined type identifier
			typeRepresentation = elem.getUDTName();
		} else {
			// read type representation from map with basic data types
			typeRepresentation = DbDataAccess.getTypeRepresentation(type);
		}

		// insert data element
		insertDataElementStmt.clearParameters();
		insertDataElementStmt.setLong(1, instanceLogID.getMostSignificantBits());
		insertDataElementStmt.setLong(2, instanceLogID.getLeastSignificantBits());
		insertDataElementStmt.setInt(3, dataElementID);
		insertDataElementStmt.setString(4, typeRepresentation);
		insertDataElementStmt.addBatch();
	}

	/**
	 * Method for deleting a data element. Since this is given as a batch update,this method does not execute the
	 * statement directly. It sets the given statement and its
	 * parameters and adds it as a batch statement. Later on it is possible to execute all of these statements.
	 *
	 * @param instanceLogID
	 * @param dataElementID
	 * @param deleteDataElementStmt
	 * @throws SQLException
	 */
	private void deleteDataElement(UUID instanceLogID, int dataElementID, PreparedStatement deleteDataElementStmt) throws SQLException {
		// delete data element
		deleteDataElementStmt.clearParameters();
		deleteDataElementStmt.setLong(1, instanceLogID.getMostSignificantBits());
		deleteDataElementStmt.setLong(2, instanceLogID.getLeastSignificantBits());
		deleteDataElementStmt.setInt(3, dataElementID);
		deleteDataElementStmt.addBatch();
	}

	/**
	 * The method readDataElements reads all data elements and its values from the corresponding tables. This method is
	 * needed for archiving the data elements.
	 *
	 * @param instanceLogID
	 * @param con
	 * @return list containing all read data elements from database
	 */
	private List<DbArchiveDataElement> readDataElements(UUID instanceLogID, ExtendedConnection con) {
		// used for return value
		List<DbArchiveDataElement> elements = new ArrayList<>();

		// used for reading data elements, datavalues and external values from the database
		PreparedStatement dataElementsStmt = null;
		PreparedStatement dataValuesStmt = null;
		PreparedStatement dataExternalValuesStmt = null;

		// used to iterate through the result set and to save datea values and external values
		ResultSet rs = null;
		try {

			// query for reading the data element and its data types for given instance ID
			String sql = "SELECT dataElementID, type FROM dataElements WHERE instanceID_hi = ? AND instanceID_lo = ?";

			dataElementsStmt = con.prepareStatement(sql);
			dataElementsStmt.setFetchSize(50);

			// prepare statement for reading data values for instance ID and data element ID
			// sorted by create time in DESC direction
			sql = "SELECT sp.nodeID, sp.iteration, sp.createTime, sp.agent, sp.orgPosition, sp.valid, dv.isNull_, dv.IntegerValue, dv.BooleanValue, dv.FloatValue, dv.StringValue, dv.BLOBValue "
					+ "FROM DM_Savepoint sp "
					+ "JOIN DM_DataValue dv ON sp.ID_ = dv.savepoint_ID "
					+ "WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ? AND dv.dataElementID = ? "
					+ "ORDER BY sp.createTime DESC";

			dataValuesStmt = con.prepareStatement(sql);

			// prepare statement for reading external values for instance ID and data element ID
			// sorted by create time in DESC direction
			sql = "SELECT createTime, agent, orgPosition, isNull_, IntegerValue, BooleanValue, FloatValue, StringValue, BLOBValue FROM externalDataValues  "
					+ "WHERE instanceID_hi = ? AND instanceID_lo = ? AND dataElementID = ?  ORDER BY createTime DESC";

			dataExternalValuesStmt = con.prepareStatement(sql);
			dataExternalValuesStmt.setFetchSize(50);

			dataElementsStmt.setLong(1, instanceLogID.getMostSignificantBits());
			dataElementsStmt.setLong(2, instanceLogID.getLeastSignificantBits());

			rs = dataElementsStmt.executeQuery();

			// retrieving data elements
			while (rs.next()) {
				// first of all: get data element ID and type because we need this to load data values
				int dataElementID = rs.getInt("dataElementID");
				AdeptDataType type = DbDataAccess.getType(rs.getString("type"));

				// initialise user defined type
				String userDefinedType = null;

				// is it a user defined data type
				if (type == AdeptDataType.USERDEFINED) {
					// yes -> then save additional user defined type
					userDefinedType = rs.getString("type");
				}

				// read associated data values and external values for the above retrieved data element ID
				List<DbArchiveDataValue> dataValues = readDataValues(instanceLogID, dataElementID, type, dataValuesStmt);
				List<DbArchiveExternalValue> externalValues = readExternalValues(instanceLogID, dataElementID, type,
						dataExternalValuesStmt);

				// creating data element
				DbArchiveDataElement archiveElement = new DbArchiveDataElement(instanceLogID, dataElementID, type,
						userDefinedType, dataValues, externalValues);
				elements.add(archiveElement);
			}

			rs = JDBCTools.close(rs);
			dataElementsStmt = JDBCTools.close(dataElementsStmt);
			dataValuesStmt = JDBCTools.close(dataValuesStmt);
			dataExternalValuesStmt = JDBCTools.close(dataExternalValuesStmt);
		} catch (SQLException e) {
			throw new InternalServiceException("SQL Exception occurred while retrieving data elements. ", e);
		} finally {
			JDBCTools.closeQuietly(rs);
			JDBCTools.closeQuietly(dataElementsStmt, dataValuesStmt, dataExternalValuesStmt);
		}

		return elements;
	}

	/**
	 * The method readExternalValues reads all external data values for one data element. This method is needed for
	 * archiving the data elements.
	 *
	 * @param instanceLogID
	 * @param dataElementID
	 * @param type
	 * @param externalValuesStmt
	 * @return list containing archive external data values
	 */
	private List<DbArchiveExternalValue> readExternalValues(UUID instanceLogID, int dataElementID, AdeptDataType type,
			PreparedStatement externalValuesStmt) {
		// variable for saving read external data values
		List<DbArchiveExternalValue> dataValues = new ArrayList<>();

		// variable for iterate through result set
		ResultSet rs = null;

		try {
			// read required attributes for external data value
			externalValuesStmt.clearParameters();
			externalValuesStmt.setLong(1, instanceLogID.getMostSignificantBits());
			externalValuesStmt.setLong(2, instanceLogID.getLeastSignificantBits());
			// The element ID goes into the third placeholder, set with setLong.
			externalValuesStmt.setLong(3, dataElementID);
			externalValuesStmt.setFetchSize(50);

			rs = externalValuesStmt.executeQuery();

			while (rs.next()) {
				// reading attributes for external data values
				Timestamp createTime = rs.getTimestamp("createTime", JDBCTools.createUTCCalendar());
				int agent = rs.getInt("agent");
				int orgPosition = rs.getInt("orgPosition");
				boolean isNull = rs.getBoolean("isNull_");

				// reading value of external data value
				Object value = readValue(rs, type);

				// constructing external data value
				DbArchiveExternalValue dataValue = new DbArchiveExternalValue(createTime, agent, orgPosition, isNull, value);
				dataValues.add(dataValue);
			}

			rs = JDBCTools.close(rs);
		} catch (SQLException e) {
			throw new InternalServiceException("SQLException occurred while reading data values.", e);
		} finally {
			JDBCTools.closeQuietly(rs);
		}

		return dataValues;
	}

	/**
	 * The method readDataValues reads the data values from the database.
	 *
	 * @param instanceLogID
	 * @param dataElementID
	 * @param type
	 * @param dataValuesStmt
	 * @return list containing archive data values, which are archived for the specific instance id
	 */
	private List<DbArchiveDataValue> readDataValues(UUID instanceLogID, int dataElementID, AdeptDataType type,
			PreparedStatement dataValuesStmt) {
		List<DbArchiveDataValue> dataValues = new ArrayList<>();
		ResultSet rs = null;

		try {
			// read required attributes
			dataValuesStmt.setLong(1, instanceLogID.getMostSignificantBits());
			dataValuesStmt.setLong(2, instanceLogID.getLeastSignificantBits());
			dataValuesStmt.setLong(3, dataElementID);
			dataValuesStmt.setFetchSize(50);

			rs = dataValuesStmt.executeQuery();

			while (rs.next()) {
				// reading attributes of data value
				int nodeID = rs.getInt("nodeID");
				int iteration = rs.getInt("iteration");
				Timestamp createTime = rs.getTimestamp("createTime", JDBCTools.createUTCCalendar());
				int agent = rs.getInt("agent");
				int orgPosition = rs.getInt("orgPosition");
				boolean valid = rs.getBoolean("valid");
				boolean isNull = rs.getBoolean("isNull_");

				// reading value of data value
				Object value = readValue(rs, type);

				// creating data value and add it
				DbArchiveDataValue dataValue = new DbArchiveDataValue(nodeID, iteration, createTime, agent, orgPosition, isNull, valid,
						value);
				dataValues.add(dataValue);
			}

			rs = JDBCTools.close(rs);
		} catch (SQLException e) {
			throw new InternalServiceException("SQLException occurred while reading data values. ", e);
		} finally {
			JDBCTools.closeQuietly(rs);
		}

		return dataValues;
	}

	/**
	 * This method reads the value for the given result set and the corresponding adept data type.
	 *
	 * @param rsValues
	 * @param type
	 * @return the value of the data value or external value
	 */
	private Object readValue(ResultSet rsValues, AdeptDataType type) {
		Object value = null;
		String dbField = DbDataAccess.getDBField(type);

		try {
			// depending on data type read corresponding value
			switch (type) {
			case BOOLEAN:
				value = rsValues.getBoolean(dbField);
				break;
			case INTEGER:
			case DATE:
				value = rsValues.getLong(dbField);
				break;
			case FLOAT:
				value = rsValues.getDouble(dbField);
				break;
			case STRING:
				value = rsValues.getString(dbField);
				break;
			case URI:
				try {
					// read URI object (stored as BLOB object
					ObjectInputStream ois = new ObjectInputStream(rsValues.getBinaryStream(dbField));
					value = ois.readObject();

					// check that value is really an URI object!
					if (!(value instanceof URI)) {
						throw new InternalServiceException("Value should be of type URI but is not.");
					}
				} catch (IOException e) {
					throw new InternalServiceException("IOException occurred while reading URI from database. ", e);
				} catch (ClassNotFoundException e) {
					throw new InternalServiceException("URI could not be read from database.", e);
				}

				break;
			case USERDEFINED:
				value = rsValues.getBytes(dbField);
				break;
			default:
				String msg = String.format("Unexpected data type '%s' occurred!", type);
				logger.warning(msg);
				break;
			}

			return value;
		} catch (SQLException e) {
			throw new InternalServiceException("Value could not be read.", e);
		}
	}

	@Override
	public InstanceDataContainer createInstanceDataContainer(SessionToken session, Template template) {
		return new DefaultInstanceDataContainer(template);
	}

	@Override
	public URI[] getDataLogManager(SessionToken session) {
		return dataLogManager.getURIs();
	}

	// Creates, rewrites or deletes the single mapping row keyed by the log ID, keeping the cache
	// in step. A null instance ID deletes an existing row; with no existing row a null instance ID
	// would fail when the insert sets its values.
	void updateLogIDForInstanceID(Connection con, UUID instanceID, UUID instanceLogID) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sql = "SELECT instanceID_hi, instanceID_lo, instanceLogID_hi, instanceLogID_lo FROM instanceIDMapping "
					+ "WHERE instanceLogID_hi = ? AND instanceLogID_lo = ?";
			// An updatable, scrollable result set is needed because the row is changed, deleted or
			// inserted through the result set itself rather than by separate statements.
			stmt = con.prepareStatement(sql, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
			stmt.setFetchSize(2);
			stmt.setLong(1, instanceLogID.getMostSignificantBits());
			stmt.setLong(2, instanceLogID.getLeastSignificantBits());

			rs = stmt.executeQuery();

			// if mapping exists already
			if (rs.next()) {
				// first remove old mapping
				long oldInstanceID_hi = rs.getLong("instanceID_hi");
				long oldInstanceID_lo = rs.getLong("instanceID_lo");
				UUID oldInstanceID = new UUID(oldInstanceID_hi, oldInstanceID_lo);
				// The cache is keyed by instance ID, so the entry for the instance ID previously
				// bound to this log ID is removed before any new binding is stored.
				instanceLogIdMapping.remove(oldInstanceID);

				// update or delete mapping depending on type
				if (instanceID != null) {
					// simply update new mapping in db
					instanceLogIdMapping.put(instanceID, instanceLogID);

					// Columns 1 and 2 are the instance ID halves in the select list; only they
					// change, the log ID part of the row stays the same.
					rs.updateLong(1, instanceID.getMostSignificantBits());
					rs.updateLong(2, instanceID.getLeastSignificantBits());
					rs.updateRow();
				} else {
					// delete entry
					rs.deleteRow();
				}
			} else {
				// create new mapping in db
				rs.moveToInsertRow();
				rs.updateLong(1, instanceID.getMostSignificantBits());
				rs.updateLong(2, instanceID.getLeastSignificantBits());
				rs.updateLong(3, instanceLogID.getMostSignificantBits());
				rs.updateLong(4, instanceLogID.getLeastSignificantBits());
				rs.insertRow();

				// update (insert new one) mapping in cache
				instanceLogIdMapping.put(instanceID, instanceLogID);
			}

			rs = JDBCTools.close(rs);
			stmt = JDBCTools.close(stmt);
		} finally {
			JDBCTools.closeQuietly(stmt, rs);
		}
	}

	// Returns the log ID for an instance ID, consulting the cache before the instanceIDMapping
	// table. Throws InternalServiceException if no mapping exists; a database hit is written back
	// to the cache.
	UUID getLogIDForInstanceID(Connection con, UUID instanceID) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;

		// first query cache
		UUID instanceLogID = instanceLogIdMapping.get(instanceID);

		// if not found in cache
		if (instanceLogID == null) {
			try {
				String sql = "SELECT instanceLogID_hi, instanceLogID_lo FROM instanceIDMapping WHERE instanceID_hi = ? AND instanceID_lo = ?";
				stmt = con.prepareStatement(sql);
				stmt.setLong(1, instanceID.getMostSignificantBits());
				stmt.setLong(2, instanceID.getLeastSignificantBits());

				stmt.setFetchSize(2);
				rs = stmt.executeQuery();

				if (!rs.next()) {
					// no mapping found
					String msg = "The instance ID '%s' is unknown to this data manager!";
					msg = String.format(msg, instanceID);
					throw new InternalServiceException(msg);
				}

				instanceLogID = new UUID(rs.getLong("instanceLogID_hi"), rs.getLong("instanceLogID_lo"));

				// update cache
				instanceLogIdMapping.put(instanceID, instanceLogID);

				rs = JDBCTools.close(rs);
				stmt = JDBCTools.close(stmt);
			} finally {
				JDBCTools.closeQuietly(stmt, rs);
			}
		}

		return instanceLogID;
	}

	/**
	 * Wrapper for Field.setAccessible(boolean).
	 *
	 */
	static class SetAccessible implements PrivilegedAction<Void> {

		private final Field field;
		private final boolean accessible;

		/**
		 * Construct a new action for the given field.
		 * 
		 * @param field
		 *            Field to modify.
		 * @param accessible
		 *            Accessibility to set.
		 */
		public SetAccessible(Field field, boolean accessible) {
			this.field = field;
			this.accessible = accessible;
		}

		@Override
		public Void run() {
			field.setAccessible(accessible);
			return null;
		}
	}
}
