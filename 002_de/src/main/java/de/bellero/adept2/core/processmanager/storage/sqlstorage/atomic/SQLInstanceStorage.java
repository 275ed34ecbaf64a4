/*
 * Stores process instances in a relational database and answers queries about them, with every
 * access going through the thread-bound transaction manager txMgr and whole-instance reads and
 * writes handed to helpRead and helpWrite. Queries per template first check that each requested
 * template exists, then fill one pre-created set per template from SQL run in chunks of template
 * IDs. Recursive queries also build temporary recursion tables over embedded subprocess references
 * and drop them afterwards. Filters become SQL through FilterToSQLTransformer, which calls back
 * into the getSQLStatement methods here. A lock row per instance counts repeated locks by one
 * agent.
 */
package de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.ParentToChildConnection;
import de.bellero.adept2.base.dbaccess.SQLTools;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.core.processmanager.TemplateStatusProvider;
import de.bellero.adept2.core.processmanager.filter.NodeStateAllFilter;
import de.bellero.adept2.core.processmanager.storage.InstanceStorage;
import de.bellero.adept2.core.processmanager.storage.ProcessManagerStorageTools;
import de.bellero.adept2.core.processmanager.storage.TemplateStorage;
import de.bellero.adept2.core.processmanager.storage.sqlstorage.UUIDPairResSetIterator;
import de.bellero.adept2.core.transactionmanager.ManagedExtendedConnection;
import de.bellero.adept2.core.transactionmanager.ManagedPreparedStatement;
import de.bellero.adept2.core.transactionmanager.ManagedResultSet;
import de.bellero.adept2.core.transactionmanager.defaultimplementation.ThreadTxManager;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.collection.MemoryBasedCopyingRemoteIterator;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.filter.ComparisonFilter;
import de.bellero.adept2.model.filter.ComparisonOperator;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.FilterNotSupportedException;
import de.bellero.adept2.model.filter.sql.AndStatement;
import de.bellero.adept2.model.filter.sql.ComparableStatement;
import de.bellero.adept2.model.filter.sql.FilterToSQLTransformer;
import de.bellero.adept2.model.filter.sql.SQLStatement;
import de.bellero.adept2.model.filter.sql.SQLTransformationTools;
import de.bellero.adept2.model.filter.sql.SpecificSQLTransformer;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InstanceReference;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.model.processmodel.tools.InstanceRefTemplateComparator;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.UUIDTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.SerialisablePair;
import de.bellero.adept2.util.types.Triple;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * Implements SpecificSQLTransformer as well as the storage interface, which is why the filter
 * methods pass `this` to FilterToSQLTransformer. Filter properties this class knows are then
 * mapped to columns of the instance, instance status, template, subprocess and node instance
 * tables.
 */
public class SQLInstanceStorage implements InstanceStorage, SpecificSQLTransformer {

	/**
	 * Per-class logger from logService, used for severe messages on failed lock and status
	 * operations and finer messages on lock count changes; logService itself wraps the public
	 * methods with entry and exit logging.
	 */
	private final Logger						logger;
	private final LogService					logService;

	protected final SQLConstants				sqlConstants;
	protected final SQLReadConstants			readConstants;

	/**
	 * Each startTransaction in this class is paired with a closeTransaction in a finally block,
	 * and finishTransaction is called only on the success path before it; helpers that get a
	 * connection passed in close their own statements with close or closeQuietly instead.
	 */
	protected final ThreadTxManager				txMgr;
	private final Registry						registry;
	private final ProcessModelFactory			pmFactory;
	private final ExecutionFactory				executionFactory;
	/**
	 * Not final because setTemplateStorage can replace it; it resolves templates for new instances
	 * and TemplateReferences for query results, and is passed to helpRead and helpWrite.
	 */
	private TemplateStorage						templateStorage;
	/**
	 * Handed to every UUIDPairResSetIterator created by the streaming ID iterator.
	 */
	private final long							iteratorAliveTime;

	/**
	 * helpRead loads whole instances, statuses, plugin data and modified template IDs and prepares
	 * the chunked IN statements; helpWrite does all inserts, updates and deletes of instance and
	 * status rows.
	 */
	private final SQLHelpRead					helpRead;
	private final SQLHelpWrite					helpWrite;

	/**
	 * Looks up the process model factory and execution factory in the registry by service name
	 * once; if either is unknown, ServiceNotKnownException leaves the object unbuilt. The other
	 * collaborators are stored as given.
	 */
	public SQLInstanceStorage( final SQLConstants sqlConstants, SQLReadConstants readConstants,
			final ThreadTxManager txMgr, final Registry registry, final TemplateStorage templateStorage,
			SQLHelpRead helpRead, SQLHelpWrite helpWrite, final LogService logService, long iteratorAliveTime )
			throws ServiceNotKnownException {
		this.logger = logService.getClassSpecificJulLogger(getClass());
		this.logService = logService;

		this.sqlConstants = sqlConstants;
		this.readConstants = readConstants;
		this.txMgr = txMgr;
		this.registry = registry;
		this.pmFactory = registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
		this.executionFactory = registry.getModelFactory("ExecutionFactory", ExecutionFactory.class);
		this.templateStorage = templateStorage;
		this.helpRead = helpRead;
		this.helpWrite = helpWrite;
		this.iteratorAliveTime = iteratorAliveTime;
	}

	/**
	 * Builds a new executable instance from the stored template and writes the instance row and
	 * then its default status inside one write transaction, both before the single
	 * finishTransaction. The factory receives a fresh positive UUID and a fresh random UUID as its
	 * first two ID arguments. If the template lookup or a write throws, finishTransaction is
	 * skipped and only closeTransaction runs.
	 */
	@Override
	public ExecutableInstance createInstance( UUID templateID, String instanceName, QualifiedAgent supervisorAgent,
			QualifiedAgent initiatorAgent, EBPInstanceReference parentActivity, long creationTime )
			throws DataSourceException {
		this.logService.logMethodEntry("SQLInstanceStorage.createInstance()", null, "method entry", templateID, null,
				null, null, parentActivity);
		try {
			txMgr.startTransaction(false);
			try {
				Template template = templateStorage.getTemplate(templateID);
				ExecutableInstance instance = this.executionFactory.createExecutableInstance(UUIDTools.createPositiveUUID(), UUIDTools
						.createRandomUUID(), instanceName, templateID, template, supervisorAgent, initiatorAgent,
						parentActivity, creationTime);
				InstanceStatus instanceStatus = ProcessManagerStorageTools.getDefaultInstanceStatus(instance.getID(),
						registry);
				// Write instance to database
				helpWrite.insertOrUpdateInstance(instance, templateStorage, false);
				helpWrite.insertOrUpdateInstanceStatus(instanceStatus);

				txMgr.finishTransaction();
				return instance;
			} finally {
				txMgr.closeTransaction();
			}
		} catch (SQLException e) {
			throw new DataSourceException(e);
		} finally {
			this.logService.logMethodExit("method exit");
		}
	}

