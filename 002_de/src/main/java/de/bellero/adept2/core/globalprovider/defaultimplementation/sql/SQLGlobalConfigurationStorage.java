/*
 * Stores configurations as XML in two tables: GC_Configurations, keyed by a namespace plus
 * optional ec, operation and activity names and holding regular and test variants, and
 * GC_UserConfs, keyed by a namespace plus an optional pair of agent numbers. The constructor first
 * brings the schema up to date by registering numbered update steps with a transaction-aware
 * update manager and running them once. After that, each read and write opens a transaction (or an
 * iterator transaction) on the shared TxManager for the caller's session, finishes it on success
 * and closes it in a finally block. On write, configurations are serialized into XML documents,
 * and on read they are parsed back with the activity model factory.
 */
package de.bellero.adept2.core.globalprovider.defaultimplementation.sql;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.dbaccess.DatabaseName;
import de.bellero.adept2.base.dbaccess.DbUpdateTools;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.dbaccess.MetaDataTools;
import de.bellero.adept2.base.dbaccess.SQLTools;
import de.bellero.adept2.base.dbaccess.model.PrimaryKey;
import de.bellero.adept2.base.dbaccess.model.UniqueConstraint;
import de.bellero.adept2.base.dbaccess.updatemanager.DbUpdateManager;
import de.bellero.adept2.base.dbaccess.updatemanager.UpdateException;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.globalprovider.GlobalProvider;
import de.bellero.adept2.core.globalprovider.defaultimplementation.storage.GlobalEcConfigurationStorage;
import de.bellero.adept2.core.globalprovider.defaultimplementation.storage.GlobalUserConfigurationStorage;
import de.bellero.adept2.core.transactionmanager.GlobalTransactionManager;
import de.bellero.adept2.core.transactionmanager.ManagedExtendedConnection;
import de.bellero.adept2.core.transactionmanager.ManagedPreparedStatement;
import de.bellero.adept2.core.transactionmanager.ManagedResultSet;
import de.bellero.adept2.core.transactionmanager.TxDbUpdateManager;
import de.bellero.adept2.core.transactionmanager.TxManager;
import de.bellero.adept2.model.activitymodel.ActivityModelFactory;
import de.bellero.adept2.model.common.CommonModelFactory;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.XMLExportTools;
import de.bellero.adept2.model.common.XMLImportTools;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.FileTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.xml.XMLFormatException;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Serves both the ec-configuration and the user-configuration storage contracts over one
 * TxManager. The only state kept between calls is the injected factory, the data source and the
 * iterator lifetime.
 */
public class SQLGlobalConfigurationStorage implements GlobalEcConfigurationStorage, GlobalUserConfigurationStorage {

	/**
	 * Used only to rebuild Configuration objects from stored XML, in readConfiguration and in the
	 * user getConfiguration.
	 */
	private final CommonModelFactory modelFactory;
	/**
	 * Transaction manager bound to the registry's JDBC data source. Every connection here comes
	 * from it, and its close helpers release statements and result sets together with the
	 * session's transaction.
	 */
	private final TxManager<SessionToken> dataSource;

	/**
	 * Passed unchanged to each NamespaceResSetIterator this class creates.
	 */
	protected final long iteratorAliveTime;

