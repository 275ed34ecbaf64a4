/*
 * Database-backed storage for the worklist manager, built on a per-thread transaction manager for
 * a JDBC data source. The constructor first brings the schema to its current version inside one
 * transaction: it registers a chain of versioned updates, adds a base update chosen by whether the
 * tables exist, and runs them. Only then does it build the item and worklist storages, which share
 * the factories, the XML exporter and importer, the transaction manager and the lock timeout.
 * During the initial update, prepareInitialUpdate reserves a connection and records the existing
 * item IDs. getInconsistentItems compares those IDs with the items the update touched, and
 * initialUpdateComplete or abortInitialUpdate releases the reservation. The batch helpers keep a
 * per-thread list of prepared statements between registerBatch and unregisterBatch.
 */
package de.bellero.adept2.core.worklistmanager.storage.dbstorage;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.dbaccess.DatabaseName;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.base.dbaccess.SQLTools;
import de.bellero.adept2.base.dbaccess.updatemanager.DbUpdateManager;
import de.bellero.adept2.base.dbaccess.updatemanager.UpdateException;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.transactionmanager.GlobalTransactionManager;
import de.bellero.adept2.core.transactionmanager.TxDbUpdateManager;
import de.bellero.adept2.core.transactionmanager.defaultimplementation.DefaultGlobalTransactionManager;
import de.bellero.adept2.core.transactionmanager.defaultimplementation.ThreadTxManager;
import de.bellero.adept2.core.worklistmanager.WorklistManager;
import de.bellero.adept2.core.worklistmanager.defaultimplementation.AbstractWorklistManager;
import de.bellero.adept2.core.worklistmanager.storage.WorklistItemStorage;
import de.bellero.adept2.core.worklistmanager.storage.WorklistManagerStorage;
import de.bellero.adept2.core.worklistmanager.storage.WorklistStorage;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.worklistmodel.WorklistModelFactory;
import de.bellero.adept2.model.worklistmodel.xml.WorklistModelXMLExport;
import de.bellero.adept2.model.worklistmodel.xml.WorklistModelXMLImport;
import de.bellero.adept2.model.worklistmodel.xml.WorklistModelXMLImportMixed;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import org.w3c.dom.Document;

