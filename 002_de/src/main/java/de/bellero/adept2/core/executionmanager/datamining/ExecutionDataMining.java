/*
 * Counts execution-history events within recent time windows by querying the process manager's SQL
 * storage directly. The constructor reaches that storage through the process manager's MBean,
 * keeps its transaction manager and refuses to build unless the ExecutionHistory table is visible
 * through it. Both count methods follow the same path: they map the requested state changes to
 * byte codes, build one SQL COUNT query that joins history rows to instance and template tables
 * and filters by node or instance type, then run it once per timespan inside one transaction. The
 * result is an array parallel to the timespans, where -1 marks a window that was skipped, failed
 * or returned no row.
 */
package de.bellero.adept2.core.executionmanager.datamining;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.core.executionmanager.ExecutionManagerMXBean;
import de.bellero.adept2.core.logmanager.defaultimplementation.DefaultExecutionHistoryMXBean;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistory;
import de.bellero.adept2.core.processmanager.ProcessManager;
import de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic.SQLConstants;
import de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic.SqlPmMXBean;
import de.bellero.adept2.core.transactionmanager.defaultimplementation.ThreadTxManager;
import de.bellero.adept2.model.jmx.MBeanProvider;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.StringTools;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;

/**
 * Runs as a sub-service of the given service; the service field used for method entry and exit
 * logging and the logger both come from the superclass.
 */
public class ExecutionDataMining extends AbstractSubService<AbstractADEPT2Service> implements ExecutionManagerMXBean {

	/**
	 * Transaction manager of the process manager's SQL storage, so every query here runs against
	 * that database and has to share its transaction handling.
	 */
	protected final ThreadTxManager txMgr;

	/**
	 * Accepts only a process manager that is an MBeanProvider whose MBean is a SqlPmMXBean. The
	 * three checks run in that order, and each failure aborts with a message naming both services.
	 */
	public ExecutionDataMining(AbstractADEPT2Service em, ProcessManager pm) throws AbortServiceException {
		super(em);
		if (!(pm instanceof MBeanProvider)) {
			String msg = "The process manager '%s' (%s) is no MBeanProvider (%s). Cannot create data mining for execution manager '%s' (%s).";
			msg = String.format(msg, Arrays.toString(pm.getURIs()), pm.getClass(), SqlPmMXBean.class.getSimpleName(),
					Arrays.toString(em.getURIs()), em.getClass());
			throw new AbortServiceException(msg);
		}
		Object mbean = ((MBeanProvider) pm).getMBean();
		if (null == mbean) {
			String msg = "The process manager '%s' (%s) does not provide an MBean (%s). Cannot create data mining for execution manager '%s' (%s).";
			msg = String.format(msg, Arrays.toString(pm.getURIs()), pm.getClass(), SqlPmMXBean.class.getSimpleName(),
					Arrays.toString(em.getURIs()), em.getClass());
			throw new AbortServiceException(msg);
		}
		if (!(mbean instanceof SqlPmMXBean)) {
			String msg = "The process manager '%s' (%s) does not provide an %s. Cannot create data mining for execution manager '%s' (%s).";
			msg = String.format(msg, Arrays.toString(pm.getURIs()), pm.getClass(), SqlPmMXBean.class.getSimpleName(),
					Arrays.toString(em.getURIs()), em.getClass());
			throw new AbortServiceException(msg);
		}

		// Assigned only after the MBean checks pass, so the final field is never set from an
		// unsuitable provider.
		txMgr = ((SqlPmMXBean) mbean).getStorageTxManager();
		try {
			// The transaction is opened only to probe the schema; the finally block closes it
			// whether the probe passes, throws the abort or fails with SQL.
			ExtendedConnection conn = txMgr.startTransaction(false);
			try {
				if (!conn.tableExists("ExecutionHistory")) {
					String msg = "Cannot create data mining for execution manager since the log manager does not use the same database as the process manager.";
					throw new AbortServiceException(msg);
				}
			} finally {
				txMgr.closeTransaction();
			}
		} catch (SQLException sqle) {
			String msg = "Cannot create data mining for execution manager since there are problems accessing the database of the process manager '%s' (%s).";
			throw new AbortServiceException(String.format(msg, Arrays.toString(pm.getURIs()), pm.getClass()));
		}
	}