	public SQLGlobalConfigurationStorage(Registry registry, SessionToken initSession, long iteratorAliveTime,
			LogService logService) throws AbortServiceException {
		super();

		this.iteratorAliveTime = iteratorAliveTime;

		this.modelFactory = registry.getModelFactory("ActivityModelFactory", ActivityModelFactory.class);

		JDBCDataSource ds = registry.getServiceOfType(initSession, "JDBCDataSource", JDBCDataSource.class);

		GlobalTransactionManager gtm = registry.getServiceOfType(initSession, "GlobalTransactionManager",
				GlobalTransactionManager.class);

		// Only the transaction manager is kept; the data source and global transaction manager
		// looked up above are not stored.
		this.dataSource = gtm.getTxManager(ds);

		ExtendedConnection con = null;
		try {
			// All schema work runs in one transaction of the init session. Write paths in this
			// class pass false here, and read paths pass true.
			con = dataSource.startTransaction(initSession, false);

			// Registering a step runs nothing. All registered steps run together in performUpdates
			// further down, after the version-specific steps and the bootstrap step have been
			// added.
			TxDbUpdateManager<SessionToken> um = new TxDbUpdateManager<>(GlobalProvider.class, this.dataSource,
					logService);
			// Step from version 1 to 2. It gives GC_Configurations a BIGINT ID column filled for
			// every row, a sequence continuing after the highest ID, and a primary key on that
			// column alone.
			um.registerUpdate(new DbUpdateManager.Update(1, 2) {
				@Override
				public void performUpdate(ExtendedConnection eCon) throws SQLException, UpdateException {
					DatabaseName db = eCon.getDatabaseName();
					DatabaseMetaData metaData = eCon.getMetaData();

					String tableName = "GC_Configurations";
					String pkName = "GC_Conf_PK";
					String seqName = "GC_ConfID";
					String[] uniqueCols = { "namespace", "ecName", "operationName", "activityName" };
					String newIdCol = "ID_";
					// Holding column, used only when an ID column already exists. Old values are
					// copied into it before the old column is dropped.
					String tmpIdCol = "ID_BPM_3142";

					// Adjusted to the database's identifier case so that the existence check and
					// the later drop find the column.
					String oldIdCol = MetaDataTools.adjustIdentifierCase(metaData, newIdCol);

					// add new ID column
					// copy old ID values
					// drop old ID column
					// rename new ID column to old ID

					boolean colExists = eCon.columnExists(oldIdCol, tableName);
					// Without an existing ID column, the new column gets its final name right
					// away, so the copy, drop and rename at the end are skipped.
					if (!colExists) {
						tmpIdCol = newIdCol;
					}

					// Added as nullable, because existing rows have no value until one of the
					// branches below fills them. NOT NULL is applied only afterwards.
					eCon.addColumn(tableName, tmpIdCol, eCon.getCorrespondingDBType(Types.BIGINT));

					// Generate new IDs for old entries
					Statement stmt = null;
					try {
						stmt = eCon.createStatement();

						// Default sequence start. Each branch below moves it past the highest ID
						// it assigns or finds.
						long seqStart = 1;
						if (colExists) {
							stmt.execute(String.format("UPDATE %s SET %s = %s", tableName, tmpIdCol, oldIdCol));

							// determine the start of the sequence from the existing IDs
							ResultSet rs = null;
							try {
								rs = stmt.executeQuery(String.format("SELECT MAX(%s) FROM %s", oldIdCol, tableName));
								if (rs.next()) {
									// MAX over an empty table returns one row holding SQL NULL,
									// which getLong reads as 0, so the start is 1. A maximum of 41
									// gives a start of 42.
									seqStart = rs.getLong(1) + 1;
								} else {
									String msg = "Cannot determine the maximum ID in the column '%s' in table '%s'. 'SELECT MAX' is not working. This is required for creating the corresponding sequence '%s'.";
									msg = String.format(msg, oldIdCol, tableName, seqName);
									throw new UpdateException(msg);
								}

								// The explicit close on the success path is separate from the
								// closeQuietly in finally, which handles the case where an
								// exception left the set open.
								rs = dataSource.close(rs);
							} finally {
								dataSource.closeQuietly(rs);
							}
						} else {
							// create a unique counter for the existing entries of the configuration table
							StringBuilder query = new StringBuilder("SELECT ");
							// The loop builds the select list column by column. Trace: "SELECT
							// namespace, ecName, operationName, activityName, " has its last comma
							// removed, and the space before FROM remains.
							for (int i = 0; i < uniqueCols.length; ++i) {
								query.append(uniqueCols[i]).append(", ");
							}
							// Deleting from length-2 to length-1 removes only the comma. The
							// trailing space is what separates the last column from "FROM".
							query.delete(query.length() - 2, query.length() - 1);
							query.append("FROM ").append(tableName);

							StringBuilder update = new StringBuilder("UPDATE ");
							// Template of the form "UPDATE GC_Configurations SET ID_ = %s WHERE
							// …". It expects the new ID first, then one condition per unique
							// column, joined with AND.
							update.append(tableName).append(" SET ").append(tmpIdCol).append(" = %s WHERE ");
							update.append(StringTools.repeat("%s", " AND ", uniqueCols.length));
							// Slot 0 holds the counter value for the current row. Slots 1 to 4
							// hold one WHERE condition per unique column, in uniqueCols order.
							String[] selection = new String[uniqueCols.length + 1];

							Statement updtStmt = null;
							try {
								// A second statement is needed because stmt's result set is still
								// being read. Under JDBC, executing on stmt would close that open
								// result set.
								updtStmt = eCon.createStatement();

								ResultSet rs = null;
								try {
									rs = stmt.executeQuery(query.toString());
									while (rs.next()) {
										// Each selected row takes the next counter value. With
										// three rows, the IDs become 1, 2 and 3, and seqStart ends
										// at 4, which the new sequence then starts from.
										selection[0] = Long.toString(seqStart++);
										for (int i = 0; i < uniqueCols.length; ++i) {
											String value = rs.getString(i + 1);
											if (rs.wasNull()) {
												// A comparison with NULL using = never matches in
												// SQL, so a null key must be written as IS NULL to
												// reach its row.
												selection[i + 1] = String.format("%s IS NULL", uniqueCols[i]);
											} else {
												// escape quotes within the literal
												selection[i + 1] = String.format("%s = '%s'", uniqueCols[i],
														value.replace("'", "''"));
											}
										}
										// The cast makes selection spread as the varargs of
										// format, instead of being passed as a single argument.
										updtStmt.addBatch(String.format(update.toString(), (Object[]) selection));
									}

									rs = dataSource.close(rs);
								} finally {
									dataSource.closeQuietly(rs);
								}

								// The batch runs only after the select result set is fully read
								// and closed.
								updtStmt.executeBatch();
								updtStmt = dataSource.close(updtStmt);
							} finally {
								dataSource.closeQuietly(updtStmt);
							}
						}

						// add NOT NULL
						eCon.updateColumnsNullable(tableName, false, tmpIdCol);

						// create sequence
						if (!eCon.sequenceExists(seqName)) {
							// A sequence that already exists is left untouched. Only a newly
							// created one starts at seqStart.
							eCon.createSequence(seqName, seqStart, 1);
						}

						// Filled by updateConstraints with statements that are executed
						// immediately afterwards, together with the NOT NULL change made above.
						List<String> changePk = new ArrayList<>();
						PrimaryKey pk = MetaDataTools.readPrimaryKey(metaData, eCon.getCatalog(), eCon.getSchema(),
								tableName);
						// If the table has no primary key, one named GC_Conf_PK is created.
						// Otherwise the existing key keeps its name and is narrowed to the ID
						// column alone.
						if (null == pk) {
							pk = new PrimaryKey(pkName, tableName, tmpIdCol);
						} else {
							pk.setColumns(new String[] { tmpIdCol });
						}
						// Any unique constraint that lists the old ID column is rewritten to the
						// holding column. Every constraint, changed or not, is put into newUcs
						// under its name.
						UniqueConstraint[] ucs = MetaDataTools.readUniqueConstraints(db, metaData, eCon.getCatalog(),
								eCon.getSchema(), tableName);
						Map<String, String[]> newUcs = new HashMap<>(ucs.length + 1);
						for (int j = 0; j < ucs.length; ++j) {
							if (ucs[j].containsColumn(oldIdCol)) {
								String[] cols = ucs[j].getColumns();
								for (int k = 0; k < cols.length; ++k) {
									if (oldIdCol.equals(cols[k])) {
										cols[k] = tmpIdCol;
									}
								}
								ucs[j].setColumns(cols);
							}
							newUcs.put(ucs[j].getName(), ucs[j].getColumns());
						}
						DbUpdateTools.updateConstraints(eCon, changePk, pk, null, null, newUcs);
						SQLTools.executeSQLStatements(eCon, changePk, false);

						// Runs only in the copy case. The constraints have already moved off the
						// old column, so it can be dropped, and the holding column then takes the
						// final name ID_.
						if (colExists) {
							// drop old ID column
							eCon.dropColumn(tableName, oldIdCol);

							// rename new ID column to old ID
							eCon.renameColumn(tableName, tmpIdCol, newIdCol);
						}

						stmt = dataSource.close(stmt);
					} finally {
						dataSource.closeQuietly(stmt);
					}

				}
			});

			// Step from version 2 to 3. It adds the user-configuration sequence and table, each
			// only if it is missing, so a rerun on a database that already has them executes
			// nothing.
			um.registerUpdate(new DbUpdateManager.Update(2, 3) {
				@Override
				public void performUpdate(ExtendedConnection eCon) throws SQLException, IOException {
					List<String> sqls = new ArrayList<>(2);

					if (!eCon.sequenceExists("GC_UserConfID")) {
						// The brace markers are not plain SQL. They go through
						// SQLTools.parseSQLStringToStatements below before anything is executed.
						sqls.add("{createSeq \"GC_UserConfID\" start=1}");
					}

					if (!eCon.tableExists("GC_UserConfs")) {
						sqls.add("CREATE TABLE %1$s (%2$s {type BIGINT} NOT NULL, %3$s {type VARCHAR(254)}, "
								+ "%4$s {type BIGINT}, %5$s {type BIGINT}, %6$s {type SQLXML}, "
								+ "CONSTRAINT GC_UserConf_PK PRIMARY KEY (%2$s))");
						// Positional arguments fill the template. The result is table GC_UserConfs
						// with ID_ BIGINT NOT NULL, namespace VARCHAR(254), agentId and orgPosId
						// as BIGINT, configuration as SQLXML, and a primary key on ID_.
						sqls.set(sqls.size() - 1, String.format(sqls.get(sqls.size() - 1), "GC_UserConfs", "ID_",
								"namespace", "agentId", "orgPosId", "configuration"));
					}

					if (!sqls.isEmpty()) {
						List<String> statements = new ArrayList<>(sqls.size());

						for (String rawStatement : sqls) {
							// Every raw string appends its statements to the same list, so they
							// all run in one call.
							SQLTools.parseSQLStringToStatements(rawStatement, statements);
						}

						SQLTools.executeSQLStatements(eCon, statements, false, true);
					}
				}
			});

			// A missing GC_Configurations table means a fresh database. It is built from a script
			// instead of being walked through the numbered steps.
			if (!con.tableExists("GC_Configurations")) {
				// Kept at 1 or more. For example, a reported latest version of 3 registers the
				// script as going straight from -1 to 3.
				final int latestVersion = Math.max(um.getLatestVersion(), 1);
				DbUpdateManager.Update u = new DbUpdateManager.Update(-1, latestVersion) {

					@Override
					public void performUpdate(ExtendedConnection eCon) throws SQLException, IOException {
						// Loaded from the classpath relative to this class. The stream is closed
						// explicitly on success and quietly on failure.
						String script = "sqlscripts/gc-create.sql";
						InputStream is = null;
						try {
							is = SQLGlobalConfigurationStorage.class.getResourceAsStream(script);
							SQLTools.runSQLScript(eCon, is);
							is = FileTools.close(is);
						} finally {
							FileTools.closeQuietly(is);
						}
					}
				};
				um.registerUpdate(u);
			} else {
				// The empty step declares an existing table to be version 1, leaving the real
				// changes to the steps registered from version 1 onward.
				DbUpdateManager.Update u = new DbUpdateManager.Update(-1, 1) {

					@Override
					public void performUpdate(ExtendedConnection eCon) {
						// do nothing
					}
				};
				um.registerUpdate(u);
			}

			// Runs the registered steps on the connection of the transaction opened above.
			um.performUpdates(initSession, con);

			dataSource.finishTransaction(initSession);
		} catch (Exception ex) {
			String msg = "An error occured while trying to verify/create the database structure.";
			throw new AbortServiceException(msg);
		} finally {
			dataSource.closeTransaction(initSession);
		}
	}