	/**
	 * Reads the whole lock table into a map from instance ID to the locking agent. Columns 1-2 are
	 * the instance ID halves and 3-6 agent ID, agent name, org position ID and position name, the
	 * same order the insert in lockInstanceForChanging writes; the lock count in column 7 is not
	 * returned. An empty table gives an empty map.
	 */
	@Override
	public Map<UUID, QualifiedAgent> getChangeLocks() throws DataSourceException {
		this.logService.logMethodEntry("SQLInstanceStorage.getChangeLocks", null, "method entry");
		try {
			Map<UUID, QualifiedAgent> res = new HashMap<UUID, QualifiedAgent>();
			ExtendedConnection con = null;
			PreparedStatement stmt = null;
			ResultSet rs = null;
			con = txMgr.startTransaction(true);
			try {
				stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator
						.generateSelect(SQLConstants.TABLE_INSTANCE_LOCKS,
								SQLConstants.COL_INSTANCELOCKS_ALL, new String[0]));
				stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_ALL_INSTANCE_UPDATE_LOCKS);
				rs = stmt.executeQuery();
				while (rs.next()) {
					UUID id = new UUID(rs.getLong(1), rs.getLong(2));
					QualifiedAgent qa = QualifiedAgent.create(rs.getLong(3), rs.getString(4), rs.getLong(5), rs
							.getString(6));
					res.put(id, qa);
				}

				txMgr.finishTransaction(rs, stmt);

			} finally {
				txMgr.closeTransaction(rs, stmt);
			}
			return res;
		} catch (SQLException e) {
			throw new DataSourceException("SQLException", e);
		} finally {
			this.logService.logMethodExit("method exit");
		}
	}

	@Override
	public ExecutableInstance getInstance( UUID instanceID, boolean forChanges ) throws DataSourceException {

		this.logService.logMethodEntry("SQLInstanceStorage.getInstance()", null, "method entry", null, null, null,
				instanceID, null);
		try {
			return helpRead.getInstance(instanceID, templateStorage, pmFactory, executionFactory);

		} finally {
			this.logService.logMethodExit("method exit");
		}
	}

	/**
	 * Wraps the array variant with a one-element array and takes that template's set. Because the
	 * array variant creates an entry for every requested ID, the result is an empty set, not null,
	 * when no instance matches; a template that does not exist makes the array variant throw
	 * IllegalArgumentException.
	 */
	@Override
	public Set<UUID> getInstanceIdsForTemplate( UUID templateId, boolean recursively )
			throws DataSourceException {
		this.logService.logMethodEntry("SQLInstanceStorage.getInstanceIdsForTemplate()", null, "method entry",
				templateId, null, null, null, null);
		try {
			Map<UUID, Set<UUID>> instIds = this.getInstanceIdsForTemplates(new UUID[] { templateId }, recursively);

			return instIds.get(templateId);
		} finally {
			this.logService.logMethodExit("method exit");
		}
	}

	/**
	 * Works in two phases: it checks that every requested template exists, then collects instance
	 * IDs per template. Without recursion it runs chunked IN queries by template ID and by base
	 * template ID; with recursion it matches through recursion tables from
	 * createRecTablesForEmbedded. The transaction flag is true only when not recursive; across
	 * this class true is passed for pure reads and false wherever rows or recursion tables are
	 * written.
	 */
	@Override
	public Map<UUID, Set<UUID>> getInstanceIdsForTemplates( UUID[] templateIds, boolean recursively )
			throws DataSourceException {
		ArgChecks.noNulls(templateIds, "templateIds");

		this.logService.logMethodEntry("SQLInstanceStorage.getInstanceIdsForTemplates()", null, "method entry");
		try {
			ExtendedConnection con = txMgr.startTransaction(!recursively);
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try {
				Map<UUID, Set<UUID>> ret = new HashMap<UUID, Set<UUID>>();

				// prepareInStatement binds as many IDs as fit into one statement starting at index
				// i and returns the index after the last one used, so the loop advances chunk by
				// chunk until all IDs are covered. With an empty array no query runs and the
				// method returns an empty map.
				int i = 0;
				// Duplicate IDs collapse in this set. Each template the query returns is removed
				// from it; a row whose ID is not, or no longer, in the set aborts with
				// DataSourceException. Example: requesting A, B and C where only A and C exist
				// leaves {B}, and the IllegalArgumentException below names it.
				Collection<UUID> templIds = new HashSet<UUID>(Arrays.asList(templateIds));
				while (i < templateIds.length) {
					Pair<PreparedStatement, Integer> prepStmt = helpRead.prepareInStatement(con,
							readConstants.SQL_TPL_IDS_IN, SQLConstants.COL_TEMPLATE_PK[0],
							SQLConstants.COL_TEMPLATE_PK[1], templateIds, i);
					i = prepStmt.getSecond();
					stmt = prepStmt.getFirst();
					stmt.setFetchSize(1000);
					rs = stmt.executeQuery();

					while (rs.next()) {
						UUID templateId = new UUID(rs.getLong(1), rs.getLong(2));
						if (!templIds.remove(templateId)) {
							String msg = "Found template ID '%s' which is not requested. The SQL statement is wrong or the database is corrupt.";
							throw new DataSourceException(String.format(msg, templateId));
						}
					}
					rs = txMgr.close(rs);
					stmt = txMgr.close(stmt);
				}

				if (templIds.size() > 0) {
					String msg = "The following templates do not exist: %s";
					throw new IllegalArgumentException(String.format(msg, templIds));
				}

				// is OK as the template IDs need to be in the result as well
				for (UUID templID : templateIds)
					ret.put(templID, new HashSet<UUID>());

				// Two passes fill the pre-created sets, first matching the instance's template ID
				// and then its base template ID, so an instance is listed under a requested
				// template whether that template is its current or its base template. Rows carry
				// the instance ID in columns 1-2 and the template ID in 3-4; since each value is a
				// HashSet, an instance found by both passes is stored once.
				if (recursively == false) {
					i = 0;
					while (i < templateIds.length) {
						Pair<PreparedStatement, Integer> prepStmt = helpRead.prepareInStatement(con,
								readConstants.SQL_INST_IDS_OF_TEMPLATES,
								SQLConstants.COL_INSTANCE_TEMPLATE_ID[0],
								SQLConstants.COL_INSTANCE_TEMPLATE_ID[1], templateIds, i);
						i = prepStmt.getSecond();
						stmt = prepStmt.getFirst();

						rs = stmt.executeQuery();
						while (rs.next()) {
							UUID templateId = new UUID(rs.getLong(3), rs.getLong(4));
							// get cannot return null here: the IN condition limits the template
							// columns to requested IDs, and every requested ID was given an empty
							// set above.
							ret.get(templateId).add(new UUID(rs.getLong(1), rs.getLong(2)));
						}
						rs = txMgr.close(rs);
						stmt = txMgr.close(stmt);
					}
					i = 0;
					while (i < templateIds.length) {
						Pair<PreparedStatement, Integer> prepStmt = helpRead.prepareInStatement(con,
								readConstants.SQL_INST_IDS_OF_BASE_TEMPLATES,
								SQLConstants.COL_INSTANCE_BASE_TEMPLATE_ID[0],
								SQLConstants.COL_INSTANCE_BASE_TEMPLATE_ID[1], templateIds, i);
						i = prepStmt.getSecond();
						stmt = prepStmt.getFirst();

						rs = stmt.executeQuery();
						while (rs.next()) {
							UUID templateId = new UUID(rs.getLong(3), rs.getLong(4));
							ret.get(templateId).add(new UUID(rs.getLong(1), rs.getLong(2)));
						}
						rs = txMgr.close(rs);
						stmt = txMgr.close(stmt);
					}
				} else {
					// The returned list holds one recursion table per chunk of template IDs
					// together with the exclusive end index of that chunk. Example: if 250 IDs
					// were split at 100 and 200, the list would be (table1, 100), (table2, 200),
					// (table3, 250).
					List<Pair<String, Integer>> recTables = this.createRecTablesForEmbedded(templateIds);
					int startIndex = 0;
					int rtIndex = 0;
					String highCol = String.format("t.%s", SQLConstants.COL_TEMPLATE_PK[0]);
					String lowCol = String.format("t.%s", SQLConstants.COL_TEMPLATE_PK[1]);
					// Each query puts the current table name into the statement text, and
					// prepareIdInStatement binds IDs from startIndex but never past endIndex, so a
					// query only uses IDs the current recursion table was built for. Once
					// startIndex reaches endIndex that table is dropped and the next one is taken.
					// Here columns 1-2 are the template ID and 3-4 the instance ID, the reverse of
					// the non-recursive queries.
					while (startIndex < templateIds.length) {
						final Pair<String, Integer> pair = recTables.get(rtIndex);
						int endIndex = pair.getSecond();

						String stmtString = String.format(readConstants.SQL_INST_IDS_OF_TEMPLATES_INCL_EMBEDDED,
								pair.getFirst());

						Pair<PreparedStatement, Integer> prepStmt = SQLTools.prepareIdInStatement(con, stmtString,
								highCol, lowCol, templateIds, startIndex, endIndex);
						startIndex = prepStmt.getSecond();
						stmt = prepStmt.getFirst();
						stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_FILTERED_INSTANCE_IDS);
						rs = stmt.executeQuery();

						while (rs.next()) {
							UUID templId = new UUID(rs.getLong(1), rs.getLong(2));
							ret.get(templId).add(new UUID(rs.getLong(3), rs.getLong(4)));
						}
						rs = txMgr.close(rs);
						stmt = txMgr.close(stmt);

						if (startIndex >= endIndex) {
							con.dropRecursionTable(pair.getFirst());
							rtIndex++;
						}
					}
				}

				txMgr.finishTransaction();

				return ret;

			} finally {
				txMgr.closeTransaction(rs, stmt);
			}
		} catch (SQLException sqle) {
			throw new DataSourceException("SQLException", sqle);
		} finally {
			this.logService.logMethodExit("method exit");
		}
	}

	/**
	 * Performs the same existence check as the map variant, then returns an iterator that reads
	 * (template ID, instance ID) pairs from an open result set instead of collecting them in
	 * memory. Connection, statement and result set come from an iterator transaction; the finally
	 * passes the current rs and stmt to closeIteratorTransaction, and the iterator gets
	 * iteratorAliveTime and the column labels THigh, TLow, IDHigh and IDLow.
	 */
	@Override
	public RemoteIterator<List<SerialisablePair<UUID, UUID>>> getInstanceIdsForTemplatesIterator(
			UUID[] templateIds, boolean recursively ) throws DataSourceException {
		ArgChecks.noNulls(templateIds, "templateIDs");

		this.logService.logMethodEntry("SQLInstanceStorage.getInstanceIdsForTemplatesIterator()", null, "method entry");
		try {
			ManagedExtendedConnection con = txMgr.startIteratorTransaction();
			ManagedPreparedStatement stmt = null;
			ManagedResultSet rs = null;
			try {
				int i = 0;
				Collection<UUID> templIds = new HashSet<UUID>(Arrays.asList(templateIds));
				while (i < templateIds.length) {
					Pair<PreparedStatement, Integer> prepStmt = helpRead.prepareInStatement(con,
							readConstants.SQL_TPL_IDS_IN, SQLConstants.COL_TEMPLATE_PK[0],
							SQLConstants.COL_TEMPLATE_PK[1], templateIds, i);
					i = prepStmt.getSecond();
					stmt = (ManagedPreparedStatement) prepStmt.getFirst();
					stmt.setFetchSize(1000);
					rs = stmt.executeQuery();

					while (rs.next()) {
						UUID templateId = new UUID(rs.getLong(1), rs.getLong(2));
						if (!templIds.remove(templateId)) {
							String msg = "Found template ID '%s' which is not requested. The SQL statement is wrong or the database is corrupt.";
							throw new DataSourceException(String.format(msg, templateId));
						}
					}
					rs = txMgr.close(rs);
					stmt = txMgr.close(stmt);
				}

				if (templIds.size() > 0) {
					String msg = "The following templates do not exist: %s";
					throw new IllegalArgumentException(String.format(msg, templIds));
				}

				RemoteIterator<List<SerialisablePair<UUID, UUID>>> ret;
				// Non-recursive case: one statement without a chunk limit tests the template ID
				// columns and the base template ID columns against the same list, ids[0] and
				// ids[1] both holding templateIds, so a single query covers both matches that the
				// map variant makes in two passes.
				if (!recursively) {
					String[] highs = { SQLConstants.COL_INSTANCE_TEMPLATE_ID[0],
							SQLConstants.COL_INSTANCE_BASE_TEMPLATE_ID[0] };
					String[] lows = { SQLConstants.COL_INSTANCE_TEMPLATE_ID[1],
							SQLConstants.COL_INSTANCE_BASE_TEMPLATE_ID[1] };
					UUID[][] ids = new UUID[2][];
					ids[0] = templateIds;
					ids[1] = templateIds;

					stmt = (ManagedPreparedStatement) SQLHelpRead.prepareUnlimitedInStatement(con,
							readConstants.SQL_INST_IDS_OF_ALL_TEMPLATES, highs, lows, ids);

					rs = stmt.executeQuery();

					ret = new UUIDPairResSetIterator(rs, iteratorAliveTime, "THigh", "TLow", "IDHigh", "IDLow");
				} else {
					// Recursive case: the recursion table is built in a separate write transaction
					// that is finished before the query is prepared on the iterator connection.
					// Its roots are embedded subprocess rows of the requested templates, and
					// children are followed where the referenced template ID equals a template key
					// and the type is embedded. The table name is also handed to the iterator.
					ExtendedConnection recConn = txMgr.startTransaction(false);
					try {
						String[] highs = { SQLConstants.COL_TEMPLATE_PK[0] };
						String[] lows = { SQLConstants.COL_TEMPLATE_PK[1] };
						UUID[][] ids = new UUID[1][];
						ids[0] = templateIds;
						final String[] selectAttributes = new String[] { SQLConstants.COL_TEMPLATE_PK[0],
								SQLConstants.COL_TEMPLATE_PK[1], SQLConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_REFERENCED_TEMPLATE_ID_HIGH],
								SQLConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_REFERENCED_TEMPLATE_ID_LOW], SQLConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_TYPE] };
						final String[] rootAttributes = new String[] { SQLConstants.COL_TEMPLATE_PK[0],
								SQLConstants.COL_TEMPLATE_PK[1] };
						final ParentToChildConnection[] parentToChildCons = new ParentToChildConnection[3];
						// the referenced ID of a subprocess leads to the child template
						parentToChildCons[0] = new ParentToChildConnection(SQLConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_REFERENCED_TEMPLATE_ID_HIGH], "=",
								SQLConstants.COL_TEMPLATE_PK[0]);
						parentToChildCons[1] = new ParentToChildConnection(SQLConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_REFERENCED_TEMPLATE_ID_LOW], "=",
								SQLConstants.COL_TEMPLATE_PK[1]);
						parentToChildCons[2] = new ParentToChildConnection(SQLConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_TYPE], "=",
								Integer.toString(SQLConstants.SUBPROCESS_TYPE_EMBEDDED), true);
						// One ID condition over all requested IDs, used twice: inside the root
						// condition of the recursion table and as the second argument when the
						// final query text is formatted with the table name.
						String where = SQLHelpRead.prepareUnlimitedInStatementString("%s", highs, lows, ids);
						StringBuilder recWhere = new StringBuilder();
						recWhere.append(SQLConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_TYPE]).append('=').append(
								Integer.toString(SQLConstants.SUBPROCESS_TYPE_EMBEDDED)).append(
								" AND (").append(where).append(')');

						String recTableName = recConn.createRecursionTable(selectAttributes, rootAttributes,
								SQLConstants.VIEW_ALL_TEMPLATE_REFERENCES, recWhere.toString(), parentToChildCons);
						txMgr.finishTransaction();
						stmt = con.prepareStatement(String
								.format(readConstants.SQL_INST_IDS_OF_TEMPLATES_INCL_EMBEDDED_ORDERED,
										recTableName, where));

						rs = stmt.executeQuery();
						ret = new UUIDPairResSetIterator(rs, iteratorAliveTime, new String[] { recTableName },
								"THigh", "TLow", "IDHigh", "IDLow");
					} finally {
						txMgr.closeTransaction();
					}
				}

				return ret;

			} finally {
				txMgr.closeIteratorTransaction(rs, stmt);
			}
		} catch (SQLException sqle) {
			throw new DataSourceException("SQLException", sqle);
		} finally {
			this.logService.logMethodExit("method exit");
		}
	}

	/**
	 * Turns the two optional filters into one SQLStatement and defers to the protected variant.
	 * Only the instance table counts as initially present, so parts on status or template tables
	 * carry their own joins. The status filter is translated first and the two are ANDed when both
	 * are given; with both null no extra condition is used. An untranslatable property raises
	 * FilterNotSupportedException before any query runs.
	 */
	@Override
	public Map<UUID, Set<UUID>> getInstanceIdsForTemplates( UUID[] templateIds, boolean recursively,
			Filter instanceFilter, Filter instanceStatusFilter ) throws FilterNotSupportedException,
			DataSourceException {
		ArgChecks.noNulls(templateIds, "templateIds");

		this.logService.logMethodEntry("SQLInstanceStorage.getInstanceIdsForTemplates()", null, "method entry");
		try {
			Collection<String> initialTables = new HashSet<String>(1);
			initialTables.add(SQLConstants.TABLE_INSTANCE);

			SQLStatement filter = null;
			if (instanceStatusFilter != null)
				filter = FilterToSQLTransformer.toSqlStatement(initialTables, instanceStatusFilter, this);
			if (instanceFilter != null) {
				SQLStatement instFilter = FilterToSQLTransformer.toSqlStatement(initialTables, instanceFilter, this);
				if (filter == null)
					filter = instFilter;
				else
					filter = new AndStatement(new SQLStatement[] { filter, instFilter });
			}
			return this.getInstanceIdsForTemplates(templateIds, recursively, filter);
		} finally {
			this.logService.logMethodExit("method exit");
		}
	}

	/**
	 * Runs the filtered map variant to completion and copies the result into memory: template IDs
	 * are sorted in UUID order and each is followed by its instances as (template, instance)
	 * pairs. Unlike the unfiltered iterator, nothing stays open on the database after return.
	 */
	@Override
	public RemoteIterator<List<SerialisablePair<UUID, UUID>>> getInstanceIdsForTemplatesIterator(
			UUID[] templateIds, boolean recursively, Filter instanceFilter, Filter instanceStatusFilter )
			throws FilterNotSupportedException, DataSourceException {
		this.logService.logMethodEntry("SQLInstanceStorage.getInstanceIdsForTemplatesIterator()", null,
				"method entry");
		try {
			Map<UUID, Set<UUID>> instIDs = this.getInstanceIdsForTemplates(templateIds, recursively, instanceFilter,
					instanceStatusFilter);

			List<SerialisablePair<UUID, UUID>> ret = new ArrayList<SerialisablePair<UUID, UUID>>(instIDs.size());
			List<UUID> templIDs = new ArrayList<UUID>(instIDs.keySet());
			Collections.sort(templIDs);
			for (UUID templID : templIDs)
				for (UUID instID : instIDs.get(templID))
					ret.add(new SerialisablePair<UUID, UUID>(templID, instID));

			return new MemoryBasedCopyingRemoteIterator<SerialisablePair<UUID, UUID>>(ret);
		} finally {
			this.logService.logMethodExit("method exit");
		}
	}

	/**
	 * Shares the existence check with the public variant, then calls integrateFilterAndAddIds
	 * twice on the same result map: first matching by template ID, then by base template ID for
	 * instances whose base template differs from their template. In recursive mode the recursion
	 * tables are built before and dropped after both passes, so both see the same tables.
	 */
	protected Map<UUID, Set<UUID>> getInstanceIdsForTemplates( UUID[] templateIds, boolean recursively,
			SQLStatement filterStatement ) throws DataSourceException {
		ArgChecks.noNulls(templateIds, "templateIds");

		this.logService.logMethodEntry("SQLInstanceStorage.getInstanceIdsForTemplates()", null, "method entry");
		try {
			ExtendedConnection con = txMgr.startTransaction(!recursively);
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try {
				Map<UUID, Set<UUID>> ret = new HashMap<UUID, Set<UUID>>();

				int i = 0;
				Collection<UUID> templIds = new HashSet<UUID>(Arrays.asList(templateIds));
				while (i < templateIds.length) {
					Pair<PreparedStatement, Integer> prepStmt = helpRead.prepareInStatement(con,
							readConstants.SQL_TPL_IDS_IN, SQLConstants.COL_TEMPLATE_PK[0],
							SQLConstants.COL_TEMPLATE_PK[1], templateIds, i);
					i = prepStmt.getSecond();
					stmt = prepStmt.getFirst();
					stmt.setFetchSize(1000);
					rs = stmt.executeQuery();

					while (rs.next()) {
						UUID templateId = new UUID(rs.getLong(1), rs.getLong(2));
						if (!templIds.remove(templateId)) {
							String msg = "Found template ID '%s' which is not requested. The SQL statement is wrong or the database is corrupt.";
							throw new IllegalArgumentException(String.format(msg, templateId));
						}
					}
					rs = txMgr.close(rs);
					stmt = txMgr.close(stmt);
				}

				if (templIds.size() > 0) {
					String msg = "The following templates do not exist: %s";
					throw new IllegalArgumentException(String.format(msg, templIds));
				}

				// is OK as the template IDs need to be in the result as well
				for (UUID templID : templateIds)
					ret.put(templID, new HashSet<UUID>());

				List<Pair<String, Integer>> recTables = null;
				if (recursively) {
					recTables = this.createRecTablesForEmbedded(templateIds);
				}

				integrateFilterAndAddIds(con, templateIds, recTables, filterStatement, false, ret);
				integrateFilterAndAddIds(con, templateIds, recTables, filterStatement, true, ret);

				if (recTables != null) {
					for (Pair<String, Integer> pair : recTables)
						con.dropRecursionTable(pair.getFirst());
				}

				txMgr.finishTransaction();

				return ret;
			} finally {
				txMgr.closeTransaction(rs, stmt);
				this.logService.logMethodExit("method exit");
			}
		} catch (SQLException e) {
			throw new DataSourceException("SQLException", e);
		}
	}

	/**
	 * Unfiltered form: a null SQLStatement reaches the protected variant, which then builds its
	 * queries without extra joins or conditions.
	 */
	@Override
	public Map<UUID, Set<InstanceReference>> getInstanceRefsForTemplates( UUID[] templateIds, boolean recursively,
			TemplateStatusProvider statusProvider ) throws DataSourceException {
		this.logService.logMethodEntry("SQLInstanceStorage.getInstanceRefsForTemplates()", null, "method entry");
		try {
			return this.getInstanceRefsForTemplates(templateIds, recursively, statusProvider, null);
		} finally {
			this.logService.logMethodExit("method exit");
		}
	}

	/**
	 * Collects all references, flattens the per-template sets into one list and orders it with
	 * InstanceRefTemplateComparator before wrapping it in a memory-based iterator. An instance
	 * present in the sets of several requested templates appears once for each of those sets.
	 */
	@Override
	public RemoteIterator<List<InstanceReference>> getInstanceRefsForTemplatesIterator( UUID[] templateIds,
			boolean recursively, TemplateStatusProvider statusProvider ) throws DataSourceException {
		this.logService.logMethodEntry("SQLInstanceStorage.getInstanceRefsForTemplatesIterator()", null,
				"method entry");
		try {
			Map<UUID, Set<InstanceReference>> instRefs = this.getInstanceRefsForTemplates(templateIds, recursively,
					statusProvider);

			List<InstanceReference> ret = new ArrayList<InstanceReference>(instRefs.size());
			for (Set<InstanceReference> instanceRef : instRefs.values())
				ret.addAll(instanceRef);
			Collections.sort(ret, new InstanceRefTemplateComparator());

			return new MemoryBasedCopyingRemoteIterator<InstanceReference>(ret);
		} finally {
			this.logService.logMethodExit("method exit");
		}
	}

	/**
	 * Like the filtered ID variant, but declares the instance, instance status and parent EBP
	 * reference tables as present, because integrateFilterAndAddRefs always joins them under the
	 * aliases i, ist and peir. A status filter therefore reuses that join instead of adding its
	 * own.
	 */
	@Override
	public Map<UUID, Set<InstanceReference>> getInstanceRefsForTemplates( UUID[] templateIds, boolean recursively,
			TemplateStatusProvider statusProvider, Filter instanceFilter, Filter instanceStatusFilter )
			throws FilterNotSupportedException, DataSourceException {
		ArgChecks.noNulls(templateIds, "templateIds");

		this.logService.logMethodEntry("SQLInstanceStorage.getInstanceRefsForTemplates()", null, "method entry");
		try {
			Collection<String> initialTables = new HashSet<String>(3);
			initialTables.add(SQLConstants.TABLE_INSTANCE);
			initialTables.add(SQLConstants.TABLE_INSTANCE_STATUS);
			initialTables.add(SQLConstants.TABLE_PARENT_EBP_INSTANCE_REFERENCE);

			SQLStatement filter = null;
			if (instanceStatusFilter != null)
				filter = FilterToSQLTransformer.toSqlStatement(initialTables, instanceStatusFilter, this);
			if (instanceFilter != null) {
				SQLStatement instFilter = FilterToSQLTransformer.toSqlStatement(initialTables, instanceFilter, this);
				if (filter == null)
					filter = instFilter;
				else
					filter = new AndStatement(new SQLStatement[] { filter, instFilter });
			}

			return this.getInstanceRefsForTemplates(templateIds, recursively,
					statusProvider, filter);
		} finally {
			this.logService.logMethodExit("method exit");
		}
	}

	@Override
	public RemoteIterator<List<InstanceReference>> getInstanceRefsForTemplatesIterator( UUID[] templateIds,
			boolean recursively, TemplateStatusProvider statusProvider, Filter instanceFilter,
			Filter instanceStatusFilter ) throws FilterNotSupportedException, DataSourceException {
		this.logService.logMethodEntry("SQLInstanceStorage.getInstanceRefsForTemplatesIterator()", null,
				"method entry");
		try {
			Map<UUID, Set<InstanceReference>> instRefs = this.getInstanceRefsForTemplates(templateIds, recursively,
					statusProvider, instanceFilter, instanceStatusFilter);

			List<InstanceReference> ret = new ArrayList<InstanceReference>(instRefs.size());
			for (Set<InstanceReference> instanceRef : instRefs.values())
				ret.addAll(instanceRef);
			Collections.sort(ret, new InstanceRefTemplateComparator());

			return new MemoryBasedCopyingRemoteIterator<InstanceReference>(ret);
		} finally {
			this.logService.logMethodExit("method exit");
		}
	}

	/**
	 * Before querying, gathers every TemplateReference a result row may need, keyed by template
	 * ID: the requested templates, in recursive mode the children found in the recursion tables,
	 * and then the modified templates of all of these. integrateFilterAndAddRefs looks up each
	 * row's own template ID in this map and throws IllegalArgumentException if it is missing.
	 */
	protected Map<UUID, Set<InstanceReference>> getInstanceRefsForTemplates( UUID[] templateIds,
			boolean recursively, TemplateStatusProvider statusProvider, SQLStatement filterStatement )
			throws DataSourceException {
		ArgChecks.noNulls(templateIds, "templateIds");

		this.logService.logMethodEntry("SQLInstanceStorage.getInstanceRefsForTemplates()", null, "method entry");
		try {
			Map<UUID, Set<InstanceReference>> ret = new HashMap<UUID, Set<InstanceReference>>();
			ExtendedConnection con = txMgr.startTransaction(!recursively);
			try {
				assertTemplatesExists(con, templateIds);

				Map<UUID, TemplateReference> templRefs = new HashMap<UUID, TemplateReference>(templateIds.length);
				for (UUID templID : templateIds) {
					TemplateReference templRef = templateStorage.getTemplateReference(templID, statusProvider);
					templRefs.put(templID, templRef);
					ret.put(templID, new HashSet<InstanceReference>());
				}

				List<Pair<String, Integer>> recTables = null;
				if (recursively) {
					recTables = this.createRecTablesForEmbedded(templateIds);
					templRefs.putAll(this.getTemplateRefsForChildren(recTables, statusProvider));
				}
				// getModifiedTemplates iterates the live key set but fills a separate map, so
				// templRefs is not changed while being iterated; its entries are added only
				// afterwards.
				templRefs.putAll(getModifiedTemplates(templRefs.keySet(), statusProvider));

				integrateFilterAndAddRefs(con, templateIds, recTables, filterStatement, templRefs, false, ret);
				integrateFilterAndAddRefs(con, templateIds, recTables, filterStatement, templRefs, true, ret);

				if (recTables != null) {
					for (Pair<String, Integer> pair : recTables)
						con.dropRecursionTable(pair.getFirst());
				}

				txMgr.finishTransaction();
			} finally {
				txMgr.closeTransaction();
			}
			return ret;
		} catch (SQLException sqle) {
			throw new DataSourceException("SQLException", sqle);
		} finally {
			this.logService.logMethodExit("method exit");
		}
	}

	/**
	 * Carries the same existence check the other lookups do inline: every ID found is removed from
	 * a set of the requested ones, an unrequested row gives DataSourceException and leftover IDs
	 * give IllegalArgumentException naming them. Statements are closed by closeQuietly in the
	 * finally, and the leftover check runs only after that.
	 */
	private void assertTemplatesExists( ExtendedConnection con, UUID[] templateIds ) throws SQLException,
			DataSourceException {
		Collection<UUID> templIds = new HashSet<UUID>(Arrays.asList(templateIds));
		int i = 0;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			while (i < templateIds.length) {
				Pair<PreparedStatement, Integer> prepStmt = helpRead.prepareInStatement(con,
						readConstants.SQL_TPL_IDS_IN, SQLConstants.COL_TEMPLATE_PK[0],
						SQLConstants.COL_TEMPLATE_PK[1], templateIds, i);
				i = prepStmt.getSecond();
				stmt = prepStmt.getFirst();
				stmt.setFetchSize(1000);
				rs = stmt.executeQuery();

				while (rs.next()) {
					UUID templateId = new UUID(rs.getLong(1), rs.getLong(2));
					if (!templIds.remove(templateId)) {
						String msg = "Found template ID '%s' which is not requested. The SQL statement is wrong or the database is corrupt.";
						throw new DataSourceException(String.format(msg, templateId));
					}
				}
				rs = txMgr.close(rs);
				stmt = txMgr.close(stmt);
			}
		} finally {
			txMgr.closeQuietly(rs, stmt);
		}

		if (!templIds.isEmpty()) {
			String msg = "The following templates do not exist: %s";
			throw new IllegalArgumentException(String.format(msg, templIds));
		}

	}

	/**
	 * Get all template references for child templates of the given top templates.
	 */
	protected Map<UUID, TemplateReference> getTemplateRefsForChildren(
			List<Pair<String, Integer>> recTables, TemplateStatusProvider statusProvider ) throws DataSourceException {
		// Reads the referenced template ID columns of every recursion table in its own read
		// transaction and resolves each distinct ID once through the template storage. The result
		// covers only referenced children; the caller adds the requested top templates separately.
		Map<UUID, TemplateReference> ret = new HashMap<UUID, TemplateReference>();
		try {
			ExtendedConnection con = txMgr.startTransaction(true);
			try {
				PreparedStatement stmt = null;
				ResultSet rs = null;
				try {
					String[] fields = SQLConstants.COL_SUBPROCESS_REFERENCED_ID;
					for (Pair<String, Integer> pair : recTables) {
						stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateSelect(pair.getFirst(),
								fields, null));
						stmt.setFetchSize(500);
						rs = stmt.executeQuery();
						while (rs.next()) {
							UUID templateId = new UUID(rs.getLong(1), rs.getLong(2));
							if (!ret.containsKey(templateId)) {
								TemplateReference tr = templateStorage.getTemplateReference(templateId, statusProvider);
								ret.put(templateId, tr);
							}
						}
						rs = txMgr.close(rs);
						stmt = txMgr.close(stmt);
					}
				} finally {
					txMgr.closeQuietly(rs, stmt);
				}

				txMgr.finishTransaction();
			} finally {
				txMgr.closeTransaction();
			}
		} catch (SQLException sqle) {
			throw new DataSourceException("SQLException", sqle);
		}

		return ret;
	}

	@Override
	public InstanceReference getInstanceReference( UUID instanceID, TemplateStatusProvider statusProvider )
			throws DataSourceException {

		this.logService.logMethodEntry("SQLInstanceStorage.getInstanceReference()", null, "method entry", null, null,
				null, instanceID, null);
		try {
			return helpRead.getInstanceReference(instanceID, templateStorage, statusProvider, pmFactory);

		} finally {
			this.logService.logMethodExit("method exit");
		}
	}

	@Override
	public InstanceStatus getInstanceStatus( UUID instanceID, boolean forChanges ) throws DataSourceException {

		this.logService.logMethodEntry("SQLInstanceStorage.getInstanceStatus()", null, "method entry", null, null,
				null, instanceID, null);
		try {
			return helpRead.getInstanceStatus(instanceID, pmFactory);
		} finally {
			this.logService.logMethodExit("method exit");
		}
	}

	/**
	 * Maps a log ID, matched against the instance table's primary key columns, to the instance ID
	 * columns of the same row. A missing row raises IllegalArgumentException, and an SQLException
	 * is wrapped in an unchecked RuntimeException since the method declares no checked exception.
	 */
	@Override
	public UUID getLogicalInstanceID( UUID logID ) {
		this.logService.logMethodEntry("SQLInstanceStorage.getLogicalInstanceID()", null, "method entry", null, null,
				null, logID, null);
		try {
			ExtendedConnection con = txMgr.startTransaction(true);
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try {
				stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateSelect(SQLConstants.TABLE_INSTANCE,
						SQLConstants.COL_INSTANCE_ID, SQLConstants.COL_INSTANCE_PK));
				stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_ENTITY_EXISTS);
				stmt.setLong(1, logID.getMostSignificantBits());
				stmt.setLong(2, logID.getLeastSignificantBits());
				rs = stmt.executeQuery();
				if (!rs.next()) {
					String msg = String.format("Instance with LogID %s not found!", logID);
					throw new IllegalArgumentException(msg);
				}
				UUID res = new UUID(rs.getLong(1), rs.getLong(2));

				txMgr.finishTransaction(rs, stmt);

				return res;
			} finally {
				txMgr.closeTransaction(rs, stmt);
			}

		} catch (SQLException e) {
			throw new RuntimeException("SQLException", e);
		} finally {
			this.logService.logMethodExit("method exit");
		}
	}

	/**
	 * Counts locks per instance: the first call inserts a row with count 1, and later calls by the
	 * holder raise the count by one and return it. The holder is compared by agent ID and org
	 * position ID only, columns 3 and 5, so names play no part. Example: agent 7 at position 3
	 * locks twice and gets 1, then 2; while that row exists, agent 8 gets a DataSourceException.
	 */
	@Override
	public int lockInstanceForChanging( UUID instanceID, QualifiedAgent lockingAgent ) throws DataSourceException {
		ExtendedConnection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String msg = "SQLInstanceStorage.lockInstanceForChanging() for %s";
		this.logService.logMethodEntry(String.format(msg, lockingAgent), null, "method entry", null, null,
				null, instanceID, null);
		try {
			con = txMgr.startTransaction(false);
			int res;
			try {
				stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator
						.generateSelect(SQLConstants.TABLE_INSTANCE_LOCKS,
								SQLConstants.COL_INSTANCELOCKS_ALL, SQLConstants.COL_INSTANCELOCKS_PK));
				stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_ENTITY_EXISTS);
				stmt.setLong(1, instanceID.getMostSignificantBits());
				stmt.setLong(2, instanceID.getLeastSignificantBits());
				rs = stmt.executeQuery();
				if (rs.next()) {
					if (lockingAgent.getAgentID() != rs.getLong(3) || lockingAgent.getOrgPositionID() != rs.getLong(5)) {
						msg = String.format("Instance %s already locked by someone else!", instanceID);
						logger.severe(msg);
						throw new DataSourceException(msg);
					}
					// Column 7 is the stored lock count. The update is addressed by the instance
					// key, and an update count of zero is treated as failure.
					int newLockCount = rs.getInt(7) + 1;
					res = newLockCount;
					txMgr.close(rs);
					txMgr.close(stmt);

					stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator
							.generateUpdate(SQLConstants.TABLE_INSTANCE_LOCKS,
									SQLConstants.COL_INSTANCELOCKS_LOCKCOUNT,
									SQLConstants.COL_INSTANCELOCKS_PK));

					stmt.setInt(1, newLockCount);
					stmt.setLong(2, instanceID.getMostSignificantBits());
					stmt.setLong(3, instanceID.getLeastSignificantBits());
					stmt.execute();
					if (0 == stmt.getUpdateCount()) {
						msg = String.format("Update of LockCount of instance %s failed.", instanceID);
						logger.severe(msg);
						throw new DataSourceException(msg);
					}
				} else {
					txMgr.close(rs);
					txMgr.close(stmt);

					// No row exists yet, so a new one is inserted with all seven lock columns in
					// table order and count 1.
					stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateInsert(
							SQLConstants.TABLE_INSTANCE_LOCKS, SQLConstants.COL_INSTANCELOCKS_ALL));

					stmt.setLong(1, instanceID.getMostSignificantBits());
					stmt.setLong(2, instanceID.getLeastSignificantBits());
					stmt.setLong(3, lockingAgent.getAgentID());
					stmt.setString(4, lockingAgent.getAgentUserName());
					stmt.setLong(5, lockingAgent.getOrgPositionID());
					stmt.setString(6, lockingAgent.getOrgPositionName());
					stmt.setInt(7, 1);
					res = 1;
					stmt.execute();
					if (0 == stmt.getUpdateCount()) {
						msg = String.format("Insert of LockCount of instance %s failed.", instanceID);
						logger.severe(msg);
						throw new DataSourceException(msg);
					}
				}
				msg = String.format("Locked instance %s. New lock count = %s.", instanceID, res);
				logger.finer(msg);

				txMgr.finishTransaction(stmt);

				return res;
			} finally {
				txMgr.closeTransaction(rs, stmt);
			}
		} catch (SQLException e) {
			throw new DataSourceException("SQLException", e);
		} finally {
			this.logService.logMethodExit("method exit");
		}
	}

	/**
	 * Reverses lockInstanceForChanging by lowering the count by one; at zero the row is deleted
	 * rather than kept with count 0, so getChangeLocks no longer lists the instance. Example:
	 * count 2 is updated to 1 and 1 is returned; the next call deletes the row and returns 0.
	 * Without a lock row it throws DataSourceException.
	 */
	@Override
	public int unlockInstanceForChanging( UUID instanceID ) throws DataSourceException {
		ExtendedConnection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		this.logService.logMethodEntry("SQLInstanceStorage.unlockInstanceForChanging()", null, "method entry", null,
				null, null, instanceID, null);
		try {
			con = txMgr.startTransaction(false);
			try {
				stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator
						.generateSelect(SQLConstants.TABLE_INSTANCE_LOCKS,
								SQLConstants.COL_INSTANCELOCKS_ALL, SQLConstants.COL_INSTANCELOCKS_PK));
				stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_ENTITY_EXISTS);

				stmt.setLong(1, instanceID.getMostSignificantBits());
				stmt.setLong(2, instanceID.getLeastSignificantBits());
				rs = stmt.executeQuery();
				if (!rs.next()) {
					String msg = String.format("Instance %s not locked!", instanceID);
					logger.severe(msg);
					throw new DataSourceException(msg);
				}
				int res = rs.getInt(7) - 1;
				if (res == 0) {
					txMgr.close(rs);
					txMgr.close(stmt);

					stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateDelete(
							SQLConstants.TABLE_INSTANCE_LOCKS, SQLConstants.COL_INSTANCELOCKS_PK));

					stmt.setLong(1, instanceID.getMostSignificantBits());
					stmt.setLong(2, instanceID.getLeastSignificantBits());
					stmt.execute();
					if (0 == stmt.getUpdateCount()) {
						String msg = String.format("Deletion of lock of instance %s failed.", instanceID);
						logger.severe(msg);
						throw new DataSourceException(msg);
					}
				} else {
					txMgr.close(rs);
					txMgr.close(stmt);

					stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator
							.generateUpdate(SQLConstants.TABLE_INSTANCE_LOCKS,
									SQLConstants.COL_INSTANCELOCKS_LOCKCOUNT,
									SQLConstants.COL_INSTANCELOCKS_PK));
					stmt.setInt(1, res);
					stmt.setLong(2, instanceID.getMostSignificantBits());
					stmt.setLong(3, instanceID.getLeastSignificantBits());
					stmt.execute();

					if (0 == stmt.getUpdateCount()) {
						String msg = String.format("Update of lock of instance %s failed.", instanceID);
						logger.severe(msg);
						throw new DataSourceException(msg);
					}
				}
				String msg = String.format("Unlocked instance %s. New lock count = %s.", instanceID, res);
				logger.finer(msg);

				txMgr.finishTransaction(stmt);

				return res;
			} finally {
				txMgr.closeTransaction(rs, stmt);
			}
		} catch (SQLException e) {
			throw new DataSourceException("SQLException", e);
		} finally {
			this.logService.logMethodExit("method exit");
		}
	}

	/**
	 * Writes through helpWrite with the flag false, as createInstance does;
	 * updateChangeableInstance is the only caller here passing true.
	 */
	@Override
	public void updateInstance( ExecutableInstance instance ) throws DataSourceException {
		this.logService.logMethodEntry("SQLInstanceStorage.updateInstance()", null, "method entry", instance
				.getTemplate().getID(), instance.getBaseTemplateID(), null, instance.getID(), null);
		try {
			helpWrite.insertOrUpdateInstance(instance, templateStorage, false);
		} finally {
			this.logService.logMethodExit("method exit");
		}
	}

	/**
	 * In the same write transaction, verifies that an instance with this ID exists, matching the
	 * instance ID columns rather than the primary key, before writing the status; a status for an
	 * unknown instance raises IllegalArgumentException instead of being stored. SQLExceptions are
	 * logged at severe level and rethrown as DataSourceException.
	 */
	@Override
	public void updateInstanceStatus( InstanceStatus instanceStatus ) throws DataSourceException {
		PreparedStatement stmt = null;
		ExtendedConnection con = null;
		ResultSet rs = null;
		this.logService.logMethodEntry("SQLInstanceStorage.updateInstanceStatus()", null, "method entry", null,
				null, null, instanceStatus.getInstanceID(), null);
		try {
			con = txMgr.startTransaction(false);
			try {
				stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateSelect(
						SQLConstants.TABLE_INSTANCE, SQLConstants.COL_INSTANCE_PK,
						SQLConstants.COL_INSTANCE_ID));
				stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_ENTITY_EXISTS);
				stmt.setLong(1, instanceStatus.getInstanceID().getMostSignificantBits());
				stmt.setLong(2, instanceStatus.getInstanceID().getLeastSignificantBits());
				rs = stmt.executeQuery();
				if (!rs.next()) {
					String msg = String.format("Instance %s does not exist!", instanceStatus.getInstanceID());
					logger.severe(msg);
					throw new IllegalArgumentException(msg);
				}

				helpWrite.insertOrUpdateInstanceStatus(instanceStatus);

				txMgr.finishTransaction(rs, stmt);
			} finally {
				txMgr.closeTransaction(rs, stmt);
			}

		} catch (SQLException e) {
			logger.severe(e.getMessage());
			throw new DataSourceException(e);
		} finally {
			this.logService.logMethodExit("method exit");
		}
	}

	/**
	 * There is no separate storage for changeable instances: the executable form is loaded and
	 * converted through ProcessManagerStorageTools.
	 */
	@Override
	public ChangeableInstance getInstanceChangeable( UUID instanceID ) throws DataSourceException {

		this.logService.logMethodEntry("SQLInstanceStorage.getInstanceChangeable()", null, "method entry", null, null,
				null, instanceID, null);
		try {
			ExecutableInstance exec = this.getInstance(instanceID, false);
			return ProcessManagerStorageTools.executableToChangeableInstance(exec, registry);
		} finally {
			this.logService.logMethodExit("method exit");
		}
	}

	/**
	 * Requires the row addressed by the instance's log ID to exist. If the instance is marked
	 * modified, the stored executable instance is loaded by ID, the changeable one is adjusted
	 * with embdReplacedTemplate and converted back against the old instance, and the result is
	 * written with flag true; an unmodified instance is only logged. The return value is the
	 * instance's own ID in both cases.
	 */
	@Override
	public UUID updateChangeableInstance( ChangeableInstance instance, Template embdReplacedTemplate )
			throws DataSourceException {
		UUID res = instance.getID();

		ExtendedConnection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		this.logService.logMethodEntry("SQLInstanceStorage.updateChangeableInstance()", null, "method entry",
				instance.getTemplate().getID(), instance.getBaseTemplateID(), null, instance.getID(), null);
		try {
			con = txMgr.startTransaction(false);
			try {
				stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator
						.generateSelect(SQLConstants.TABLE_INSTANCE, SQLConstants.COL_INSTANCE_ID,
								SQLConstants.COL_INSTANCE_PK));
				stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_ENTITY_EXISTS);
				stmt.setLong(1, instance.getLogID().getMostSignificantBits());
				stmt.setLong(2, instance.getLogID().getLeastSignificantBits());
				rs = stmt.executeQuery();
				if (!rs.next()) {
					String msg = String.format("Instance with LogID %s does not exist!", instance.getLogID());
					throw new IllegalArgumentException(msg);
				}
				rs = txMgr.close(rs);
				stmt = txMgr.close(stmt);

				if (instance.isModified()) {
					UUID oldID = instance.getID();
					ExecutableInstance oldInstance = this.getInstance(oldID, false);
					res = oldID;
					instance = ProcessManagerStorageTools.changeInstanceValues(instance, res,
							embdReplacedTemplate, registry);
					ExecutableInstance exec = ProcessManagerStorageTools.changeableToExecutableInstance(instance,
							oldInstance, registry);

					helpWrite.insertOrUpdateInstance(exec, templateStorage, true);
				} else {
					String msg = "The changeable instance '%s (%s)' will not be updated in the storage since the instance is not modified!";
					logger.info(String.format(msg, instance.getName(), instance.getID()));
				}

				txMgr.finishTransaction();
			} finally {
				txMgr.closeTransaction(rs, stmt);
			}
			return res;
		} catch (SQLException e) {
			throw new DataSourceException("SQLException", e);
		} finally {
			this.logService.logMethodExit("method exit");
		}
	}

	/**
	 * helpWrite deletes only after checkInstanceRemoval returned normally; any
	 * DataConsistencyException it throws leaves the data in place.
	 */
	@Override
	public void removeInstanceData( Instance instance, QualifiedAgent agent ) throws DataSourceException,
			DataConsistencyException {
		this.logService.logMethodEntry("SQLInstanceStorage.removeInstanceData()", null, "method entry", null,
				null, null, instance.getID(), null);
		try {
			this.checkInstanceRemoval(instance, agent);

			helpWrite.deleteInstance(instance.getID());
		} finally {
			this.logService.logMethodExit("method exit");
		}
	}

	/**
	 * Removal needs three things: the lock entry from getChangeLocks, which reads the whole lock
	 * table, equals this agent; the execution status is IE_FINISHED or IE_ABORTED; and there are
	 * no direct child instances. The first child found is named in the message.
	 */
	protected void checkInstanceRemoval( Instance instance, QualifiedAgent agent ) throws DataSourceException,
			DataConsistencyException {

		UUID instanceID = instance.getID();

		QualifiedAgent lockingAgent = this.getChangeLocks().get(instanceID);
		if (lockingAgent == null || !lockingAgent.equals(agent)) {
			String msg = "Cannot remove data of instance '%s' since it is not locked for changes by '%s'. Aborting removal.";
			throw new DataConsistencyException(String.format(msg, instanceID, agent));
		}

		ProcessConstants.InstanceExecutionStatus execStatus = this.getInstanceStatus(instanceID, false)
				.getExecutionStatus();
		if (execStatus != ProcessConstants.InstanceExecutionStatus.IE_FINISHED
				&& execStatus != ProcessConstants.InstanceExecutionStatus.IE_ABORTED) {
			String msg = "Cannot remove data of instance '%s' since it is in state '%s' but it needs to be in IE_FINISHED or IE_ABORTED. Aborting removal.";
			throw new DataConsistencyException(String.format(msg, instanceID, execStatus));
		}

		Set<Triple<UUID, UUID, UUID>> children = helpRead.getDirectChildInstances(instance.getID());
		if (children.size() > 0) {
			String msg = "Cannot remove data of instance '%s' since it has subprocess instances. One of these is '%s'. Aborting removal.";
			msg = String.format(msg, instanceID, children.iterator().next().getFirst());
			throw new DataConsistencyException(msg);
		}
	}

	public TemplateStorage getTemplateStorage() {
		return templateStorage;
	}

	/**
	 * Replaces the template storage that later template lookups, reference resolution and
	 * helpWrite calls in this class use.
	 */
	public void setTemplateStorage( TemplateStorage templateStorage ) {
		this.templateStorage = templateStorage;
	}

	/**
	 * Callback for FilterToSQLTransformer that picks a builder by the first element of the
	 * left-hand attribute path: execution status and its date go to getExecStatusFilterSQL, name,
	 * modified flag and creation time to getInstanceFilterSQL, template attributes to
	 * getTemplateFilterSql. Any other property, or an initial table set without the instance
	 * table, gives FilterNotSupportedException.
	 */
	@Override
	public SQLStatement getSQLStatement( Collection<String> initialTables, ComparisonFilter compFilter )
			throws FilterNotSupportedException {
		String property = compFilter.getLeftHandSide().getAttributePath()[0];
		if (!initialTables.contains(SQLConstants.TABLE_INSTANCE)) {
			String msg = "We need the table '%s' for filtering execution status or instances.";
			msg = String.format(msg, SQLConstants.TABLE_INSTANCE);
			throw new FilterNotSupportedException(msg);
		}

		SQLStatement ret;
		if ("getExecutionStatus".equals(property) || "getExecutionStatusDate".equals(property))
			ret = getExecStatusFilterSQL(initialTables, compFilter);
		else if ("getName".equals(property) || "isModified".equals(property) || "getCreationTime".equals(property))
			ret = getInstanceFilterSQL(initialTables, compFilter);
		else if ("getTemplate".equals(property))
			ret = getTemplateFilterSql(initialTables, compFilter);
		else {
			String msg = Arrays.toString(compFilter.getLeftHandSide().getAttributePath());
			msg = String.format("Unsupported property: %s.", msg);
			throw new FilterNotSupportedException(msg);
		}
		return ret;
	}

	/**
	 * Only NodeStateAllFilter is translated. Its states and operators are paired by index into one
	 * condition on the state column of the node instance data table, which is joined to instances
	 * on both key halves. Example with two states: the text is 'w1 AND w2', each wi being the
	 * where part for that operator and state code, and values holds only the bind values
	 * getWherePart returned.
	 */
	@Override
	public SQLStatement getSQLStatement( Collection<String> initialTables, Filter arbFilter )
			throws FilterNotSupportedException {
		SQLStatement ret = null;
		SQLStatement state = null;
		SQLStatement nodeType = null;

		if (arbFilter instanceof NodeStateAllFilter) {
			NodeStateAllFilter nsaf = (NodeStateAllFilter) arbFilter;

			Set<String> usedInitialTables = new HashSet<String>(1);
			usedInitialTables.add(SQLConstants.TABLE_INSTANCE);

			ProcessConstants.NodeState[] states = nsaf.getNodeStates();
			// operators[i] is read for every state, so the operator array needs at least as many
			// entries as the state array.
			ComparisonOperator[] operators = nsaf.getOperators();
			List<Serializable> values = new ArrayList<Serializable>(states.length);

			StringBuilder where = new StringBuilder();
			for (int i = 0; i < states.length; ++i) {
				Pair<String, Serializable> wherePart = SQLTransformationTools.getWherePart(operators[i], states[i]
						.getCode());
				if (wherePart.getSecond() != null)
					values.add(wherePart.getSecond());
				where.append(wherePart.getFirst());

				if (i < states.length - 1)
					where.append(" AND ");
			}
			List<Pair<String, String>> whereCols = new ArrayList<Pair<String, String>>(1);
			whereCols.add(new Pair<String, String>(SQLConstants.TABLE_NODE_INSTANCE_DATA,
					SQLConstants.COL_NODEINSTANCEDATA_ALL[SQLConstants.IDX_NODEINSTANCEDATA_ALL_STATE]));

			Map<String, Pair<String, String>> joinConds = new HashMap<String, Pair<String, String>>(1);
			// The template '%s=%s AND %s=%s' is filled in the order of conditions below: instance
			// key high equals node key high, then instance key low equals node key low.
			joinConds.put(SQLConstants.TABLE_NODE_INSTANCE_DATA, new Pair<String, String>("JOIN", "%s=%s AND %s=%s"));

			Map<String, List<Pair<String, String>>> joinCols = new HashMap<String, List<Pair<String, String>>>(1);
			List<Pair<String, String>> conditions = new ArrayList<Pair<String, String>>(4);
			conditions.add(new Pair<String, String>(SQLConstants.TABLE_INSTANCE, SQLConstants.COL_INSTANCE_PK[0]));
			conditions.add(new Pair<String, String>(SQLConstants.TABLE_NODE_INSTANCE_DATA,
					SQLConstants.COL_NODEINSTANCEDATA_PK[0]));
			conditions.add(new Pair<String, String>(SQLConstants.TABLE_INSTANCE, SQLConstants.COL_INSTANCE_PK[1]));
			conditions.add(new Pair<String, String>(SQLConstants.TABLE_NODE_INSTANCE_DATA,
					SQLConstants.COL_NODEINSTANCEDATA_PK[1]));
			joinCols.put(SQLConstants.TABLE_NODE_INSTANCE_DATA, conditions);

			state = new ComparableStatement(usedInitialTables, joinConds, joinCols, where.toString(), whereCols,
					values);

			// When neither subprocess kind is ignored, the node state condition is used alone.
			if (!nsaf.ignoreReferencedSubs() && !nsaf.ignoreEmbeddedSubs())
				ret = state;
			else {
				usedInitialTables = new HashSet<String>(2);
				usedInitialTables.add(SQLConstants.TABLE_INSTANCE);
				usedInitialTables.add(SQLConstants.TABLE_NODE_INSTANCE_DATA);
				StringBuilder whereString = new StringBuilder("(%s IS NULL OR (");

				// count is the number of subprocess types to exclude: one for embedded, two for
				// referenced, which covers the referenced and the fork type. whereCols gets one
				// column for the IS NULL test plus one per excluded type, and values one code per
				// excluded type in the same order, referenced and fork before embedded. Example
				// with both flags: count 3, four whereCols entries and values [REFERENCED, FORK,
				// EMBEDDED].
				int count = 0;
				if (nsaf.ignoreEmbeddedSubs())
					count++;
				if (nsaf.ignoreReferencedSubs())
					count += 2;

				whereString.append(StringTools.repeat("%s <> ?", " AND ", count));
				whereString.append("))");

				whereCols = new ArrayList<Pair<String, String>>(4);
				Pair<String, String> p = new Pair<String, String>(sqlConstants.TABLE_SUBPROCESS,
						SQLConstants.COL_SUBPROCESS_TEMPLATE_ID_TYPE[2]);
				whereCols.add(p);
				if (nsaf.ignoreReferencedSubs()) {
					whereCols.add(p);
					whereCols.add(p);
				}
				if (nsaf.ignoreEmbeddedSubs())
					whereCols.add(p);

				values = new ArrayList<Serializable>(3);
				if (nsaf.ignoreReferencedSubs()) {
					values.add(Integer.valueOf(SQLConstants.SUBPROCESS_TYPE_REFERENCED));
					values.add(Integer.valueOf(SQLConstants.SUBPROCESS_TYPE_FORK));
				}
				if (nsaf.ignoreEmbeddedSubs())
					values.add(Integer.valueOf(SQLConstants.SUBPROCESS_TYPE_EMBEDDED));

				// The subprocess table is joined with LEFT OUTER JOIN, so node rows without a
				// matching subprocess row keep a NULL type and pass the IS NULL branch. The three
				// pairs match the instance's template ID halves to subprocess key columns 1 and 2,
				// and node key column 2 to subprocess key column 0.
				joinConds = new HashMap<String, Pair<String, String>>(1);
				joinConds.put(sqlConstants.TABLE_SUBPROCESS, new Pair<String, String>("LEFT OUTER JOIN",
						"%s=%s AND %s=%s AND %s=%s"));

				joinCols = new HashMap<String, List<Pair<String, String>>>(1);

				conditions = new ArrayList<Pair<String, String>>(6);
				conditions.add(new Pair<String, String>(SQLConstants.TABLE_INSTANCE,
						SQLConstants.COL_INSTANCE_TEMPLATE_ID[0]));
				conditions.add(new Pair<String, String>(sqlConstants.TABLE_SUBPROCESS,
						SQLConstants.COL_SUBPROCESS_PK[1]));
				conditions.add(new Pair<String, String>(SQLConstants.TABLE_INSTANCE,
						SQLConstants.COL_INSTANCE_TEMPLATE_ID[1]));
				conditions.add(new Pair<String, String>(sqlConstants.TABLE_SUBPROCESS,
						SQLConstants.COL_SUBPROCESS_PK[2]));
				conditions.add(new Pair<String, String>(SQLConstants.TABLE_NODE_INSTANCE_DATA,
						SQLConstants.COL_NODEINSTANCEDATA_PK[2]));
				conditions.add(new Pair<String, String>(sqlConstants.TABLE_SUBPROCESS,
						SQLConstants.COL_SUBPROCESS_PK[0]));
				joinCols.put(sqlConstants.TABLE_SUBPROCESS, conditions);

				nodeType = new ComparableStatement(usedInitialTables, joinConds, joinCols, whereString.toString(),
						whereCols, values);

				ret = new AndStatement(new SQLStatement[] { state, nodeType });
				ret.addAlias(sqlConstants.TABLE_SUBPROCESS, "sb");
			}

			// The node table alias is added on both paths; the subprocess alias only where that
			// table takes part.
			ret.addAlias(SQLConstants.TABLE_NODE_INSTANCE_DATA, "nid");
		} else {
			String msg = "SQL instance storage does not support the custom filter '%s'.";
			msg = String.format(msg, arbFilter.getClass());
			throw new FilterNotSupportedException(msg);
		}

		return ret;
	}

	/**
	 * Joins the instance status table on instance ID equals status key unless the caller already
	 * has that table; then joinCondTempl stays null and the status table is listed among the used
	 * initial tables instead. The where template is '%s' plus the operator string plus '?', for
	 * example '%s=?' for the operator string '=', with %s left for the status column.
	 */
	protected SQLStatement getExecStatusFilterSQL( Collection<String> initialTables, ComparisonFilter compFilter )
			throws FilterNotSupportedException {
		if (!initialTables.contains(SQLConstants.TABLE_INSTANCE)) {
			String msg = "We need the table '%s' for filtering instance execution status.";
			msg = String.format(msg, SQLConstants.TABLE_INSTANCE);
			throw new FilterNotSupportedException(msg);
		}

		String property = compFilter.getLeftHandSide().getAttributePath()[0];
		if (!"getExecutionStatus".equals(property) && !"getExecutionStatusDate".equals(property)) {
			String msg = Arrays.toString(compFilter.getLeftHandSide().getAttributePath());
			msg = String.format("'%s' is an unsupported property for the instance execution status.",
					msg);
			throw new FilterNotSupportedException(msg);
		}

		Set<String> usedInitialTables = new HashSet<String>(2);
		usedInitialTables.add(SQLConstants.TABLE_INSTANCE);

		Map<String, Pair<String, String>> joinCondTempl;
		if (initialTables.contains(SQLConstants.TABLE_INSTANCE_STATUS)) {
			usedInitialTables.add(SQLConstants.TABLE_INSTANCE_STATUS);
			joinCondTempl = null;
		} else {
			joinCondTempl = new HashMap<String, Pair<String, String>>(1);
			joinCondTempl.put(SQLConstants.TABLE_INSTANCE_STATUS, new Pair<String, String>("JOIN",
					"%s=%s AND %s=%s"));
		}

		Map<String, List<Pair<String, String>>> joinColNames = new HashMap<String, List<Pair<String, String>>>(1);
		List<Pair<String, String>> conditions = new ArrayList<Pair<String, String>>(4);
		conditions.add(new Pair<String, String>(SQLConstants.TABLE_INSTANCE, SQLConstants.COL_INSTANCE_ID[0]));
		conditions.add(new Pair<String, String>(SQLConstants.TABLE_INSTANCE_STATUS,
				SQLConstants.COL_INSTANCESTATUS_PK[0]));
		conditions.add(new Pair<String, String>(SQLConstants.TABLE_INSTANCE, SQLConstants.COL_INSTANCE_ID[1]));
		conditions.add(new Pair<String, String>(SQLConstants.TABLE_INSTANCE_STATUS,
				SQLConstants.COL_INSTANCESTATUS_PK[1]));
		joinColNames.put(SQLConstants.TABLE_INSTANCE_STATUS, conditions);

		List<Serializable> values = new ArrayList<Serializable>(1);
		List<Pair<String, String>> whereCols = new ArrayList<Pair<String, String>>(1);

		String operator;
		// The right-hand side is cast by property to InstanceExecutionStatus or Long, so a value
		// of another type raises ClassCastException. The status is bound by its code, the date as
		// a long.
		if ("getExecutionStatus".equals(property)) {
			ProcessConstants.InstanceExecutionStatus value = (ProcessConstants.InstanceExecutionStatus) compFilter
					.getRightHandSide();
			values.add(value.getCode());
			operator = SQLTransformationTools.getComparison(compFilter.getOperator(), value.getCode());
			whereCols.add(new Pair<String, String>(SQLConstants.TABLE_INSTANCE_STATUS,
					SQLConstants.COL_INSTANCESTATUS_EXECUTION_STATUS[0]));
		} else {
			long value = ((Long) compFilter.getRightHandSide()).longValue();
			values.add(value);
			operator = SQLTransformationTools.getComparison(compFilter.getOperator(), value);
			whereCols.add(new Pair<String, String>(SQLConstants.TABLE_INSTANCE_STATUS,
					SQLConstants.COL_INSTANCESTATUS_ALL[SQLConstants.IDX_INSTANCESTATUS_ALL_EXECUTION_STATUS_DATE]));
		}

		String whereTempl = String.format("%%s%s?", operator);

		return new ComparableStatement(usedInitialTables, joinCondTempl, joinColNames,
				whereTempl, whereCols, values);
	}

	/**
	 * Accepts only matching pairs of property and value type: getName with String, isModified with
	 * Boolean or boolean, getCreationTime with Long or long. No join is needed because all three
	 * are instance columns; the where part and its optional bind value come from getWherePart.
	 */
	protected SQLStatement getInstanceFilterSQL( Collection<String> initialTables, ComparisonFilter compFilter )
			throws FilterNotSupportedException {
		if (!initialTables.contains(SQLConstants.TABLE_INSTANCE)) {
			String msg = "We need the table '%s' for filtering instance.";
			msg = String.format(msg, SQLConstants.TABLE_INSTANCE);
			throw new FilterNotSupportedException(msg);
		}

		String property = compFilter.getLeftHandSide().getAttributePath()[0];
		Class<?> type = compFilter.getLeftHandSide().getValueType();

		if (!("getName".equals(property) && String.class.isAssignableFrom(type))
				&& !("isModified".equals(property) && (Boolean.class.isAssignableFrom(type) || boolean.class
						.isAssignableFrom(type)))
				&& !("getCreationTime".equals(property) && (Long.class.isAssignableFrom(type) || long.class
						.isAssignableFrom(type)))) {
			String msg = Arrays.toString(compFilter.getLeftHandSide().getAttributePath());
			msg = String.format("'%s' is an unsupported property for the instance.", msg);
			throw new FilterNotSupportedException(msg);
		}

		Set<String> usedInitialTables = new HashSet<String>(1);
		usedInitialTables.add(SQLConstants.TABLE_INSTANCE);

		List<Serializable> values = new ArrayList<Serializable>(1);
		Serializable value = (Serializable) compFilter.getRightHandSide();
		Pair<String, Serializable> wherePart = SQLTransformationTools.getWherePart(compFilter.getOperator(), value);
		if (wherePart.getSecond() != null)
			values.add(wherePart.getSecond());

		List<Pair<String, String>> whereCols = new ArrayList<Pair<String, String>>(1);
		if ("getName".equals(property))
			whereCols.add(new Pair<String, String>(SQLConstants.TABLE_INSTANCE, SQLConstants.COL_INSTANCE_ALL[SQLConstants.IDX_INSTANCE_ALL_NAME]));
		else if ("getCreationTime".equals(property))
			whereCols.add(new Pair<String, String>(SQLConstants.TABLE_INSTANCE, SQLConstants.COL_INSTANCE_ALL[SQLConstants.IDX_INSTANCE_ALL_CREATION_TIME]));
		else
			whereCols.add(new Pair<String, String>(SQLConstants.TABLE_INSTANCE, SQLConstants.COL_INSTANCE_ALL[SQLConstants.IDX_INSTANCE_ALL_IS_MODIFIED]));

		return new ComparableStatement(usedInitialTables, wherePart.getFirst(), whereCols, values);
	}

	/**
	 * The path must have exactly two steps, getTemplate and then getName, getDescription,
	 * getProcessType or getVersion, with a String value type, for example [getTemplate,
	 * getVersion]. The template table is joined on the instance's template ID halves unless it is
	 * already among the initial tables.
	 */
	protected SQLStatement getTemplateFilterSql( Collection<String> initialTables, ComparisonFilter compFilter )
			throws FilterNotSupportedException {
		if (!initialTables.contains(SQLConstants.TABLE_INSTANCE)) {
			String msg = "We need the table '%s' for filtering instances based on template attributes.";
			msg = String.format(msg, SQLConstants.TABLE_INSTANCE);
			throw new FilterNotSupportedException(msg);
		}

		String[] attrPath = compFilter.getLeftHandSide().getAttributePath();
		String property = attrPath[0];
		Class<?> type = compFilter.getLeftHandSide().getValueType();

		if (!"getTemplate".equals(property)) {
			String msg = Arrays.toString(attrPath);
			msg = String.format("'%s' is an unsupported property for the instance.", msg);
			throw new FilterNotSupportedException(msg);
		}

		if (2 != attrPath.length) {
			String msg = Arrays.toString(attrPath);
			msg = String.format("We need 2 path properties for filtering instances based on template attributes. We have %,d in the path '%s'.",
					attrPath.length, msg);
			throw new FilterNotSupportedException(msg);
		}

		// From here on property holds the second path element, which selects the template column
		// below.
		property = attrPath[1];
		if (!("getName".equals(property) || "getDescription".equals(property) || "getProcessType".equals(property) || "getVersion"
				.equals(property))
				|| !String.class.isAssignableFrom(type)) {
			String msg = Arrays.toString(attrPath);
			msg = String.format("'%s' is an unsupported property for the template of an instance.", msg);
			throw new FilterNotSupportedException(msg);
		}

		Set<String> usedInitialTables = new HashSet<String>(2);
		usedInitialTables.add(SQLConstants.TABLE_INSTANCE);

		Map<String, Pair<String, String>> joinCondTempl;
		if (initialTables.contains(sqlConstants.TABLE_TEMPLATE)) {
			usedInitialTables.add(sqlConstants.TABLE_TEMPLATE);
			joinCondTempl = null;
		} else {
			joinCondTempl = new HashMap<String, Pair<String, String>>(1);
			joinCondTempl.put(sqlConstants.TABLE_TEMPLATE, new Pair<String, String>("JOIN",
					"%s=%s AND %s=%s"));
		}

		Map<String, List<Pair<String, String>>> joinColNames = new HashMap<String, List<Pair<String, String>>>(1);
		List<Pair<String, String>> conditions = new ArrayList<Pair<String, String>>(4);
		conditions.add(new Pair<String, String>(SQLConstants.TABLE_INSTANCE,
				SQLConstants.COL_INSTANCE_ALL[SQLConstants.IDX_INSTANCE_ALL_TEMPLATE_ID_HIGH]));
		conditions.add(new Pair<String, String>(sqlConstants.TABLE_TEMPLATE,
				SQLConstants.COL_TEMPLATE_PK[0]));
		conditions.add(new Pair<String, String>(SQLConstants.TABLE_INSTANCE,
				SQLConstants.COL_INSTANCE_ALL[SQLConstants.IDX_INSTANCE_ALL_TEMPLATE_ID_LOW]));
		conditions.add(new Pair<String, String>(sqlConstants.TABLE_TEMPLATE,
				SQLConstants.COL_TEMPLATE_PK[1]));
		joinColNames.put(sqlConstants.TABLE_TEMPLATE, conditions);

		List<Serializable> values = new ArrayList<Serializable>(1);
		Serializable value = (Serializable) compFilter.getRightHandSide();
		Pair<String, Serializable> wherePart = SQLTransformationTools.getWherePart(compFilter.getOperator(), value);
		if (wherePart.getSecond() != null)
			values.add(wherePart.getSecond());

		List<Pair<String, String>> whereCols = new ArrayList<Pair<String, String>>(1);
		if ("getName".equals(property))
			whereCols.add(new Pair<String, String>(sqlConstants.TABLE_TEMPLATE,
					SQLConstants.COL_TEMPLATE_ALL[SQLConstants.IDX_TEMPLATE_ALL_NAME]));
		else if ("getDescription".equals(property))
			whereCols.add(new Pair<String, String>(sqlConstants.TABLE_TEMPLATE,
					SQLConstants.COL_TEMPLATE_ALL[SQLConstants.IDX_TEMPLATE_ALL_DESCRIPTION]));
		else if ("getProcessType".equals(property))
			whereCols.add(new Pair<String, String>(sqlConstants.TABLE_TEMPLATE,
					SQLConstants.COL_TEMPLATE_ALL[SQLConstants.IDX_TEMPLATE_ALL_PROCESS_TYPE]));
		else if ("getVersion".equals(property))
			whereCols.add(new Pair<String, String>(sqlConstants.TABLE_TEMPLATE,
					SQLConstants.COL_TEMPLATE_ALL[SQLConstants.IDX_TEMPLATE_ALL_VERSION]));

		return new ComparableStatement(usedInitialTables, joinCondTempl, joinColNames,
				wherePart.getFirst(), whereCols, values);
	}

	/**
	 * Builds one recursion table per chunk of template IDs, each rooted at embedded subprocess
	 * rows of the view of all template references whose template key lies in the chunk, and
	 * following referenced template ID to template key while the type stays embedded. Returns
	 * (table name, exclusive end index of the chunk) in order; callers pick a table per chunk by
	 * that index and drop the tables. An empty array gives an empty list.
	 */
	protected List<Pair<String, Integer>> createRecTablesForEmbedded( final UUID[] templateIds )
			throws SQLException {
		ExtendedConnection con = txMgr.startTransaction(false);
		try {
			List<Pair<String, Integer>> ret = new ArrayList<Pair<String, Integer>>();

			final String[] selectAttributes = new String[] { SQLConstants.COL_TEMPLATE_PK[0],
					SQLConstants.COL_TEMPLATE_PK[1], SQLConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_REFERENCED_TEMPLATE_ID_HIGH],
					SQLConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_REFERENCED_TEMPLATE_ID_LOW], SQLConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_TYPE] };

			final String[] rootAttributes = new String[] { SQLConstants.COL_TEMPLATE_PK[0],
					SQLConstants.COL_TEMPLATE_PK[1] };

			final ParentToChildConnection[] parentToChildCons = new ParentToChildConnection[3];
			// the referenced ID of a subprocess leads to the child template
			parentToChildCons[0] = new ParentToChildConnection(SQLConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_REFERENCED_TEMPLATE_ID_HIGH], "=",
					SQLConstants.COL_TEMPLATE_PK[0]);
			parentToChildCons[1] = new ParentToChildConnection(SQLConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_REFERENCED_TEMPLATE_ID_LOW], "=",
					SQLConstants.COL_TEMPLATE_PK[1]);
			parentToChildCons[2] = new ParentToChildConnection(SQLConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_TYPE], "=",
					Integer.toString(SQLConstants.SUBPROCESS_TYPE_EMBEDDED), true);

			// The '(%s)' placeholder is filled by prepareInStatementString with the ID condition
			// for the chunk starting at i.
			StringBuilder initWhere = new StringBuilder();
			initWhere.append(SQLConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_TYPE]).append('=').append(
					Integer.toString(SQLConstants.SUBPROCESS_TYPE_EMBEDDED))
					.append(" AND (%s)");

			int i = 0;
			while (i < templateIds.length) {
				Pair<String, Integer> where = helpRead.prepareInStatementString(initWhere.toString(),
						SQLConstants.COL_TEMPLATE_PK[0], SQLConstants.COL_TEMPLATE_PK[1], templateIds, i);
				i = where.getSecond();

				String recTableName = con.createRecursionTable(selectAttributes, rootAttributes,
						SQLConstants.VIEW_ALL_TEMPLATE_REFERENCES, where.getFirst(), parentToChildCons);

				ret.add(new Pair<String, Integer>(recTableName, where.getSecond()));
			}

			txMgr.finishTransaction();

			return ret;
		} finally {
			txMgr.closeTransaction();
			this.logService.logMethodExit("method exit");
		}
	}

	/**
	 * For each given template, asks helpRead for the IDs of its modified templates and resolves a
	 * reference for each. A null set from helpRead adds nothing, and a null collection gives an
	 * empty immutable map.
	 */
	protected Map<UUID, TemplateReference> getModifiedTemplates( Collection<UUID> templIds,
			TemplateStatusProvider statusProvider ) throws DataSourceException {
		Map<UUID, TemplateReference> ret;
		if (null != templIds) {
			ret = new HashMap<UUID, TemplateReference>();
			for (UUID templId : templIds) {
				Set<UUID> modifiedTempIds = helpRead.getModifiedTemplateIDs(templId);
				if (null != modifiedTempIds)
					for (UUID modifiedTempId : modifiedTempIds)
						ret.put(modifiedTempId, templateStorage.getTemplateReference(modifiedTempId, statusProvider));
			}
		} else
			ret = Collections.emptyMap();
		return ret;
	}

	/**
	 * Builds one SELECT DISTINCT of instance ID and template key, adds the filter's joins and
	 * where text, and runs it per chunk of template IDs, adding each instance ID to the set of its
	 * template key. With modified false it matches the instance's template ID; with true its base
	 * template ID, skipping instances whose base and template IDs are equal. result must already
	 * hold a set for every requested ID.
	 */
	protected void integrateFilterAndAddIds( ExtendedConnection con, UUID[] templateIds,
			List<Pair<String, Integer>> recTables, SQLStatement filterStatement, boolean modified,
			Map<UUID, Set<UUID>> result ) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {

			List<Serializable> values = null;
			Map<String, Pair<String, String>> joinedTables = null;
			String addWhere = null;
			if (filterStatement != null) {
				// Aliases are registered before values, joins and where text are read, so the
				// filter's generated SQL uses the names i and ta that this query declares.
				filterStatement.addAlias(SQLConstants.TABLE_INSTANCE, "i");
				filterStatement.addAlias(sqlConstants.TABLE_TEMPLATE, "ta");
				values = filterStatement.getValues();
				joinedTables = filterStatement.getJoinedTables();
				addWhere = filterStatement.getWhere();
			}
			String highCol, lowCol;
			// highCol and lowCol are both the columns the IN condition tests and the last two
			// selected columns: the templ key in recursive mode, otherwise the instance's base or
			// current template ID.
			if (recTables != null) {
				highCol = String.format("templ.%s", SQLConstants.COL_TEMPLATE_PK[0]);
				lowCol = String.format("templ.%s", SQLConstants.COL_TEMPLATE_PK[1]);
			} else if (modified) {
				highCol = String.format("i.%s", SQLConstants.COL_INSTANCE_BASE_TEMPLATE_ID[0]);
				lowCol = String.format("i.%s", SQLConstants.COL_INSTANCE_BASE_TEMPLATE_ID[1]);
			} else {
				highCol = String.format("i.%s", SQLConstants.COL_INSTANCE_TEMPLATE_ID[0]);
				lowCol = String.format("i.%s", SQLConstants.COL_INSTANCE_TEMPLATE_ID[1]);
			}

			StringBuilder sb = new StringBuilder();
			sb.append("SELECT DISTINCT i.").append(SQLConstants.COL_INSTANCE_ID[0]);
			sb.append(", i.").append(SQLConstants.COL_INSTANCE_ID[1]);
			sb.append(", ").append(highCol);
			sb.append(", ").append(lowCol);
			sb.append(" FROM ").append(SQLConstants.TABLE_INSTANCE).append(" i");

			if (joinedTables != null && joinedTables.size() > 0) {
				for (Map.Entry<String, Pair<String, String>> joinedTable : joinedTables.entrySet()) {
					Pair<String, String> pair = joinedTable.getValue();
					sb.append(' ').append(pair.getFirst()).append(' ').append(joinedTable.getKey());
					sb.append(" ON ").append(pair.getSecond());
				}
			}

			// templ unions every template with itself as RefID and every recursion table row
			// mapping its template key to a referenced ID. An instance joins when its template, or
			// base template, ID equals RefID, and templ's key, limited by the IN condition to
			// requested IDs, is the set it lands in. Example: top T embeds S; an instance of S
			// joins through the row (T, S) and is filed under T.
			if (recTables != null) {
				sb.append(" JOIN (SELECT t.").append(SQLConstants.COL_TEMPLATE_PK[0]);
				sb.append(", t.").append(SQLConstants.COL_TEMPLATE_PK[1]);
				sb.append(", t.").append(SQLConstants.COL_TEMPLATE_PK[0]).append(" AS RefIDHigh, t.");
				sb.append(SQLConstants.COL_TEMPLATE_PK[1]).append(" AS RefIDLow FROM ");
				sb.append(sqlConstants.TABLE_TEMPLATE).append(" t UNION ALL SELECT r.").append(
						SQLConstants.COL_TEMPLATE_PK[0]);
				sb.append(", r.").append(SQLConstants.COL_TEMPLATE_PK[1]);
				sb.append(", r.").append(SQLConstants.COL_SUBPROCESS_REFERENCED_ID[0]).append(
						" AS RefIDHigh, r.");
				sb.append(SQLConstants.COL_SUBPROCESS_REFERENCED_ID[1]).append(
						" AS RefIDLow FROM %s r) templ ON ");
				if (modified) {
					sb.append("(templ.RefIDHigh=i.").append(SQLConstants.COL_INSTANCE_BASE_TEMPLATE_ID[0]);
					sb.append(" AND templ.RefIDLow=i.").append(SQLConstants.COL_INSTANCE_BASE_TEMPLATE_ID[1]).append(")");
				} else {
					sb.append("(templ.RefIDHigh=i.").append(SQLConstants.COL_INSTANCE_TEMPLATE_ID[0]);
					sb.append(" AND templ.RefIDLow=i.").append(SQLConstants.COL_INSTANCE_TEMPLATE_ID[1]).append(")");
				}
				// The later String.format with the table name turns '%%s' into '%s', which
				// prepareInStatement then fills with the ID condition; without recursion there is
				// no format step, so a single '%s' is written. Example: '... FROM %s r) templ ...
				// WHERE (%%s)' becomes '... FROM' plus the recursion table name plus ' r) templ
				// ... WHERE (%s)'.
				sb.append(" WHERE (%%s)");
			} else {
				sb.append(" WHERE (%s)");
			}

			if (addWhere != null && addWhere.length() > 0) {
				sb.append(" AND ").append(addWhere);
			}
			// This exclusion keeps instances whose base template equals their template out of the
			// second pass, since the first pass already found them by template ID.
			if (modified) {
				sb.append(" AND NOT (i.").append(SQLConstants.COL_INSTANCE_BASE_TEMPLATE_ID[0]);
				sb.append("=i.").append(SQLConstants.COL_INSTANCE_TEMPLATE_ID[0]);
				sb.append(" AND i.").append(SQLConstants.COL_INSTANCE_BASE_TEMPLATE_ID[1]);
				sb.append("=i.").append(SQLConstants.COL_INSTANCE_TEMPLATE_ID[1]).append(")");
			}

			int startIndex = 0;
			int rtIndex = 0;
			int endIndex = templateIds.length;
			String stmtString = sb.toString();
			// In recursive mode the table switches once startIndex reaches the end index stored
			// with the current table, and the text is re-formatted with that table's name; this
			// needs prepareInStatement to end its chunks where createRecTablesForEmbedded ended
			// them. On the first round endIndex is the array length, so the first table is taken.
			while (startIndex < templateIds.length) {
				if (recTables != null) {
					if (startIndex >= endIndex)
						rtIndex++;
					final Pair<String, Integer> pair = recTables.get(rtIndex);
					endIndex = pair.getSecond();
					stmtString = String.format(sb.toString(), pair.getFirst());
				}

				Pair<PreparedStatement, Integer> prepStmt = helpRead.prepareInStatement(con, stmtString,
						highCol, lowCol, templateIds, startIndex);
				int currCount = prepStmt.getSecond() - startIndex;
				startIndex = prepStmt.getSecond();
				stmt = prepStmt.getFirst();
				stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_FILTERED_INSTANCE_IDS);

				// The IN condition binds two parameters per template ID, high and low, and comes
				// before the filter's where text, so filter values are bound after them. Example:
				// a chunk of 3 IDs uses parameters 1 to 6, and the first filter value goes to 7.
				int i = currCount * 2; // note: increment is 1 in loop ahead
				if (values != null) {
					for (Serializable value : values)
						stmt.setObject(++i, value);
				}

				rs = stmt.executeQuery();

				while (rs.next()) {
					UUID templateID = new UUID(rs.getLong(3), rs.getLong(4));
					// The key comes from highCol and lowCol, which the IN condition limits to
					// requested IDs, so the set always exists.
					result.get(templateID).add(new UUID(rs.getLong(1), rs.getLong(2)));
				}
				rs = txMgr.close(rs);
				stmt = txMgr.close(stmt);
			}

		} finally {
			txMgr.closeQuietly(rs, stmt);
		}
	}

	/**
	 * Follows the query scheme of integrateFilterAndAddIds but selects every column needed for an
	 * InstanceReference, left-joins the status table as ist and the parent EBP reference table as
	 * peir, and orders rows by instance key. Each row is filed under the requested template from
	 * highCol and lowCol, while its TemplateReference is looked up by the instance's own template
	 * ID in templRefs.
	 */
	protected void integrateFilterAndAddRefs( ExtendedConnection con, UUID[] templateIds,
			List<Pair<String, Integer>> recTables, SQLStatement filterStatement,
			Map<UUID, TemplateReference> templRefs, boolean modified, Map<UUID, Set<InstanceReference>> result )
			throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			List<Serializable> values = null;
			Map<String, Pair<String, String>> joinedTables = null;
			String addWhere = null;
			if (filterStatement != null) {
				filterStatement.addAlias(SQLConstants.TABLE_INSTANCE, "i");
				// ist and peir are the aliases this query gives the status and parent reference
				// tables, so a filter on them refers to the already joined tables.
				filterStatement.addAlias(SQLConstants.TABLE_INSTANCE_STATUS, "ist");
				filterStatement.addAlias(SQLConstants.TABLE_PARENT_EBP_INSTANCE_REFERENCE, "peir");
				filterStatement.addAlias(sqlConstants.TABLE_TEMPLATE, "ta");
				values = filterStatement.getValues();
				joinedTables = filterStatement.getJoinedTables();
				addWhere = filterStatement.getWhere();
			}
			String highCol, lowCol;
			if (recTables != null) {
				highCol = String.format("templ.%s", SQLConstants.COL_TEMPLATE_PK[0]);
				lowCol = String.format("templ.%s", SQLConstants.COL_TEMPLATE_PK[1]);
			} else if (modified) {
				highCol = String.format("i.%s", SQLConstants.COL_INSTANCE_BASE_TEMPLATE_ID[0]);
				lowCol = String.format("i.%s", SQLConstants.COL_INSTANCE_BASE_TEMPLATE_ID[1]);
			} else {
				highCol = String.format("i.%s", SQLConstants.COL_INSTANCE_TEMPLATE_ID[0]);
				lowCol = String.format("i.%s", SQLConstants.COL_INSTANCE_TEMPLATE_ID[1]);
			}

			StringBuilder sb = new StringBuilder();
			sb.append("SELECT DISTINCT i.").append(SQLConstants.COL_INSTANCE_ALL[SQLConstants.IDX_INSTANCE_ALL_LOG_ID_HIGH]);
			sb.append(", i.").append(SQLConstants.COL_INSTANCE_ALL[SQLConstants.IDX_INSTANCE_ALL_LOG_ID_LOW]);
			sb.append(", i.").append(SQLConstants.COL_INSTANCE_ALL[SQLConstants.IDX_INSTANCE_ALL_ID_HIGH]);
			sb.append(", i.").append(SQLConstants.COL_INSTANCE_ALL[SQLConstants.IDX_INSTANCE_ALL_ID_LOW]);
			sb.append(", i.").append(SQLConstants.COL_INSTANCE_ALL[SQLConstants.IDX_INSTANCE_ALL_INITIATOR_AGENT_ID]);
			sb.append(", i.").append(SQLConstants.COL_INSTANCE_ALL[SQLConstants.IDX_INSTANCE_ALL_INITIATOR_AGENT_NAME]);
			sb.append(", i.").append(SQLConstants.COL_INSTANCE_ALL[SQLConstants.IDX_INSTANCE_ALL_INITIATOR_ORG_POS_ID]);
			sb.append(", i.").append(SQLConstants.COL_INSTANCE_ALL[SQLConstants.IDX_INSTANCE_ALL_INITIATOR_ORG_POS_NAME]);
			sb.append(", i.").append(SQLConstants.COL_INSTANCE_ALL[SQLConstants.IDX_INSTANCE_ALL_INITIATOR_USER_SESSION_ID]);
			sb.append(", i.").append(SQLConstants.COL_INSTANCE_ALL[SQLConstants.IDX_INSTANCE_ALL_IS_MODIFIED]);
			sb.append(", i.").append(SQLConstants.COL_INSTANCE_ALL[SQLConstants.IDX_INSTANCE_ALL_NAME]);
			sb.append(", i.").append(SQLConstants.COL_INSTANCE_ALL[SQLConstants.IDX_INSTANCE_ALL_CREATION_TIME]);
			sb.append(", i.").append(SQLConstants.COL_INSTANCE_ALL[SQLConstants.IDX_INSTANCE_ALL_SUPERVISOR_AGENT_ID]);
			sb.append(", i.").append(SQLConstants.COL_INSTANCE_ALL[SQLConstants.IDX_INSTANCE_ALL_SUPERVISOR_AGENT_NAME]);
			sb.append(", i.").append(SQLConstants.COL_INSTANCE_ALL[SQLConstants.IDX_INSTANCE_ALL_SUPERVISOR_ORG_POS_ID]);
			sb.append(", i.").append(SQLConstants.COL_INSTANCE_ALL[SQLConstants.IDX_INSTANCE_ALL_SUPERVISOR_ORG_POS_NAME]);
			sb.append(", i.").append(SQLConstants.COL_INSTANCE_ALL[SQLConstants.IDX_INSTANCE_ALL_TEMPLATE_ID_HIGH]);
			sb.append(", i.").append(SQLConstants.COL_INSTANCE_ALL[SQLConstants.IDX_INSTANCE_ALL_TEMPLATE_ID_LOW]);
			sb.append(", ").append(highCol);
			sb.append(", ").append(lowCol);
			sb.append(", ist.").append(SQLConstants.COL_INSTANCESTATUS_EXECUTION_STATUS[0]);
			sb.append(", peir.").append(SQLConstants.COL_PARENTEBPINSTANCEREFERENCE_ALL[SQLConstants.IDX_PARENTEBPINSTANCEREFERENCE_ALL_PARENT_INSTANCE_ID_HIGH]);
			sb.append(", peir.").append(SQLConstants.COL_PARENTEBPINSTANCEREFERENCE_ALL[SQLConstants.IDX_PARENTEBPINSTANCEREFERENCE_ALL_PARENT_INSTANCE_ID_LOW]);
			// Both joins are LEFT OUTER, so an instance without status or parent reference still
			// yields a row with NULLs there; a NULL status is rejected below and NULL parent ID
			// halves read as 0.
			sb.append(" FROM ").append(SQLConstants.TABLE_INSTANCE).append(" i LEFT OUTER JOIN ");
			sb.append(SQLConstants.TABLE_INSTANCE_STATUS).append(" ist ON ist.").append(
					SQLConstants.COL_INSTANCESTATUS_PK[0]);
			sb.append("=i.").append(SQLConstants.COL_INSTANCE_ID[0]).append(" AND ist.").append(
					SQLConstants.COL_INSTANCESTATUS_PK[1]);
			sb.append("=i.").append(SQLConstants.COL_INSTANCE_ID[1]).append(" LEFT OUTER JOIN ");
			sb.append(SQLConstants.TABLE_PARENT_EBP_INSTANCE_REFERENCE);
			sb.append(" peir ON peir.").append(SQLConstants.COL_PARENTEBPINSTANCEREFERENCE_PK[0]);
			sb.append("=i.").append(SQLConstants.COL_INSTANCE_PK[0]);
			sb.append(" AND peir.").append(SQLConstants.COL_PARENTEBPINSTANCEREFERENCE_PK[1]);
			sb.append("=i.").append(SQLConstants.COL_INSTANCE_PK[1]);
			if (joinedTables != null && joinedTables.size() > 0) {
				for (Map.Entry<String, Pair<String, String>> joinedTable : joinedTables.entrySet()) {
					Pair<String, String> pair = joinedTable.getValue();
					sb.append(' ');
					sb.append(pair.getFirst());
					sb.append(' ');
					sb.append(joinedTable.getKey());
					sb.append(" ON ");
					sb.append(pair.getSecond());
				}
			}
			if (recTables != null) {
				sb.append(" JOIN (SELECT t.").append(SQLConstants.COL_TEMPLATE_PK[0]);
				sb.append(", t.").append(SQLConstants.COL_TEMPLATE_PK[1]);
				sb.append(", t.").append(SQLConstants.COL_TEMPLATE_PK[0]).append(" AS RefIDHigh, t.");
				sb.append(SQLConstants.COL_TEMPLATE_PK[1]).append(" AS RefIDLow FROM ");
				sb.append(sqlConstants.TABLE_TEMPLATE).append(" t UNION ALL SELECT r.").append(
						SQLConstants.COL_TEMPLATE_PK[0]);
				sb.append(", r.").append(SQLConstants.COL_TEMPLATE_PK[1]);
				sb.append(", r.").append(SQLConstants.COL_SUBPROCESS_REFERENCED_ID[0]).append(
						" AS RefIDHigh, r.");
				sb.append(SQLConstants.COL_SUBPROCESS_REFERENCED_ID[1]).append(
						" AS RefIDLow FROM %s r) templ ON ");
				if (modified) {
					sb.append("(templ.RefIDHigh=i.").append(SQLConstants.COL_INSTANCE_BASE_TEMPLATE_ID[0]);
					sb.append(" AND templ.RefIDLow=i.").append(SQLConstants.COL_INSTANCE_BASE_TEMPLATE_ID[1]).append(")");
				} else {
					sb.append("(templ.RefIDHigh=i.").append(SQLConstants.COL_INSTANCE_TEMPLATE_ID[0]);
					sb.append(" AND templ.RefIDLow=i.").append(SQLConstants.COL_INSTANCE_TEMPLATE_ID[1]).append(")");
				}
				sb.append(" WHERE (%%s)");
			} else {
				sb.append(" WHERE (%s)");
			}

			if (addWhere != null && addWhere.length() > 0) {
				sb.append(" AND ").append(addWhere);
			}
			if (modified) {
				sb.append(" AND NOT (i.").append(SQLConstants.COL_INSTANCE_BASE_TEMPLATE_ID[0]);
				sb.append("=i.").append(SQLConstants.COL_INSTANCE_TEMPLATE_ID[0]);
				sb.append(" AND i.").append(SQLConstants.COL_INSTANCE_BASE_TEMPLATE_ID[1]);
				sb.append("=i.").append(SQLConstants.COL_INSTANCE_TEMPLATE_ID[1]).append(")");
			}
			sb.append(" ORDER BY i.").append(SQLConstants.COL_INSTANCE_PK[0]);
			sb.append(", i.").append(SQLConstants.COL_INSTANCE_PK[1]);

			int startIndex = 0;
			int rtIndex = 0;
			int endIndex = templateIds.length;
			String stmtString = sb.toString();
			while (startIndex < templateIds.length) {
				if (recTables != null) {
					if (startIndex >= endIndex)
						rtIndex++;
					final Pair<String, Integer> pair = recTables.get(rtIndex);
					endIndex = pair.getSecond();
					stmtString = String.format(sb.toString(), pair.getFirst());
				}

				Pair<PreparedStatement, Integer> prepStmt = helpRead.prepareInStatement(con, stmtString,
						highCol, lowCol, templateIds, startIndex);
				int currCount = prepStmt.getSecond() - startIndex;
				startIndex = prepStmt.getSecond();
				stmt = prepStmt.getFirst();
				stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_FILTERED_INSTANCE_REFS);

				int i = currCount * 2; // note: increment is 1 in loop ahead
				if (values != null) {
					for (Serializable value : values)
						stmt.setObject(++i, value);
				}

				rs = stmt.executeQuery();

				// Positions in the select list built above, in the same order; a column added to
				// or moved in that list has to be mirrored here.
				final int IDX_LOG_ID_HIGH = 1;
				final int IDX_LOG_ID_LOW = 2;
				final int IDX_ID_HIGH = 3;
				final int IDX_ID_LOW = 4;
				final int IDX_INITIATOR_AGENT_ID = 5;
				final int IDX_INITIATOR_AGENT_NAME = 6;
				final int IDX_INITIATOR_ORG_POS_ID = 7;
				final int IDX_INITIATOR_ORG_POS_NAME = 8;
				final int IDX_INITIATOR_USER_SESSION_ID = 9;
				final int IDX_IS_MODIFIED = 10;
				final int IDX_NAME = 11;
				final int IDX_CREATION_TIME = 12;
				final int IDX_SUPERVISOR_AGENT_ID = 13;
				final int IDX_SUPERVISOR_AGENT_NAME = 14;
				final int IDX_SUPERVISOR_ORG_POS_ID = 15;
				final int IDX_SUPERVISOR_ORG_POS_NAME = 16;
				final int IDX_TEMPLATE_ID_HIGH = 17;
				final int IDX_TEMPLATE_ID_LOW = 18;
				final int IDX_TOPLEVEL_TEMPLATE_ID_HIGH = 19;
				final int IDX_TOPLEVEL_TEMPLATE_ID_LOW = 20;
				final int IDX_EXECUTION_STATUS = 21;
				final int IDX_PARENT_ID_HIGH = 22;
				final int IDX_PARENT_ID_LOW = 23;

				while (rs.next()) {
					UUID logID = new UUID(rs.getLong(IDX_LOG_ID_HIGH), rs.getLong(IDX_LOG_ID_LOW));
					// Plugin data and user attributes are fetched by separate helpRead calls for
					// each row, keyed by the log ID.
					Pair<Map<String, Set<String>>, Map<String, PluginData>> pluginData = helpRead.getInstancePluginData(logID, pmFactory);
					Map<String, String> userAttributes = helpRead.getInstanceUserAttributes(logID);
					UUID id = new UUID(rs.getLong(IDX_ID_HIGH), rs.getLong(IDX_ID_LOW));
					String name = SQLTools.getString(rs, IDX_NAME);
					boolean isModified = rs.getBoolean(IDX_IS_MODIFIED);
					QualifiedAgent initAgent = QualifiedAgent.create(rs.getLong(IDX_INITIATOR_AGENT_ID), SQLTools
							.getString(rs, IDX_INITIATOR_AGENT_NAME), rs.getLong(IDX_INITIATOR_ORG_POS_ID),
							SQLTools.getString(rs, IDX_INITIATOR_ORG_POS_NAME), SQLTools.getString(rs,
									IDX_INITIATOR_USER_SESSION_ID, null));
					long creation = rs.getLong(IDX_CREATION_TIME);
					QualifiedAgent supAgent = QualifiedAgent.create(rs.getLong(IDX_SUPERVISOR_AGENT_ID), SQLTools
							.getString(rs, IDX_SUPERVISOR_AGENT_NAME), rs.getLong(IDX_SUPERVISOR_ORG_POS_ID),
							SQLTools.getString(rs, IDX_SUPERVISOR_ORG_POS_NAME));
					UUID templateID = new UUID(rs.getLong(IDX_TEMPLATE_ID_HIGH), rs.getLong(IDX_TEMPLATE_ID_LOW));
					UUID tpTemplId = new UUID(rs.getLong(IDX_TOPLEVEL_TEMPLATE_ID_HIGH), rs
							.getLong(IDX_TOPLEVEL_TEMPLATE_ID_LOW));

					// The instance's own template ID can differ from the requested template, for a
					// modified instance or one of an embedded child template, so it has to be
					// among the references the caller gathered; otherwise
					// IllegalArgumentException.
					TemplateReference templRef = templRefs.get(templateID);
					if (null == templRef) {
						String msg = "TemplateReference with %s for instance ID %s not found!";
						msg = String.format(msg, templateID, id);
						throw new IllegalArgumentException(msg);
					}

					// getLong returns 0 for SQL NULL, which the outer join gives when there is no
					// parent reference; parentID is set only when both halves are non-zero.
					long parentIDHigh = rs.getLong(IDX_PARENT_ID_HIGH);
					long parentIDLow = rs.getLong(IDX_PARENT_ID_LOW);
					UUID parentID = null;
					if (parentIDHigh != 0 && parentIDLow != 0) {
						parentID = new UUID(parentIDHigh, parentIDLow);
					}

					// wasNull separates a missing status row, NULL from the outer join, from a
					// real status code, which is then mapped by InstanceExecutionStatus.valueOf.
					int executionStatus = rs.getInt(IDX_EXECUTION_STATUS);
					if (rs.wasNull()) {
						String msg = String.format("InstanceStatus with ID %s not found!", id);
						throw new IllegalArgumentException(msg);
					}
					ProcessConstants.InstanceExecutionStatus execStatus = ProcessConstants.InstanceExecutionStatus
							.valueOf(executionStatus);

					InstanceReference instRef = pmFactory.createInstanceReference(id, logID, name, isModified,
							templRef, supAgent, initAgent, creation, parentID, execStatus, pluginData.getFirst(),
							pluginData.getSecond(), userAttributes);
					// tpTemplId is read from highCol and lowCol, which the IN condition limits to
					// requested IDs, so the caller has a set for it.
					result.get(tpTemplId).add(instRef);
				}
				rs = txMgr.close(rs);
				stmt = txMgr.close(stmt);
			}
		} finally {
			txMgr.closeQuietly(rs, stmt);
		}
	}
}