	/**
	 * Counts ExecutionHistory rows for nodes of the given type whose state change matches one of
	 * stateChanges, once for each timespan given in seconds before now. Entry i of the result
	 * belongs to timespans[i].
	 */
	@Override
	public long[] getCountNodeStateChange(long[] timespans, int nodeType, ExecutionHistory.StateChange... stateChanges) {
		ArgChecks.notNull(timespans, "timespans");
		service.logMethodEntry("ExecutionDataMining.getCountNodeStateChange()", null, "method entry");
		try {
			// Every slot starts at -1, so a window that is skipped, fails or returns no row keeps
			// -1 without further handling.
			long[] ret = new long[timespans.length];
			for (int i = 0, max = ret.length; i < max; i++) {
				ret[i] = -1;
			}

			Collection<Byte> codes = DefaultExecutionHistoryMXBean.getNodeCodes(stateChanges);
			// When no state change maps to a node code, no query is run and every entry stays -1.
			if (0 < codes.size()) {
				// History rows join their instance by log ID, then the template node by high and
				// low template ID plus node ID.
				StringBuilder sb = new StringBuilder("SELECT COUNT(*) FROM ");
				sb.append("ExecutionHistory").append(" eh");
				sb.append(" JOIN ").append(SQLConstants.TABLE_PM_INSTANCE).append(" i ON eh.");
				sb.append("instanceLogID").append("=i.");
				sb.append(SQLConstants.COL_INSTANCE_ALL[SQLConstants.IDX_INSTANCE_ALL_LOG_ID]);
				sb.append(" JOIN ").append(SQLConstants.TABLE_PM_EBP).append(" ebp ON i.");
				sb.append(SQLConstants.COL_INSTANCE_ALL[SQLConstants.IDX_INSTANCE_ALL_TEMPLATE_ID_HIGH]).append('=');
				sb.append("ebp.").append(SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[SQLConstants.IDX_EXECUTABLEBUSINESSPROCESS_ALL_TEMPLATE_ID_HIGH]).append(" AND i.");
				sb.append(SQLConstants.COL_INSTANCE_ALL[SQLConstants.IDX_INSTANCE_ALL_TEMPLATE_ID_LOW]).append('=');
				sb.append("ebp.").append(SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[SQLConstants.IDX_EXECUTABLEBUSINESSPROCESS_ALL_TEMPLATE_ID_LOW]);
				sb.append(" AND eh.").append("nodeID").append('=');
				sb.append("ebp.").append(SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[SQLConstants.IDX_EXECUTABLEBUSINESSPROCESS_ALL_NODE_ID]);
				// Outer joins keep nodes that have no matching activity or subprocess row, so such
				// nodes are still counted unless the node-type filter excludes them.
				sb.append(" LEFT OUTER JOIN ").append(SQLConstants.TABLE_PM_ACTIVITY).append(" act ON ebp.");
				sb.append(SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[SQLConstants.IDX_EXECUTABLEBUSINESSPROCESS_ALL_TEMPLATE_ID_HIGH]).append("=act.");
				sb.append(SQLConstants.COL_ACTIVITY_ALL[SQLConstants.IDX_ACTIVITY_ALL_TEMPLATE_ID_HIGH]).append(" AND ebp.");
				sb.append(SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[SQLConstants.IDX_EXECUTABLEBUSINESSPROCESS_ALL_TEMPLATE_ID_LOW]).append("=act.");
				sb.append(SQLConstants.COL_ACTIVITY_ALL[SQLConstants.IDX_ACTIVITY_ALL_TEMPLATE_ID_LOW]).append(" AND ebp.");
				sb.append(SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[SQLConstants.IDX_EXECUTABLEBUSINESSPROCESS_ALL_NODE_ID]).append("=act.");
				sb.append(SQLConstants.COL_ACTIVITY_ALL[SQLConstants.IDX_ACTIVITY_ALL_NODE_ID]);
				sb.append(" LEFT OUTER JOIN ").append(SQLConstants.TABLE_PM_SUBPROCESS).append(" sp ON ebp.");
				sb.append(SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[SQLConstants.IDX_EXECUTABLEBUSINESSPROCESS_ALL_TEMPLATE_ID_HIGH]).append("=sp.");
				sb.append(SQLConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_TEMPLATE_ID_HIGH]).append(" AND ebp.");
				sb.append(SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[SQLConstants.IDX_EXECUTABLEBUSINESSPROCESS_ALL_TEMPLATE_ID_LOW]).append("=sp.");
				sb.append(SQLConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_TEMPLATE_ID_LOW]).append(" AND ebp.");
				sb.append(SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[SQLConstants.IDX_EXECUTABLEBUSINESSPROCESS_ALL_NODE_ID]).append("=sp.");
				sb.append(SQLConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_NODE_ID]);
				// The first placeholder is the timestamp lower bound; the code equalities follow
				// inside the parentheses.
				sb.append(" WHERE eh.").append("timestamp").append(">=? AND (");