	@Override
	public Set<String> getNamespaces(SessionToken session) {
		// Only the session is required. Namespaces come from the query without any filter
		// parameter.
		ArgChecks.notNull(session, "session");

		ExtendedConnection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Set<String> ret = new HashSet<>();
		try {
			con = dataSource.startTransaction(session, true);

			stmt = con.prepareStatement(Constants.ActQueries.getNamespaces);
			stmt.setFetchSize(Constants.RS_FETCH_SIZE_NAMESPACES);
			rs = stmt.executeQuery();

			while (rs.next()) {
				// The HashSet drops duplicate namespaces and does not keep the query's row order.
				ret.add(rs.getString("namespace"));
			}

			// Result set and statement are handed over so they are released with the transaction.
			// The finally call repeats this on the failure path.
			dataSource.finishTransaction(rs, stmt, session);

			return ret;
		} catch (SQLException sqle) {
			String msg = "An error occurred while accessing the database!";
			throw new InternalServiceException(msg, sqle);
		} finally {
			dataSource.closeTransaction(rs, stmt, session);
		}
	}

	@Override
	public RemoteIterator<List<String>> getNamespacesIterator(SessionToken session) {
		ArgChecks.notNull(session, "session");

		ManagedExtendedConnection con = null;
		ManagedPreparedStatement stmt = null;
		ManagedResultSet rs = null;

		try {
			// Uses an iterator transaction, because the rows are read after this method returns.
			con = dataSource.startIteratorTransaction(session);

			stmt = con.prepareStatement(Constants.ActQueries.getNamespaces);
			stmt.setFetchSize(Constants.RS_FETCH_SIZE_NAMESPACES);
			rs = stmt.executeQuery();

			// The iterator wraps the still-open result set, so it is built before the iterator
			// transaction is finished.
			RemoteIterator<List<String>> ret = new NamespaceResSetIterator(rs, iteratorAliveTime);
			con = dataSource.finishIteratorTransaction(con);

			return ret;
		} catch (SQLException sqle) {
			String msg = "An error occurred while accessing the database!";
			throw new InternalServiceException(msg, sqle);
		} catch (DataSourceException dse) {
			String msg = "An error occurred while accessing the database!";
			throw new InternalServiceException(msg, dse);
		} finally {
			dataSource.closeIteratorTransaction(rs, stmt, session);
		}
	}