public class DBWorklistManagerStorage extends
		AbstractSubService<AbstractWorklistManager> implements
		WorklistManagerStorage {

	/**
	 * Fetched from the registry by name in the constructor and handed on to the sub-storages built
	 * at its end.
	 */
	private final WorklistModelFactory worklistModelFactory;

	private final FilterFactory filterFactory;

	private final ExecutionFactory executionFactory;

	/**
	 * Created only after the schema updates have run, so both storages work against the current
	 * table layout.
	 */
	private final DBWorklistItemStorage worklistItemStorage;
	private final DBWorklistStorage worklistStorage;

	/**
	 * Shared with both sub-storages, and used here for the update transaction and the connection
	 * reservation of the initial update.
	 */
	protected final ThreadTxManager txMgr;

	/**
	 * A null value for the current thread means no batch is open; addBatch dereferences the list
	 * directly, so registerBatch must come first on the same thread.
	 */
	private final ThreadLocal<List<PreparedStatement>> batched;

	/**
	 * Passed unchanged to both sub-storages.
	 */
	protected final long LOCK_TIMEOUT;

	/**
	 * A relative name, so Class.getResourceAsStream resolves it against this class's package.
	 */
	private static final String CREATE_STATEMENTS = "sqlscripts/wm-create.sql";

	/**
	 * Null until prepareInitialUpdate has run, so getInconsistentItems must not be called before
	 * it.
	 */
	private Set<UUID> itemIdsBeforeInitialUpdate;

	/**
	 * Throws ServiceNotKnownException when a required factory or service is not registered; SQL
	 * and update failures are wrapped in InternalServiceException.
	 */
	public DBWorklistManagerStorage(SessionToken session, Registry registry,
			AbstractWorklistManager wlm, long lockTimeout)
			throws ServiceNotKnownException {
		super(wlm);

		worklistModelFactory = registry.getModelFactory("WorklistModelFactory",
				WorklistModelFactory.class);
		filterFactory = registry.getModelFactory("FilterFactory",
				FilterFactory.class);
		executionFactory = registry.getModelFactory("ExecutionFactory",
				ExecutionFactory.class);
		batched = new ThreadLocal<List<PreparedStatement>>();

		LOCK_TIMEOUT = lockTimeout;
		// The mixed importer reads the old plugin XML format and is used only by the 16 to 17
		// update; the exporter and the plain importer go on to the storages.
		WorklistModelXMLExport wme = new WorklistModelXMLExport(logger);
		WorklistModelXMLImport wmi = new WorklistModelXMLImport(logger);
		WorklistModelXMLImportMixed wmiOld = new WorklistModelXMLImportMixed(
				logger);

		JDBCDataSource ds = registry.getServiceOfType(session,
				"JDBCDataSource",
				JDBCDataSource.class);
		GlobalTransactionManager gtm = registry.getServiceOfType(session,
				"GlobalTransactionManager",
				GlobalTransactionManager.class);
		// The cast requires the registered transaction manager to be a
		// DefaultGlobalTransactionManager; any other implementation fails here with a
		// ClassCastException.
		DefaultGlobalTransactionManager dgtm = (DefaultGlobalTransactionManager) gtm;
		txMgr = (ThreadTxManager) dgtm.getThreadTxManager(ds);

		TxDbUpdateManager<Thread> um = new TxDbUpdateManager<Thread>(
				WorklistManager.class, txMgr, wlm);

		ExtendedConnection con = null;
		try {
			// The whole update chain shares this one transaction; finishTransaction is reached
			// only when performUpdates returns normally, while closeTransaction in the finally
			// block runs either way.
			con = txMgr.startTransaction(false);

			try {
				// A no-op step that lets a database at version 1 reach 15 without any change.
				um.registerUpdate(new DbUpdateManager.Update(1, 15) {
					@Override
					public void performUpdate(ExtendedConnection eCon)
							throws SQLException, IOException,
							AbortServiceException {
						// Nothing to do.
					}
				});
				// On Derby and DB2, convert the numeric flag columns to
				// boolean columns.
				um.registerUpdate(new DbUpdateManager.Update(15, 16) {
					@Override
					public void performUpdate(ExtendedConnection eCon)
							throws SQLException {
						// Other database products keep their numeric flag columns unchanged.
						if (DatabaseName.DERBY == eCon.getDatabaseName()
								|| DatabaseName.DB2 == eCon.getDatabaseName()) {
							// The two arrays are parallel: index i pairs tables[i] with cols[i],
							// which is why wl_act appears four times, once for each of its flag
							// columns.
							String[] tables = { "wl_iwl", "wl_iwli", "wl_iwli",
									"wl_act", "wl_act", "wl_act", "wl_act",
									"wl_iwlis", "wl_enq" };
							String[] cols = { "noSubstitution", "suppressed",
									"itemStored", "isSuspensable",
									"isResetable", "isCloseable",
									"supportsViewOnly", "isEmpty", "hasReply" };
							String type = eCon
									.getCorrespondingDBType(Types.BOOLEAN);
							String add = "ALTER TABLE %s ADD COLUMN new_%s %s DEFAULT false NOT NULL";
							String updFalse = "UPDATE %1$s SET new_%2$s = false WHERE %2$s = 0";
							String updTrue = "UPDATE %1$s SET new_%2$s = true WHERE %2$s <> 0";
							String dropDef = "ALTER TABLE %s ALTER COLUMN new_%s DROP DEFAULT";
							Statement stmt = null;
							try {
								stmt = eCon.createStatement();
								// A column whose type is already BOOLEAN is skipped, so columns
								// converted by an earlier partial run are not touched again.
								for (int i = 0; tables.length > i; i++) {
									// The new column needs a default while it is added as NOT NULL
									// so existing rows get a value; then 0 maps to false and any
									// other number to true (a stored 2 becomes true), the default
									// is dropped, and the old column is replaced by the renamed
									// new one.
									if (Types.BOOLEAN != eCon.getColumnType(
											cols[i], tables[i])) {
										stmt.executeUpdate(String.format(add,
												tables[i], cols[i], type));
										stmt.executeUpdate(String.format(
												updFalse, tables[i], cols[i]));
										stmt.executeUpdate(String.format(
												updTrue, tables[i], cols[i]));
										stmt.executeUpdate(String.format(
												dropDef, tables[i], cols[i]));
										eCon.dropColumn(tables[i], cols[i]);
										eCon.renameColumn(tables[i],
												"new_" + cols[i], cols[i]);
									}
								}
								stmt = txMgr.close(stmt);
							} finally {
								txMgr.closeQuietly(stmt);
							}
						}
					}
				});
				// Convert the supported plugins and plugin datas from the old
				// XML format to the new XML documents.
				um.registerUpdate(new DbUpdateManager.Update(16, 17) {
					// Puts the changed column first and the key columns after it, so key i is at
					// result column i + 2; for wl_iwli and pluginDatas this gives "SELECT
					// pluginDatas, idH, idL FROM wl_iwli".
					private String createQuery(String table, String[] keyCols,
							String changeCol) {
						StringBuilder ret = new StringBuilder("SELECT ");
						ret.append(changeCol);
						for (String keyCol : keyCols) {
							ret.append(", ");
							ret.append(keyCol);
						}
						ret.append(" FROM ").append(table);
						return ret.toString();
					}

					// For wl_iwli and supportedPlugins this yields "UPDATE wl_iwli SET
					// supportedPlugins = ? WHERE idH = ? AND idL = ?", with the value as parameter
					// 1 and the keys from parameter 2 on; the trailing " AND " is five characters,
					// and at least one key column is expected.
					private String createUpdate(String table,
							String[] keyCols, String changeCol) {
						StringBuilder ret = new StringBuilder("UPDATE ");
						ret.append(table).append(" SET ");
						ret.append(changeCol);
						ret.append(" = ? WHERE ");
						for (int i = 0; keyCols.length > i; i++) {
							ret.append(keyCols[i]);
							ret.append(" = ? AND ");
						}
						// remove last " AND "
						ret.delete(ret.length() - 5, ret.length());
						return ret.toString();
					}

					// Returns true when the document could not be serialised or stored and the row
					// was left unchanged after a warning. It throws only when the document cannot
					// even be turned into a string for that warning.
					private boolean storeDocument(ExtendedConnection eCon,
							String table, String[] keyCols, String changeCol,
							ResultSet rs, Document doc)
							throws UpdateException {
						boolean ret = false;
						try {
							byte[] bytes = XMLHelperTools
									.getByteArrayForDocument(doc);
							if (DatabaseName.DB2 != eCon.getDatabaseName()) {
								// Outside DB2 the row is changed in place through the updatable
								// result set, whose column 1 is the changed column.
								rs.updateBytes(1, bytes);
								rs.updateRow();
							} else {
								// DB2 updates via a separate statement.
								updateRowDb2(eCon, table, keyCols, changeCol,
										rs, bytes);
							}
						} catch (IOException | SQLException e) {
							ret = true;
							String msg = "Could not get or store the byte array for new XML document:\n"
									+ "%s\n"
									+ "It should be stored in column '%s' in "
									+ "table '%s' for tuple with "
									+ "primary key %s. "
									+ "Please update the value manually "
									+ "before booting again.";
							try {
								msg = String.format(msg,
										XMLHelperTools
												.getXMLStringForDocument(doc),
										changeCol, table,
										getPrimaryKeyRepresentation(rs, keyCols));
								DBWorklistManagerStorage.this.logger.log(Level.WARNING, msg, e);
							} catch (IOException ioe2) {
								msg = "Could neither get the byte array for the"
										+ " XML document nor its string for "
										+ "logging. It should be stored in "
										+ "column '%s' in table '%s' for tuple"
										+ " with primary key %s. Please update"
										+ " the value manually before booting "
										+ "again.";
								msg = String.format(msg, changeCol, table,
										getPrimaryKeyRepresentation(rs, keyCols));
								throw new UpdateException(msg, e);
							}
						}
						return ret;
					}

					// Key values are read as longs from result columns 2 onward and bound to
					// parameters 2 onward in the same order, matching the layouts built by
					// createQuery and createUpdate.
					private void updateRowDb2(ExtendedConnection eCon,
							String table, String[] keyCols, String changeCol,
							ResultSet rs, byte[] bytes) throws SQLException {
						PreparedStatement pstmt = null;
						try {
							long[] keyValues = new long[keyCols.length];
							for (int k = 0; keyValues.length > k; k++) {
								keyValues[k] = rs.getLong(k + 2);
							}
							String sql = createUpdate(table, keyCols, changeCol);
							pstmt = eCon.prepareStatement(sql);
							for (int k = 0; keyValues.length > k; k++) {
								pstmt.setLong(k + 2, keyValues[k]);
							}
							pstmt.setBytes(1, bytes);
							pstmt.executeUpdate();
							pstmt = JDBCTools.close(pstmt);
						} finally {
							JDBCTools.closeQuietly(pstmt);
						}
					}

					// Builds text such as "idH = 5, idL = 7"; a key that cannot be read leaves its
					// value blank, and the final ", " is cut off.
					private String getPrimaryKeyRepresentation(ResultSet rs,
							String[] keyCols) {
						StringBuilder ret = new StringBuilder();
						for (int i = 0; keyCols.length > i; i++) {
							ret.append(keyCols[i]).append(" = ");
							try {
								ret.append(rs.getLong(i + 2));
							} catch (SQLException e1) {
								// Well, we cannot recover this error here.
							}
							ret.append(", ");
						}
						ret.delete(ret.length() - 2, ret.length());
						return ret.toString();
					}

					// Runs four queries, one for each pair of table and column. Each non-null
					// value in the old format is parsed and rewritten as a new document, while
					// null values and empty maps leave the row as it is. Failures for single rows
					// are only collected, so every row is tried before the update as a whole
					// fails.
					@Override
					public void performUpdate(ExtendedConnection eCon)
							throws SQLException, UpdateException {
						String[] allTables = new String[] { "wl_iwli",
								"wl_iwlis" };
						// keyCols[i] belongs to allTables[i]; wl_iwlis has a four-column key,
						// wl_iwli a two-column one.
						String[][] keyCols = new String[][] { new String[] {
								"idH", "idL" }, new String[] { "worklistID_h",
								"worklistID_l", "itemID_h", "itemID_l" } };
						String[] changeCols = new String[] {
								"supportedPlugins", "pluginDatas" };
						Statement stmt = null;
						ResultSet rs = null;
						boolean failed = false;
						try {
							// Outside DB2 an updatable forward-only result set lets storeDocument
							// call updateRow; on DB2 a plain statement is used and rows are
							// changed by separate UPDATE statements.
							if (DatabaseName.DB2 != eCon.getDatabaseName()) {
								stmt = eCon.createStatement(
										ResultSet.TYPE_FORWARD_ONLY,
										ResultSet.CONCUR_UPDATABLE);
							} else {
								stmt = eCon.createStatement();
							}
							for (int i = 0; allTables.length > i; i++) {
								for (int j = 0; changeCols.length > j; j++) {
									String sql = createQuery(allTables[i],
											keyCols[i], changeCols[j]);
									try {
										rs = stmt.executeQuery(sql);
										while (rs.next()) {
											Document doc = null;
											try (InputStream is = rs
													.getBinaryStream(1);) {
												// wasNull after getBinaryStream tells an SQL NULL
												// apart from stored data, so null columns are never
												// parsed.
												if (!rs.wasNull()) {
													// j picks the changed column: 0 is supportedPlugins
													// and 1 is pluginDatas, in the order of changeCols.
													switch (j) {
													case 0:
														// Supported plugins
														Map<String, Set<String>> suppPlugs = wmiOld
																.getSupportedPluginsAndClose(is);
														if (null != suppPlugs
																&& 0 < suppPlugs
																		.size()) {
															doc = wme.getDocumentForSupportedPlugins(suppPlugs);
														}
														break;
													case 1:
														// Plugin datas
														Map<String, PluginData> plugDatas = wmiOld
																.getPluginDatasAndClose(is);
														if (null != plugDatas
																&& 0 < plugDatas
																		.size()) {
															doc = wme.getDocumentForPluginDatas(plugDatas);
														}
														break;
													}
													try {
														if (null != doc) {
															// The OR keeps failed true once any row has failed.
															failed |= storeDocument(
																	eCon,
																	allTables[i],
																	keyCols[i],
																	changeCols[j],
																	rs,
																	doc);
														}
													} catch (UpdateException ue) {
														String msg = "Updating XML document for column "
																+ "'%2$s' of table '%1$s' of entry with "
																+ "primary key %3$s failed. "
																+ "Aborting update.";
														msg = String
																.format(msg,
																		allTables[i],
																		changeCols[j],
																		getPrimaryKeyRepresentation(
																				rs,
																				keyCols[i]));
														DBWorklistManagerStorage.this.logger.log(
																Level.WARNING,
																msg, ue);
														// Rethrowing here ends the whole update, unlike the
														// row failures collected in failed.
														throw ue;
													}
												}
											} catch (IOException ioe) {
												// Nothing to do!
											}
										}
										rs = JDBCTools.close(rs);
									} finally {
										JDBCTools.closeQuietly(rs);
									}
								}
							}
							stmt = JDBCTools.close(stmt);
						} finally {
							JDBCTools.closeQuietly(stmt);
						}

						// Raised only after all four queries have finished, so every convertible
						// row has already been rewritten.
						if (failed) {
							String msg = "At least one XML data structure "
									+ "could not be stored. Please check the "
									+ "log for warning messages. "
									+ "Try to convert the data structure "
									+ "manually.";
							throw new UpdateException(msg);
						}
					}
				});
				// 17 -> 18
				um.registerUpdate(new DbUpdateManager.Update(17, 18) {
					@Override
					public void performUpdate(ExtendedConnection eCon)
							throws SQLException {
						// The existence check lets this step pass over a database that already has
						// the column.
						if (eCon.columnExists("wl_iwl", "nextClientWorklistId")) {
							// Already formerly handled
						} else {
							String type = eCon.getCorrespondingDBType(Types.BIGINT);
							// The column is added nullable, filled with 0, and only then made NOT
							// NULL, because existing rows would otherwise hold no value.
							eCon.addColumn("wl_iwl", "nextClientWorklistId", type);

							String update = String.format(
									"UPDATE %s SET %s = 0", "wl_iwl",
									"nextClientWorklistId");
							Statement stmt = null;
							try {
								stmt = eCon.createStatement();
								stmt.executeUpdate(update);
								stmt = JDBCTools.close(stmt);
							} finally {
								JDBCTools.closeQuietly(stmt);
							}

							eCon.updateColumnsNullable("wl_iwl", false,
									"nextClientWorklistId");
						}
					}
				});
				// 18 -> 19
				um.registerUpdate(new DbUpdateManager.Update(18, 19) {
					@Override
					public void performUpdate(ExtendedConnection eCon)
							throws SQLException {
						if (eCon.columnExists("wl_iwl", "incUpdateThreshold")) {
							// Already formerly handled
						} else {
							String type = eCon.getCorrespondingDBType(Types.INTEGER);
							eCon.addColumn("wl_iwl", "incUpdateThreshold", type);
							// Only rows with an updateThreshold get -1; the others keep NULL in
							// the new column.
							String update = "UPDATE %s SET %s = %d WHERE %s IS NOT NULL";
							// Set to -1 wherever an update threshold exists.
							update = String.format(update, "wl_iwl",
									"incUpdateThreshold", -1, "updateThreshold");
							Statement stmt = null;
							try {
								stmt = eCon.createStatement();
								stmt.executeUpdate(update);
								stmt = JDBCTools.close(stmt);
							} finally {
								JDBCTools.closeQuietly(stmt);
							}
						}
					}
				});
				// 19 -> 20
				um.registerUpdate(new DbUpdateManager.Update(19, 20) {
					@Override
					public void performUpdate(ExtendedConnection eCon)
							throws SQLException {
						// With no WHERE clause, every row of wl_iwli is set to
						// BroadcastDistribution.
						String update = "UPDATE %1$s SET %2$s = '%3$s'";
						update = String.format(update, "wl_iwli",
								"distribHandlingProcedureID", "BroadcastDistribution");
						Statement stmt = null;
						try {
							stmt = eCon.createStatement();
							stmt.executeUpdate(update);
							stmt = JDBCTools.close(stmt);
						} finally {
							JDBCTools.closeQuietly(stmt);
						}
					}
				});

				// Registered after the numbered updates, so getLatestVersion sees them. A fresh
				// database goes straight from -1 to the latest version by running the creation
				// script and skips the intermediate steps; existing tables are treated as version
				// 15. Math.max keeps the target at 0 or above.
				if (!con.tableExists("wl_iwl")) {
					// Fresh installation. Just create the tables.
					int latestVersion = Math.max(um.getLatestVersion(), 0);
					um.registerUpdate(new DbUpdateManager.Update(-1,
							latestVersion) {

						@Override
						public void performUpdate(ExtendedConnection eCon)
								throws SQLException, IOException {
							getLogger()
									.warning(
											"Creating and initialising database structure"
													+ " for WorklistManager.");
							SQLTools.runSQLScript(
									eCon,
									DBWorklistManagerStorage.class
											.getResourceAsStream(CREATE_STATEMENTS),
									true);
						}

					});
				} else {
					// Tables already exist, assume at least version 15.
					um.registerUpdate(new DbUpdateManager.Update(-1, 15) {

						@Override
						public void performUpdate(ExtendedConnection eCon)
								throws SQLException {
							// Nothing to be done.
						}

					});
				}
				// The current thread is the key that TxDbUpdateManager is parameterised with.
				um.performUpdates(Thread.currentThread(), con);
				txMgr.finishTransaction();
			} finally {
				txMgr.closeTransaction();
			}
		} catch (SQLException e) {
			throw new InternalServiceException(
					"Could not create or update tables for worklist storage.",
					e);
		} catch (UpdateException ue) {
			throw new InternalServiceException(
					"Could not create or update tables for worklist storage.",
					ue);
		}
		// DataSourceException from either storage constructor is wrapped, so a failure leaves no
		// half-built service.
		try {
			worklistItemStorage = new DBWorklistItemStorage(this,
					worklistModelFactory, executionFactory, wme, wmi, txMgr,
					LOCK_TIMEOUT, wlm);
			worklistStorage = new DBWorklistStorage(this, worklistModelFactory,
					filterFactory, wme, wmi, txMgr, LOCK_TIMEOUT, wlm);
		} catch (DataSourceException e) {
			throw new InternalServiceException(
					"Could not initiate the worklist storages.", e);
		}
	}

	@Override
	public WorklistItemStorage getWorklistItemStorage() {
		return worklistItemStorage;
	}

	@Override
	public WorklistStorage getWorklistStorage() {
		return worklistStorage;
	}

	/*
	 * Reserves a connection, reads all worklist items and worklists and
	 * remembers the IDs of the items existing before the initial update.
	 */
	@Override
	public void prepareInitialUpdate() throws DataSourceException {
		try {
			// First reserve the connection.
			txMgr.reserveConnection(false);
			txMgr.startTransaction(true);
			try {
				for (UUID item : worklistItemStorage.getInternalWorklistItems()) {
					worklistItemStorage.getInternalWorklistItemReadonly(item);
				}
				for (UUID list : worklistStorage.getInternalWorklists()) {
					worklistStorage.getInternalWorklistReadonly(list);
				}
				// Arrays.asList gives a fixed-size list, and copying it into a HashSet gives
				// getInconsistentItems a set it can remove from.
				List<UUID> list = Arrays
						.asList(worklistItemStorage.getInternalWorklistItems());
				itemIdsBeforeInitialUpdate = new HashSet<UUID>(list);
				txMgr.finishTransaction();
			} finally {
				txMgr.closeTransaction();
			}
		} catch (SQLException sqle) {
			throw new DataSourceException(sqle);
		}
	}

	@Override
	public void abortInitialUpdate() throws DataSourceException {
		try {
			// We abort here.
			txMgr.unreserveConnection();
		} catch (SQLException sqle) {
			throw new DataSourceException(sqle);
		}
		// Simply clear the cached data.
		worklistItemStorage.getInitialWorklistItems();
	}

	/**
	 * Returns the worklist items that existed before the initial update but
	 * have not been updated by it.
	 */
	@Override
	public Set<UUID> getInconsistentItems() {
		// The stored set is reduced in place and then replaced by a copy, which is returned
		// directly. With {a, b, c} before the update and {a, c} updated, the result is {b}, and a
		// later call subtracts from {b} again.
		Set<UUID> updated = worklistItemStorage.getInitialWorklistItems();
		itemIdsBeforeInitialUpdate.removeAll(updated);
		itemIdsBeforeInitialUpdate = new HashSet<UUID>(
				itemIdsBeforeInitialUpdate);
		return itemIdsBeforeInitialUpdate;
	}

	@Override
	public void initialUpdateComplete() throws DataSourceException {
		try {
			// Releases the connection reserved in prepareInitialUpdate.
			txMgr.unreserveConnection();
		} catch (SQLException sqle) {
			throw new DataSourceException(sqle);
		}
	}

	/**
	 * Opens a batch for the current thread; batchProcessing returns true from now until
	 * unregisterBatch.
	 */
	protected void registerBatch() {
		batched.set(new LinkedList<PreparedStatement>());
	}

	protected boolean batchProcessing() {
		return null != batched.get();
	}

	/**
	 * Every statement collected for this thread is closed quietly before the thread-local is
	 * removed, so batchProcessing returns false afterwards.
	 */
	protected void unregisterBatch() {
		List<PreparedStatement> list = batched.get();
		if (null != list) {
			for (PreparedStatement stmt : list) {
				txMgr.closeQuietly(stmt);
			}
		}
		batched.remove();
	}

	/**
	 * Adds the statement's current parameters to its own JDBC batch; the list check is a linear
	 * scan, so a statement reused for many rows is listed once.
	 */
	protected void addBatch(PreparedStatement stmt) throws SQLException {
		stmt.addBatch();
		// Register each statement only once.
		if (!batched.get().contains(stmt)) {
			batched.get().add(stmt);
		}
	}

	/**
	 * Runs each registered statement's batch in the order first added; with no open batch it does
	 * nothing, and the statements stay open until unregisterBatch.
	 */
	protected void executeBatch() throws SQLException {
		List<PreparedStatement> set = batched.get();
		if (null != set) {
			for (PreparedStatement stmt : set) {
				stmt.executeBatch();
			}
		}
	}

}