				// trailingChars is the number of characters to cut from the end of the SQL. After
				// the code conditions and closing parenthesis are appended it is 0, so the first
				// delete removes nothing.
				int trailingChars = 5;
				// The codes go first in params because their placeholders come before those added
				// by the node-type filter; binding follows list order.
				List<Object> params = new ArrayList<>(codes.size() + 18);
				params.addAll(codes);
				if (0 < codes.size()) {
					sb.append(StringTools.repeat(DefaultExecutionHistoryMXBean.STATE_CHANGE_EQUALITY, " OR ",
							codes.size()));
					sb.append(')');
					trailingChars = 0;
				}
				sb.delete(sb.length() - trailingChars, sb.length());
				// The helper may add placeholders and their values to params and returns how many
				// trailing characters of sb to remove; null means none.
				Integer chars = SqlPmMXBean.appendWhereForNodeType(sb, nodeType, params);
				if (null == chars) {
					trailingChars = 0;
				} else {
					trailingChars = chars.intValue();
				}
				sb.delete(sb.length() - trailingChars, sb.length());

				ExtendedConnection con = null;
				PreparedStatement pstmt = null;
				ResultSet rs = null;
				String sql = sb.toString();
				try {
					// One transaction covers all windows; each window prepares and closes its own
					// statement inside it.
					con = txMgr.startTransaction(true);
					for (int i = 0; i < ret.length; i++) {
						// A zero or negative timespan is not queried and yields -1.
						if (0 < timespans[i]) {
							try {
								pstmt = con.prepareStatement(sql);
								// Timespans are seconds: with timespans[i] = 3600 the bound is now
								// minus 3,600,000 ms, counting events of the last hour. The bound
								// is bound with a UTC calendar.
								Timestamp since = new Timestamp(System.currentTimeMillis() - timespans[i] * 1000);
								pstmt.setTimestamp(1, since, JDBCTools.createUTCCalendar());
								// Position 1 holds the timestamp, so the remaining values start at
								// 2 in the order they sit in params.
								int pos = 2;
								// Only Byte, Integer, Boolean and String values are bound, so the
								// node-type filter must add values of these types to keep
								// positions aligned with the placeholders.
								for (Object param : params) {
									if (param instanceof Byte) {
										pstmt.setByte(pos++, (Byte) param);
									} else if (param instanceof Integer) {
										pstmt.setInt(pos++, (Integer) param);
									} else if (param instanceof Boolean) {
										pstmt.setBoolean(pos++, (Boolean) param);
									} else if (param instanceof String) {
										pstmt.setString(pos++, (String) param);
									}
								}
								rs = pstmt.executeQuery();
								if (rs.next()) {
									// COUNT(*) is read as an int and widened into the long result
									// slot.
									ret[i] = rs.getInt(1);
								} else {
									ret[i] = -1;
									String msg = "Counting nodes with specific types in specific states in the last %,d, seconds did not return a result. There may be a problem with the query '%s'.";
									msg = String.format(msg, timespans[i], sql);
									logger.warning(msg);
								}
							} catch (SQLException sqle) {
								String msg = "Problems determining the amount of nodes with specific types in specific node states in the last %,d seconds. Ignoring request for this timespan.";
								msg = String.format(msg, timespans[i]);
								logger.log(Level.WARNING, msg, sqle);
							} finally {
								// Both handles are reset from what close returns, so the later
								// finish and close calls receive whatever is left after the loop.
								rs = txMgr.close(rs);
								pstmt = txMgr.close(pstmt);
							}
						} else {
							ret[i] = -1;
						}
					}
					// Finishing happens only after the whole loop succeeds; an exception from
					// starting or finishing skips it and goes to the warning below.
					txMgr.finishTransaction(rs, pstmt);
				} catch (SQLException sqle) {
					String msg = "Handling a read-only transaction for counting nodes with specific types in specific node states failed.";
					logger.log(Level.WARNING, msg, sqle);
				} finally {
					// Runs on every path, so the transaction opened for the loop is always closed.
					txMgr.closeTransaction(rs, pstmt);
				}
			}

			return ret;
		} finally {
			service.logMethodExit("method exit");
		}
	}

	/**
	 * Counts ExecutionHistory rows for instances whose execution status change matches one of
	 * stateChanges, limited by the instType bit mask, once for each timespan given in seconds
	 * before now. Unqueried, failed or empty windows give -1.
	 */
	@Override
	public long[] getCountInstanceExecutionStatusChange(long[] timespans, int instType,
			ExecutionHistory.StateChange... stateChanges) {
		ArgChecks.notNull(timespans, "timespans");
		service.logMethodEntry("ExecutionDataMining.getCountInstanceExecutionStatusChange()", null, "method entry");
		try {
			long[] ret = new long[timespans.length];
			for (int i = 0, max = ret.length; i < max; i++) {
				ret[i] = -1;
			}

			// With no instance code for the given state changes, no query runs and all entries
			// stay -1.
			Collection<Byte> codes = DefaultExecutionHistoryMXBean.getInstanceCodes(stateChanges);
			if (0 < codes.size()) {
				// params collects only the instance-type filter values; the codes are bound
				// separately after them.
				List<Object> params = new ArrayList<>();
				StringBuilder join = new StringBuilder();
				join.append(" JOIN ").append(SQLConstants.TABLE_PM_INSTANCE).append(" i ON eh.");
				join.append("instanceLogID").append("=i.");
				join.append(SQLConstants.COL_INSTANCE_ALL[SQLConstants.IDX_INSTANCE_ALL_LOG_ID]);
				// Outer join to the parent reference by the instance's high and low log ID;
				// instances without a parent get NULL eir columns.
				join.append(" LEFT OUTER JOIN ").append(SQLConstants.TABLE_PM_PARENT_EBP_INSTANCE_REFERENCE);
				join.append(" eir ON i.").append(SQLConstants.COL_INSTANCE_ALL[SQLConstants.IDX_INSTANCE_ALL_LOG_ID_HIGH]).append("=eir.");
				join.append(SQLConstants.COL_PARENTEBPINSTANCEREFERENCE_ALL[SQLConstants.IDX_PARENTEBPINSTANCEREFERENCE_ALL_INSTANCE_LOG_ID_HIGH]).append(" AND i.");
				join.append(SQLConstants.COL_INSTANCE_ALL[SQLConstants.IDX_INSTANCE_ALL_LOG_ID_LOW]).append("=eir.");
				join.append(SQLConstants.COL_PARENTEBPINSTANCEREFERENCE_ALL[SQLConstants.IDX_PARENTEBPINSTANCEREFERENCE_ALL_INSTANCE_LOG_ID_LOW]);
				// par is the parent instance, and ebp is the parent's template node that eir
				// names, which lets sp describe the subprocess node that created the child.
				join.append(" LEFT OUTER JOIN ").append(SQLConstants.TABLE_PM_INSTANCE).append(" par ON eir.");
				join.append(SQLConstants.COL_PARENTEBPINSTANCEREFERENCE_ALL[SQLConstants.IDX_PARENTEBPINSTANCEREFERENCE_ALL_PARENT_INSTANCE_ID_HIGH]).append("=par.");
				join.append(SQLConstants.COL_INSTANCE_ALL[SQLConstants.IDX_INSTANCE_ALL_ID_HIGH]).append(" AND eir.");
				join.append(SQLConstants.COL_PARENTEBPINSTANCEREFERENCE_ALL[SQLConstants.IDX_PARENTEBPINSTANCEREFERENCE_ALL_PARENT_INSTANCE_ID_LOW]).append("=par.");
				join.append(SQLConstants.COL_INSTANCE_ALL[SQLConstants.IDX_INSTANCE_ALL_ID_LOW]);
				join.append(" LEFT OUTER JOIN ").append(SQLConstants.TABLE_PM_EBP).append(" ebp ON par.");
				join.append(SQLConstants.COL_INSTANCE_ALL[SQLConstants.IDX_INSTANCE_ALL_TEMPLATE_ID_HIGH]).append('=');
				join.append("ebp.").append(SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[SQLConstants.IDX_EXECUTABLEBUSINESSPROCESS_ALL_TEMPLATE_ID_HIGH]).append(" AND par.");
				join.append(SQLConstants.COL_INSTANCE_ALL[SQLConstants.IDX_INSTANCE_ALL_TEMPLATE_ID_LOW]).append('=');
				join.append("ebp.").append(SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[SQLConstants.IDX_EXECUTABLEBUSINESSPROCESS_ALL_TEMPLATE_ID_LOW]).append(" AND eir.");
				join.append(SQLConstants.COL_PARENTEBPINSTANCEREFERENCE_ALL[SQLConstants.IDX_PARENTEBPINSTANCEREFERENCE_ALL_NODE_ID]).append('=');
				join.append("ebp.").append(SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[SQLConstants.IDX_EXECUTABLEBUSINESSPROCESS_ALL_NODE_ID]);
				// sp holds the subprocess settings of that parent node; all of these joins are
				// outer, so top-level instances keep their rows.
				join.append(" LEFT OUTER JOIN ").append(SQLConstants.TABLE_PM_SUBPROCESS).append(" sp ON ebp.");
				join.append(SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[SQLConstants.IDX_EXECUTABLEBUSINESSPROCESS_ALL_TEMPLATE_ID_HIGH]).append("=sp.");
				join.append(SQLConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_TEMPLATE_ID_HIGH]).append(" AND ebp.");
				join.append(SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[SQLConstants.IDX_EXECUTABLEBUSINESSPROCESS_ALL_TEMPLATE_ID_LOW]).append("=sp.");
				join.append(SQLConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_TEMPLATE_ID_LOW]).append(" AND ebp.");
				join.append(SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[SQLConstants.IDX_EXECUTABLEBUSINESSPROCESS_ALL_NODE_ID]).append("=sp.");
				join.append(SQLConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_NODE_ID]);

				StringBuilder where = new StringBuilder();
				// instance type bit mask; all seven bits set means no restriction
				if (0 < instType && 0x7f != (0x7f & instType)) {
					where.append('(');
					// Bit 1 matches instances with no parent reference.
					if (0 != (1 & instType)) {
						where.append("eir.");
						where.append(SQLConstants.COL_PARENTEBPINSTANCEREFERENCE_ALL[SQLConstants.IDX_PARENTEBPINSTANCEREFERENCE_ALL_INSTANCE_LOG_ID_HIGH]).append(" IS NULL OR ");
					}
					// Each bit adds three AND-ed equalities followed by OR; AND binds tighter than
					// OR, so each triple acts as one alternative. Bits 4, 8 and 2 select embedded,
					// referenced and fork subprocesses with the var-par flag false; 0x10, 0x20 and
					// 0x40 select the same kinds with it true.
					if (0 != (4 & instType)) {
						where.append("ebp.");
						where.append(SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[SQLConstants.IDX_EXECUTABLEBUSINESSPROCESS_ALL_TYPE]).append("=? AND sp.");
						// Each value is added right after its placeholder is appended, so params
						// keeps the placeholder order; the bits are tested in the order 1, 4, 8,
						// 2, 0x10, 0x20, 0x40, which fixes that order.
						params.add(Integer.valueOf(SQLConstants.EBP_TYPE_SUBPROCESS));
						where.append(SQLConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_TYPE]).append("=? AND sp.");
						params.add(Integer.valueOf(SQLConstants.SUBPROCESS_TYPE_EMBEDDED));
						where.append(SQLConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_IS_VAR_PAR]).append("=? OR ");
						params.add(Boolean.FALSE);
					}
					if (0 != (8 & instType)) {
						where.append("ebp.");
						where.append(SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[SQLConstants.IDX_EXECUTABLEBUSINESSPROCESS_ALL_TYPE]).append("=? AND sp.");
						params.add(Integer.valueOf(SQLConstants.EBP_TYPE_SUBPROCESS));
						where.append(SQLConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_TYPE]).append("=? AND sp.");
						params.add(Integer.valueOf(SQLConstants.SUBPROCESS_TYPE_REFERENCED));
						where.append(SQLConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_IS_VAR_PAR]).append("=? OR ");
						params.add(Boolean.FALSE);
					}
					if (0 != (2 & instType)) {
						where.append("ebp.");
						where.append(SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[SQLConstants.IDX_EXECUTABLEBUSINESSPROCESS_ALL_TYPE]).append("=? AND sp.");
						params.add(Integer.valueOf(SQLConstants.EBP_TYPE_SUBPROCESS));
						where.append(SQLConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_TYPE]).append("=? AND sp.");
						params.add(Integer.valueOf(SQLConstants.SUBPROCESS_TYPE_FORK));
						where.append(SQLConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_IS_VAR_PAR]).append("=? OR ");
						params.add(Boolean.FALSE);
					}
					// Example: instType 0x11 gives "(eir.<log-id-high> IS NULL OR ebp.<type>=? AND
					// sp.<type>=? AND sp.<var-par>=?)" with params [EBP_TYPE_SUBPROCESS,
					// SUBPROCESS_TYPE_EMBEDDED, TRUE].
					if (0 != (0x10 & instType)) {
						where.append("ebp.");
						where.append(SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[SQLConstants.IDX_EXECUTABLEBUSINESSPROCESS_ALL_TYPE]).append("=? AND sp.");
						params.add(Integer.valueOf(SQLConstants.EBP_TYPE_SUBPROCESS));
						where.append(SQLConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_TYPE]).append("=? AND sp.");
						params.add(Integer.valueOf(SQLConstants.SUBPROCESS_TYPE_EMBEDDED));
						where.append(SQLConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_IS_VAR_PAR]).append("=? OR ");
						params.add(Boolean.TRUE);
					}
					if (0 != (0x20 & instType)) {
						where.append("ebp.");
						where.append(SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[SQLConstants.IDX_EXECUTABLEBUSINESSPROCESS_ALL_TYPE]).append("=? AND sp.");
						params.add(Integer.valueOf(SQLConstants.EBP_TYPE_SUBPROCESS));
						where.append(SQLConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_TYPE]).append("=? AND sp.");
						params.add(Integer.valueOf(SQLConstants.SUBPROCESS_TYPE_REFERENCED));
						where.append(SQLConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_IS_VAR_PAR]).append("=? OR ");
						params.add(Boolean.TRUE);
					}
					if (0 != (0x40 & instType)) {
						where.append("ebp.");
						where.append(SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[SQLConstants.IDX_EXECUTABLEBUSINESSPROCESS_ALL_TYPE]).append("=? AND sp.");
						params.add(Integer.valueOf(SQLConstants.EBP_TYPE_SUBPROCESS));
						where.append(SQLConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_TYPE]).append("=? AND sp.");
						params.add(Integer.valueOf(SQLConstants.SUBPROCESS_TYPE_FORK));
						where.append(SQLConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_IS_VAR_PAR]).append("=? OR ");
						params.add(Boolean.TRUE);
					}
					where.delete(where.length() - 4, where.length()); // remove the last " OR "
					where.append(')');
				}

				ExtendedConnection con = null;
				PreparedStatement pstmt = null;
				ResultSet rs = null;
				try {
					con = txMgr.startTransaction(true);
					// One equality per code joined by OR; the codes are bound after all
					// instance-type values because these conditions come after the type filter in
					// where.
					String conditions = StringTools.repeat(DefaultExecutionHistoryMXBean.STATE_CHANGE_EQUALITY,
							" OR ", codes.size());
					// The type filter is optional, so " AND " is added only when it is present;
					// otherwise where holds only the code conditions.
					if (0 < where.length()) {
						where.append(" AND ");
					}
					where.append('(');
					where.append(conditions);
					where.append(')');
					for (int i = 0; i < ret.length; i++) {
						if (0 < timespans[i]) {
							try {
								// INSTANCE_QUERY takes the WHERE conditions first and the joins
								// second as format arguments.
								String sql = String.format(DefaultExecutionHistoryMXBean.INSTANCE_QUERY,
										where.toString(), join.toString());
								pstmt = con.prepareStatement(sql);
								Timestamp since = new Timestamp(System.currentTimeMillis() - timespans[i] * 1000);
								pstmt.setTimestamp(1, since, JDBCTools.createUTCCalendar());
								// Position 1 is the timestamp bound, then the type-filter values
								// in list order, then the codes, matching the order of
								// placeholders in where.
								int pos = 2;
								for (Object param : params) {
									if (param instanceof Boolean) {
										pstmt.setBoolean(pos++, (Boolean) param);
									} else if (param instanceof Integer) {
										pstmt.setInt(pos++, (Integer) param);
									}
								}
								for (Byte code : codes) {
									pstmt.setByte(pos++, code);
								}
								rs = pstmt.executeQuery();
								if (rs.next()) {
									// COUNT(*) is read as an int and stored as a long.
									ret[i] = rs.getInt(1);
								} else {
									ret[i] = -1;
									String msg = "Counting instances with specific types in specific execution statuses in the last %,d, seconds did not return a result. There may be a problem with the query '%s'.";
									msg = String.format(msg, timespans[i], sql);
									logger.warning(msg);
								}
							} catch (SQLException sqle) {
								String msg = "Problems determining the amount of instances with specific types in specific execution statuses in the last %,d seconds. Ignoring request for this timespan.";
								msg = String.format(msg, timespans[i]);
								logger.log(Level.WARNING, msg, sqle);
							} finally {
								rs = txMgr.close(rs);
								pstmt = txMgr.close(pstmt);
							}
						} else {
							ret[i] = -1;
						}
					}
					// Reached only if the loop completes; an SQLException from starting or
					// finishing is logged below instead of reaching the caller.
					txMgr.finishTransaction(rs, pstmt);
				} catch (SQLException sqle) {
					String msg = "Handling a read-only transaction for counting instances with specific types in specific execution statuses failed.";
					logger.log(Level.WARNING, msg, sqle);
				} finally {
					txMgr.closeTransaction(rs, pstmt);
				}
			}

			// Entry i holds the count for timespans[i] or -1.
			return ret;
		} finally {
			service.logMethodExit("method exit");
		}
	}
}