	@Override
	public Configuration getConfiguration(SessionToken session, String namespace) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(namespace, "namespace");

		// Namespace level: the ec, operation and activity names are all null, and the regular
		// column is read.
		return getConfiguration(session, namespace, null, null, null, false);
	}

	@Override
	public void setConfiguration(SessionToken session, String namespace, Configuration configuration) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(namespace, "namespace");

		// A null configuration is allowed. The private setConfiguration then stores NULL and runs
		// the CLEAN statement.
		setConfiguration(session, namespace, null, null, null, false, configuration);
	}

	@Override
	public Configuration getTestConfiguration(SessionToken session, String namespace) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(namespace, "namespace");

		// Same lookup as the regular variant, except that the testConfiguration column is read.
		return getConfiguration(session, namespace, null, null, null, true);
	}

	@Override
	public void setTestConfiguration(SessionToken session, String namespace, Configuration configuration) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(namespace, "namespace");

		setConfiguration(session, namespace, null, null, null, true, configuration);
	}

	@Override
	public Configuration getConfiguration(SessionToken session, String namespace, String ecName) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(namespace, "namespace");
		// ecName must be non-empty, while namespace is only checked for null here. An empty
		// namespace is rejected later by the private method's notEmpty check.
		ArgChecks.notEmpty(ecName, "ecName");

		return getConfiguration(session, namespace, ecName, null, null, false);
	}

	@Override
	public void setConfiguration(SessionToken session, String namespace, String ecName, Configuration configuration) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(namespace, "namespace");
		ArgChecks.notEmpty(ecName, "ecName");

		setConfiguration(session, namespace, ecName, null, null, false, configuration);
	}

	@Override
	public Configuration getTestConfiguration(SessionToken session, String namespace, String ecName) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(namespace, "namespace");
		ArgChecks.notEmpty(ecName, "ecName");

		return getConfiguration(session, namespace, ecName, null, null, true);
	}

	@Override
	public void setTestConfiguration(SessionToken session, String namespace, String ecName, Configuration configuration) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(namespace, "namespace");
		ArgChecks.notEmpty(ecName, "ecName");

		setConfiguration(session, namespace, ecName, null, null, true, configuration);
	}

	@Override
	public Configuration getConfiguration(SessionToken session, String namespace, String ecName, String opName) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(namespace, "namespace");
		ArgChecks.notEmpty(ecName, "ecName");
		ArgChecks.notEmpty(opName, "opName");

		// Operation level: only the activity name is null.
		return getConfiguration(session, namespace, ecName, opName, null, false);
	}

	@Override
	public void setConfiguration(SessionToken session, String namespace, String ecName, String opName,
			Configuration configuration) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(namespace, "namespace");
		ArgChecks.notEmpty(ecName, "ecName");
		ArgChecks.notEmpty(opName, "opName");

		setConfiguration(session, namespace, ecName, opName, null, false, configuration);
	}

	@Override
	public Configuration getTestConfiguration(SessionToken session, String namespace, String ecName, String opName) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(namespace, "namespace");
		ArgChecks.notEmpty(ecName, "ecName");
		ArgChecks.notEmpty(opName, "opName");

		return getConfiguration(session, namespace, ecName, opName, null, true);
	}

	@Override
	public void setTestConfiguration(SessionToken session, String namespace, String ecName, String opName,
			Configuration configuration) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(namespace, "namespace");
		ArgChecks.notEmpty(ecName, "ecName");
		ArgChecks.notEmpty(opName, "opName");

		setConfiguration(session, namespace, ecName, opName, null, true, configuration);
	}

	@Override
	public Configuration getConfiguration(SessionToken session, String namespace, String ecName, String opName,
			String actName) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(namespace, "namespace");
		ArgChecks.notEmpty(ecName, "ecName");
		ArgChecks.notEmpty(opName, "opName");
		ArgChecks.notEmpty(actName, "actName");

		// Activity level: all four names are set, so the most specific query is used.
		return getConfiguration(session, namespace, ecName, opName, actName, false);
	}

	@Override
	public void setConfiguration(SessionToken session, String namespace, String ecName, String opName, String actName,
			Configuration configuration) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(namespace, "namespace");
		ArgChecks.notEmpty(ecName, "ecName");
		ArgChecks.notEmpty(opName, "opName");
		ArgChecks.notEmpty(actName, "actName");

		setConfiguration(session, namespace, ecName, opName, actName, false, configuration);
	}

	@Override
	public Configuration getTestConfiguration(SessionToken session, String namespace, String ecName, String opName,
			String actName) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(namespace, "namespace");
		ArgChecks.notEmpty(ecName, "ecName");
		ArgChecks.notEmpty(opName, "opName");
		ArgChecks.notEmpty(actName, "actName");

		return getConfiguration(session, namespace, ecName, opName, actName, true);
	}

	@Override
	public void setTestConfiguration(SessionToken session, String namespace, String ecName, String opName,
			String actName, Configuration configuration) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(namespace, "namespace");
		ArgChecks.notEmpty(ecName, "ecName");
		ArgChecks.notEmpty(opName, "opName");
		ArgChecks.notEmpty(actName, "actName");

		setConfiguration(session, namespace, ecName, opName, actName, true, configuration);
	}

	private Configuration getConfiguration(SessionToken session, String namespace, String ecName, String opName,
			String actName, boolean testConfiguration) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notEmpty(namespace, "namespace");

		ExtendedConnection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			con = dataSource.startTransaction(session, true);

			String query;
			// The first null name decides the query. For example, with ecName and opName set and
			// actName null, getConfiguration_op is used.
			if (ecName == null) {
				query = Constants.ActQueries.getConfiguration;
			} else if (opName == null) {
				query = Constants.ActQueries.getConfiguration_ecd;
			} else if (actName == null) {
				query = Constants.ActQueries.getConfiguration_op;
			} else {
				query = Constants.ActQueries.getConfiguration_act;
			}

			pstmt = con.prepareStatement(query);
			pstmt.setFetchSize(Constants.RS_FETCH_SIZE_CONFIGURATIONS);

			// Parameters are bound in the fixed order namespace, ec, operation, activity, stopping
			// at the first null. This matches the number of placeholders in the query chosen
			// above.
			int col = 0;

			pstmt.setString(++col, namespace);
			if (ecName != null) {
				pstmt.setString(++col, ecName);

				if (opName != null) {
					pstmt.setString(++col, opName);

					if (actName != null) {
						pstmt.setString(++col, actName);
					}
				}
			}

			rs = pstmt.executeQuery();

			Configuration result;
			// Only the first row is used. With no row, or with NULL in the chosen column, the
			// result is null.
			if (rs.next()) {
				result = readConfiguration(rs, testConfiguration);
			} else {
				result = null;
			}

			dataSource.finishTransaction(rs, pstmt, session);

			return result;
		} catch (SQLException | XMLFormatException | IOException ex) {
			String msg = "An error occurred while accessing the database!";
			throw new InternalServiceException(msg, ex);
		} finally {
			dataSource.closeTransaction(rs, pstmt, session);
		}
	}

	private void setConfiguration(SessionToken session, String namespace, String ecName, String opName, String actName,
			boolean testConfiguration, Configuration configuration) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notEmpty(namespace, "namespace");

		ExtendedConnection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			con = dataSource.startTransaction(session, false);

			String sqlGet;
			if (ecName == null) {
				sqlGet = Constants.ActQueries.setConfiguration;
			} else if (opName == null) {
				sqlGet = Constants.ActQueries.setConfiguration_ecd;
			} else if (actName == null) {
				sqlGet = Constants.ActQueries.setConfiguration_op;
			} else {
				sqlGet = Constants.ActQueries.setConfiguration_act;
			}

			// An updatable forward-only result set lets this method either change the matched row
			// in place or insert a new one through the same statement.
			pstmt = con.prepareStatement(sqlGet, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
			pstmt.setFetchSize(2);

			int col = 0;

			pstmt.setString(++col, namespace);
			if (ecName != null) {
				pstmt.setString(++col, ecName);

				if (opName != null) {
					pstmt.setString(++col, opName);

					if (actName != null) {
						pstmt.setString(++col, actName);
					}
				}
			}

			rs = pstmt.executeQuery();

			col = 0;

			// With no matching row, the cursor moves to the insert row, and the same column
			// updates below fill the new row.
			boolean update = rs.next();
			if (!update) {
				rs.moveToInsertRow();
			}

			// The selected columns are used by position: 1 to 4 for the names, 5 for the regular
			// XML, 6 for the test XML and 7 for the ID. Absent names are written as NULL.
			rs.updateString(++col, namespace);

			if (ecName != null) {
				rs.updateString(++col, ecName);
			} else {
				rs.updateNull(++col);
			}

			if (opName != null) {
				rs.updateString(++col, opName);
			} else {
				rs.updateNull(++col);
			}

			if (actName != null) {
				rs.updateString(++col, actName);
			} else {
				rs.updateNull(++col);
			}

			if (testConfiguration) {
				// Skipping column 5 makes the bytes land in column 6, the test column, and leaves
				// the regular XML untouched.
				++col;
			}

			byte[] confBytes = getConfigurationAsBytes(configuration);
			if (confBytes != null) {
				rs.updateBytes(++col, confBytes);
			} else {
				rs.updateNull(++col);
			}

			// Existing rows keep their ID. On insert the ID goes to column 7: regular writes skip
			// the test column 6, and test writes are already at 6.
			if (update) {
				rs.updateRow();
			} else {
				if (!testConfiguration) {
					++col;
				}
				// The ID for a new row comes from the GC_ConfID sequence created by the first
				// update step.
				rs.updateLong(++col, con.nextID("GC_ConfID"));
				rs.insertRow();
			}

			rs = dataSource.close(rs);
			pstmt = dataSource.close(pstmt);

			// After a null has been stored, the CLEAN statement runs in the same transaction.
			if (configuration == null) {
				pstmt = con.prepareStatement(Constants.ActQueries.CLEAN);
				pstmt.executeUpdate();
				pstmt = dataSource.close(pstmt);
			}

			dataSource.finishTransaction(rs, pstmt, session);
		} catch (SQLException ex) {
			String msg = "An error occurred while accessing the database!";
			throw new InternalServiceException(msg, ex);
		} finally {
			dataSource.closeTransaction(rs, pstmt, session);
		}
	}

	private Configuration readConfiguration(ResultSet rs, boolean testConfiguration)
			throws SQLException, XMLFormatException, IOException {
		// The flag only chooses which of the two columns is parsed. Both come from the same row.
		String columnName = testConfiguration ? "testConfiguration" : "configuration";
		byte[] value = rs.getBytes(columnName);
		Configuration result;
		if (value == null) {
			result = null;
		} else {
			// The stored bytes are parsed as a whole XML document, whose root element is the
			// configuration.
			Document document = XMLHelperTools.getDocumentFromStream(new ByteArrayInputStream(value));
			result = XMLImportTools.getConfiguration(modelFactory, document.getDocumentElement());
		}
		return result;
	}

	private byte[] getConfigurationAsBytes(Configuration configuration) throws SQLException {
		byte[] ret = null;
		// A null configuration gives null bytes, which the caller stores as SQL NULL.
		if (configuration != null) {
			try {
				Document document = XMLHelperTools.createDocument();
				Element element = XMLExportTools.createConfigurationElement(document,
						"http://www.workflow-vendor.example/adept2/activitymodel", configuration, "configuration",
						null, null);
				document.appendChild(element);
				ret = XMLHelperTools.getByteArrayForDocument(document);
			} catch (IOException ex) {
				// Only IOException is converted here, and the new exception does not carry it as
				// its cause.
				String msg = "Could not convert the configuration to XML.";
				throw new InternalServiceException(msg);
			}
		}
		return ret;
	}

	// User configuration storage
	@Override
	public Set<String> getNamespaces(SessionToken session, Pair<Long, Long> agent) {
		// A null agent selects the global namespaces. Otherwise both numbers of the pair are bound
		// as the first two parameters.
		ArgChecks.notNull(session, "session");

		ExtendedConnection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		Set<String> ret = new HashSet<>();

		try {
			con = dataSource.startTransaction(session, true);

			String sql;
			if (null == agent) {
				sql = Constants.UserQueries.GET_GLOBAL_NAMESPACES;
				stmt = con.prepareStatement(sql);
			} else {
				sql = Constants.UserQueries.GET_USER_NAMESPACES;
				stmt = con.prepareStatement(sql);

				stmt.setLong(1, agent.getFirst());
				stmt.setLong(2, agent.getSecond());
			}

			stmt.setFetchSize(Constants.RS_FETCH_SIZE_NAMESPACES);

			rs = stmt.executeQuery();

			while (rs.next()) {
				ret.add(rs.getString("namespace"));
			}

			dataSource.finishTransaction(rs, stmt, session);

			return ret;
		} catch (SQLException sqle) {
			String msg = "An error occurred while accessing the database!";
			throw new InternalServiceException(msg, sqle);
		} finally {
			dataSource.closeTransaction(rs, stmt, session);
		}
	}

	@Override
	public RemoteIterator<List<String>> getNamespacesIterator(SessionToken session, Pair<Long, Long> agent) {
		ArgChecks.notNull(session, "session");

		ManagedExtendedConnection con = null;
		ManagedPreparedStatement stmt = null;
		ManagedResultSet rs = null;
		try {
			con = dataSource.startIteratorTransaction(session);

			String sql;
			if (null == agent) {
				sql = Constants.UserQueries.GET_GLOBAL_NAMESPACES;
				stmt = con.prepareStatement(sql);
			} else {
				sql = Constants.UserQueries.GET_USER_NAMESPACES;
				stmt = con.prepareStatement(sql);

				stmt.setLong(1, agent.getFirst());
				stmt.setLong(2, agent.getSecond());
			}

			stmt.setFetchSize(Constants.RS_FETCH_SIZE_NAMESPACES);

			rs = stmt.executeQuery();

			// As in the other namespace iterator, it takes over the open result set before the
			// iterator transaction is finished.
			RemoteIterator<List<String>> ret = new NamespaceResSetIterator(rs, iteratorAliveTime);

			con = dataSource.finishIteratorTransaction(con);

			return ret;
		} catch (SQLException | DataSourceException e) {
			String msg = "An error occurred while accessing the database!";
			throw new InternalServiceException(msg, e);
		} finally {
			dataSource.closeIteratorTransaction(rs, stmt, session);
		}
	}

	@Override
	public Configuration getConfiguration(SessionToken session, String namespace, Pair<Long, Long> agent) {
		ArgChecks.notNull(session, "session");
		// Unlike the ec-level public methods, this one rejects an empty namespace directly.
		ArgChecks.notEmpty(namespace, "namespace");

		ExtendedConnection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			con = dataSource.startTransaction(session, true);

			String sql;
			if (null == agent) {
				sql = Constants.UserQueries.GET_GLOBAL_CONF;
			} else {
				sql = Constants.UserQueries.GET_USER_CONF;
			}
			pstmt = con.prepareStatement(sql);
			pstmt.setFetchSize(Constants.RS_FETCH_SIZE_CONFIGURATIONS);

			int col = 0;

			// Binds the namespace first, then agentId and orgPosId from the pair's first and
			// second values, only if an agent is given.
			pstmt.setString(++col, namespace);
			if (null != agent) {
				pstmt.setLong(++col, agent.getFirst());
				pstmt.setLong(++col, agent.getSecond());
			}

			rs = pstmt.executeQuery();

			Configuration ret = null;
			// The XML is read from column 1 of the result. A null document gives a null
			// configuration.
			Document doc = SQLTools.loadXmlFromDb(null, con, rs, 1);
			if (null != doc) {
				ret = XMLImportTools.getConfiguration(modelFactory, doc.getDocumentElement());
			}

			dataSource.finishTransaction(rs, pstmt, session);

			return ret;
		} catch (SQLException | XMLFormatException | IOException ex) {
			String msg = "An error occurred while trying to load the configuration XML from the database!";
			throw new InternalServiceException(msg, ex);
		} finally {
			dataSource.closeTransaction(rs, pstmt, session);
		}
	}

	@Override
	public void setConfiguration(SessionToken session, String namespace, Pair<Long, Long> agent, Configuration conf) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notEmpty(namespace, "namespace");

		ExtendedConnection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Closeable xml = null;
		try {
			con = dataSource.startTransaction(session, false);

			// Storing a null configuration deletes the matching row, for a user or the global
			// entry, instead of writing NULL.
			if (null == conf) {
				String sql;
				if (null == agent) {
					sql = Constants.UserQueries.DEL_GLOBAL_CONF;
				} else {
					sql = Constants.UserQueries.DEL_USER_CONF;
				}
				pstmt = con.prepareStatement(sql);
				pstmt.setFetchSize(2);

				int col = 0;

				pstmt.setString(++col, namespace);
				if (null != agent) {
					pstmt.setLong(++col, agent.getFirst());
					pstmt.setLong(++col, agent.getSecond());
				}

				pstmt.executeUpdate();
			} else {
				String sql;
				if (null == agent) {
					sql = Constants.UserQueries.SET_GLOBAL_CONF;
				} else {
					sql = Constants.UserQueries.SET_USER_CONF;
				}

				// Same upsert pattern as the ec configurations. The selected columns are used by
				// position: namespace 1, agent pair 2 and 3, XML 4, ID 5.
				pstmt = con.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
				pstmt.setFetchSize(2);

				int col = 0;

				pstmt.setString(++col, namespace);
				if (null != agent) {
					pstmt.setLong(++col, agent.getFirst());
					pstmt.setLong(++col, agent.getSecond());
				}

				rs = pstmt.executeQuery();

				boolean update = rs.next();
				if (!update) {
					rs.moveToInsertRow();
				}

				rs.updateString(1, namespace);

				// Global entries store both agent columns as NULL, so the pair of numbers must be
				// absent rather than zero.
				if (null == agent) {
					rs.updateNull(2);
					rs.updateNull(3);
				} else {
					rs.updateLong(2, agent.getFirst());
					rs.updateLong(3, agent.getSecond());
				}

				Document doc = XMLHelperTools.createDocument();
				Element element = XMLExportTools.createConfigurationElement(doc,
						"http://www.workflow-vendor.example/adept2/activitymodel", conf, "configuration", null, null);
				doc.appendChild(element);

				// The returned holder must stay open until the row is updated or inserted. It is
				// closed explicitly afterwards, and quietly in finally if something fails.
				xml = SQLTools.updateXmlInDb(doc, con, rs, 4);

				if (update) {
					rs.updateRow();
				} else {
					// New rows get their ID from GC_UserConfID, created by the version 2 to 3
					// step. Updated rows keep their ID.
					rs.updateLong(5, con.nextID("GC_UserConfID"));
					rs.insertRow();
				}

				xml = FileTools.close(xml);
			}

			dataSource.finishTransaction(rs, pstmt, session);
		} catch (SQLException | IOException ex) {
			String msg = "An error occurred while trying to store the configuration XML in the database!";
			throw new InternalServiceException(msg, ex);
		} finally {
			// The XML holder is closed before the transaction, whatever happened above.
			FileTools.closeQuietly(xml);
			dataSource.closeTransaction(rs, pstmt, session);
		}
	}
}
