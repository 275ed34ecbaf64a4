/*
 * Counts rows in the SQL instance storage in two ways: node instances filtered by node state and
 * node type, and instances filtered by execution status and by how they were started. Each count
 * method builds one SELECT COUNT(*) statement in a StringBuilder. It collects the placeholder
 * values in a parallel list, in the exact order the question marks appear, then binds them and
 * runs the query in a transaction from the instance storage's transaction manager. Type filters
 * are bit flags, and appendWhereForNodeType, which is public and static, writes the node-type part
 * into a caller's builder and parameter list. Both counts return -1 when the query yields no row
 * or raises an SQLException, which is logged rather than thrown.
 */
package de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.core.processmanager.ProcessManagerMXBean;
import de.bellero.adept2.core.processmanager.sqlprocessmanager.SQLProcessManager;
import de.bellero.adept2.core.transactionmanager.defaultimplementation.ThreadTxManager;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.util.ArrayTools;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * MX Bean for the ProcessManager
 */
public class SqlPmMXBean extends AbstractSubService<SQLProcessManager> implements ProcessManagerMXBean {

    /**
     * Instance storage that supplies the transaction manager and the per-storage SQL constants
     * (the ebp, activity and subprocess table names) that both queries depend on; it is set once
     * in the constructor.
     */
    protected final SQLInstanceStorage sis;

    /**
     * Passes the process manager to the sub-service base, where the methods reach it through the
     * service field for entry and exit logging; the storage is kept for queries and transactions.
     */
    public SqlPmMXBean(SQLProcessManager pm, SQLInstanceStorage sis) {
        super(pm);
        this.sis = sis;
    }

    /**
     * Returns the same transaction manager the count queries use, read from the storage's txMgr
     * field on each call.
     */
    public ThreadTxManager getStorageTxManager() {
        return this.sis.txMgr;
    }

    /**
     * Counts node instance rows whose node state and instance status match the requested states,
     * optionally narrowed by the nodeType bit flags. Each node instance is joined to its instance,
     * that instance's status row and its template node, then left-joined to activity and
     * subprocess details for the type filter. Parameters are collected in text order and bound
     * after the statement is complete.
     */
    @Override
    public long getCountNodeState(int nodeType, NodeState... states) {
        service.logMethodEntry("SqlPmMXBean.getCountNodeState()", null, "method entry");

        try {
            // Stays -1 unless the query returns a row, so a failed count can be told apart from a
            // real zero.
            long ret = -1;
            // Holds placeholder values in the order their question marks are appended; only
            // Integer and Boolean values are ever added, matching the two bind branches below.
            List<Object> params = new ArrayList<Object>();

            StringBuilder sb = new StringBuilder();
            sb.append("SELECT COUNT(*) FROM ");
            // Node instance rows are matched to their instance through the two-part (high and low)
            // instance log id; these inner joins drop any node row without a matching instance.
            sb.append(SQLConstants.TABLE_NODE_INSTANCE_DATA).append(" nid JOIN ");

            sb.append(SQLConstants.TABLE_INSTANCE).append(" i ON nid.");
            sb.append(SQLConstants.COL_NODEINSTANCEDATA_ALL[SQLConstants.IDX_NODEINSTANCEDATA_ALL_INSTANCE_LOG_ID_HIGH]);
            sb.append("=i.");
            sb.append(SQLConstants.COL_INSTANCE_ALL[SQLConstants.IDX_INSTANCE_ALL_LOG_ID_HIGH]);
            sb.append(" AND nid.");
            sb.append(SQLConstants.COL_NODEINSTANCEDATA_ALL[SQLConstants.IDX_NODEINSTANCEDATA_ALL_INSTANCE_LOG_ID_LOW]);
            sb.append("=i.");
            sb.append(SQLConstants.COL_INSTANCE_ALL[SQLConstants.IDX_INSTANCE_ALL_LOG_ID_LOW]);
            sb.append(" JOIN ");

            // The status row is found by the instance's two-part id and supplies the execution
            // status tested in the WHERE clause.
            sb.append(SQLConstants.TABLE_INSTANCE_STATUS).append(" status ON i.");
            sb.append(SQLConstants.COL_INSTANCE_ALL[SQLConstants.IDX_INSTANCE_ALL_ID_HIGH]);
            sb.append("=status.");
            sb.append(SQLConstants.COL_INSTANCESTATUS_ALL[SQLConstants.IDX_INSTANCESTATUS_ALL_INSTANCE_ID_HIGH]);
            sb.append(" AND i.");
            sb.append(SQLConstants.COL_INSTANCE_ALL[SQLConstants.IDX_INSTANCE_ALL_ID_LOW]);
            sb.append("=status.");
            sb.append(SQLConstants.COL_INSTANCESTATUS_ALL[SQLConstants.IDX_INSTANCESTATUS_ALL_INSTANCE_ID_LOW]);
            sb.append(" JOIN ");

            // Each node is tied to its template node by the instance's two-part template id plus
            // the node id; the ebp, activity and subprocess table names come from the storage's
            // SQLConstants instance, not the static constants.
            sb.append(this.sis.sqlConstants.TABLE_EBP).append(" ebp ON i.");
            sb.append(SQLConstants.COL_INSTANCE_ALL[SQLConstants.IDX_INSTANCE_ALL_TEMPLATE_ID_HIGH]);
            sb.append("=ebp.");
            sb.append(SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[SQLConstants.IDX_EXECUTABLEBUSINESSPROCESS_ALL_TEMPLATE_ID_HIGH]);
            sb.append(" AND i.");
            sb.append(SQLConstants.COL_INSTANCE_ALL[SQLConstants.IDX_INSTANCE_ALL_TEMPLATE_ID_LOW]);
            sb.append("=ebp.");
            sb.append(SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[SQLConstants.IDX_EXECUTABLEBUSINESSPROCESS_ALL_TEMPLATE_ID_LOW]);
            sb.append(" AND nid.");
            sb.append(SQLConstants.COL_NODEINSTANCEDATA_ALL[SQLConstants.IDX_NODEINSTANCEDATA_ALL_NODE_ID]);
            sb.append("=ebp.");
            sb.append(SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[SQLConstants.IDX_EXECUTABLEBUSINESSPROCESS_ALL_NODE_ID]);
            // Left outer joins keep nodes that have no activity or subprocess row; their act and
            // sp columns are NULL, so the type terms that test those columns do not match such
            // nodes.
            sb.append(" LEFT OUTER JOIN ");

            sb.append(this.sis.sqlConstants.TABLE_ACTIVITY).append(" act ON ebp.");
            sb.append(SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[SQLConstants.IDX_EXECUTABLEBUSINESSPROCESS_ALL_TEMPLATE_ID_HIGH]);
            sb.append("=act.");
            sb.append(SQLConstants.COL_ACTIVITY_ALL[SQLConstants.IDX_ACTIVITY_ALL_TEMPLATE_ID_HIGH]);
            sb.append(" AND ebp.");
            sb.append(SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[SQLConstants.IDX_EXECUTABLEBUSINESSPROCESS_ALL_TEMPLATE_ID_LOW]);
            sb.append("=act.");
            sb.append(SQLConstants.COL_ACTIVITY_ALL[SQLConstants.IDX_ACTIVITY_ALL_TEMPLATE_ID_LOW]);
            sb.append(" AND ebp.");
            sb.append(SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[SQLConstants.IDX_EXECUTABLEBUSINESSPROCESS_ALL_NODE_ID]);
            sb.append("=act.");
            sb.append(SQLConstants.COL_ACTIVITY_ALL[SQLConstants.IDX_ACTIVITY_ALL_NODE_ID]);
            sb.append(" LEFT OUTER JOIN ");

            sb.append(this.sis.sqlConstants.TABLE_SUBPROCESS).append(" sp ON ebp.");
            sb.append(SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[SQLConstants.IDX_EXECUTABLEBUSINESSPROCESS_ALL_TEMPLATE_ID_HIGH]);
            sb.append("=sp.");
            sb.append(SQLConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_TEMPLATE_ID_HIGH]);
            sb.append(" AND ebp.");
            sb.append(SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[SQLConstants.IDX_EXECUTABLEBUSINESSPROCESS_ALL_TEMPLATE_ID_LOW]);
            sb.append("=sp.");
            sb.append(SQLConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_TEMPLATE_ID_LOW]);
            sb.append(" AND ebp.");
            sb.append(SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[SQLConstants.IDX_EXECUTABLEBUSINESSPROCESS_ALL_NODE_ID]);
            sb.append("=sp.");
            sb.append(SQLConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_NODE_ID]);

            // The whole state condition sits in one pair of parentheses, closed after the last
            // branch, so the node-type AND appended later applies to all of it.
            sb.append(" WHERE (");
            // whether a condition has already been appended, requiring an OR
            boolean prevCond = false;
            // With explicit states, counts nodes in any of those states but only inside running
            // instances; for states {NS_RUNNING} this branch yields one status test and one state
            // test, bound to the IE_RUNNING code and the NS_RUNNING code.
            if (null != states && 0 < states.length) {
                sb.append("(status.").append(SQLConstants.COL_INSTANCESTATUS_ALL[SQLConstants.IDX_INSTANCESTATUS_ALL_EXECUTION_STATUS]).append("=? AND ("); // status code
                params.add(Integer.valueOf(InstanceExecutionStatus.IE_RUNNING.getCode()));

                for (NodeState state : states) {
                    sb.append("nid.").append(SQLConstants.COL_NODEINSTANCEDATA_ALL[SQLConstants.IDX_NODEINSTANCEDATA_ALL_STATE]).append("=? OR "); // status code
                    params.add(Integer.valueOf(state.getCode()));
                }
                // Removes the final " OR " (four characters) left by the loop; the guard ensures
                // the loop appended at least one term, so the removed text is always that
                // separator.
                sb.delete(sb.length() - 4, sb.length());
                sb.append("))");
                prevCond = true;
            }
            // Reached with no states or when NS_RUNNING is among them. With explicit states it
            // only ORs in the soft-status term; with none it first adds an unconditional
            // running-instance test, so every node of a running instance counts.
            if (null == states || 0 >= states.length || ArrayTools.contains(states, NodeState.NS_RUNNING)) {
                // additionally count running nodes of softly suspended or
                // softly aborted instances
                if (prevCond) {
                    sb.append(" OR ");
                } else {
                    sb.append("status.").append(SQLConstants.COL_INSTANCESTATUS_ALL[SQLConstants.IDX_INSTANCESTATUS_ALL_EXECUTION_STATUS]).append("=? OR "); // status code
                    prevCond = true;
                    params.add(Integer.valueOf(InstanceExecutionStatus.IE_RUNNING.getCode()));
                }
                // Parameters follow placeholder order: IE_SOFTLY_SUSPENDED for the first ?,
                // IE_SOFTLY_ABORTED for the second, NS_RUNNING for the node state; the adds are
                // spread between appends but keep that order.
                sb.append("((status.").append(SQLConstants.COL_INSTANCESTATUS_ALL[SQLConstants.IDX_INSTANCESTATUS_ALL_EXECUTION_STATUS]).append("=? OR status.");
                params.add(Integer.valueOf(InstanceExecutionStatus.IE_SOFTLY_SUSPENDED.getCode()));
                sb.append(SQLConstants.COL_INSTANCESTATUS_ALL[SQLConstants.IDX_INSTANCESTATUS_ALL_EXECUTION_STATUS]).append("=?) AND nid.");
                sb.append(SQLConstants.COL_NODEINSTANCEDATA_ALL[SQLConstants.IDX_NODEINSTANCEDATA_ALL_STATE]).append("=?)");
                params.add(Integer.valueOf(InstanceExecutionStatus.IE_SOFTLY_ABORTED.getCode()));
                params.add(Integer.valueOf(NodeState.NS_RUNNING.getCode()));
            }
            // Enquired nodes count whatever their instance's execution status, since this term
            // tests only the node state. With no states, prevCond is already true from the block
            // above, so only " OR " is added.
            if (null == states || 0 >= states.length || ArrayTools.contains(states, NodeState.NS_ENQUIRED)) {
                if (prevCond) {
                    sb.append(" OR ");
                } else {
                    sb.append("status.").append(SQLConstants.COL_INSTANCESTATUS_ALL[SQLConstants.IDX_INSTANCESTATUS_ALL_EXECUTION_STATUS]).append("=? OR "); // status code
                    prevCond = true;
                    params.add(Integer.valueOf(InstanceExecutionStatus.IE_RUNNING.getCode()));
                }
                sb.append("(nid.").append(SQLConstants.COL_NODEINSTANCEDATA_ALL[SQLConstants.IDX_NODEINSTANCEDATA_ALL_STATE]).append("=?)"); // status code
                params.add(Integer.valueOf(NodeState.NS_ENQUIRED.getCode()));
            }
            // For an empty states array the finished clause, with column tests shortened, is WHERE
            // (status=? OR ((status=? OR status=?) AND state=?) OR (state=?)), with parameters
            // IE_RUNNING, IE_SOFTLY_SUSPENDED, IE_SOFTLY_ABORTED, NS_RUNNING, NS_ENQUIRED.
            sb.append(')');

            // The node-type filter is appended after the closing parenthesis as " AND (...)"; the
            // helper adds its values to the same params list, so they follow the state parameters.
            Integer chars = appendWhereForNodeType(sb, nodeType, params);
            int trailingChars;
            if (null == chars) {
                trailingChars = 0;
            } else {
                trailingChars = chars.intValue();
            }
            // The helper returns null when it appended nothing and 0 after trimming its own
            // trailing separator, so nothing is deleted here in either case.
            sb.delete(sb.length() - trailingChars, sb.length());

            try {
                // start a transaction
                ExtendedConnection conn = this.sis.txMgr.startTransaction(true);
                PreparedStatement pstmt = null;
                ResultSet rs = null;
                try {

                    pstmt = conn.prepareStatement(sb.toString());
                    int pos = 1;
                    // Binds by running position starting at 1; every entry is an Integer or a
                    // Boolean, so each advances pos once and the values line up with the question
                    // marks.
                    for (Object param : params) {
                        if (param instanceof Integer) {
                            pstmt.setInt(pos++, ((Integer) param).intValue());
                        } else if (param instanceof Boolean) {
                            pstmt.setBoolean(pos++, ((Boolean) param).booleanValue());
                        }
                    }

                    rs = pstmt.executeQuery();
                    // COUNT(*) without GROUP BY yields one row; the missing-row branch only logs
                    // the SQL text and leaves ret at -1.
                    if (rs.next()) {
                        ret = rs.getLong(1);
                    } else {
                        String msg = "Counting nodes in states with query '%s' did not return a result. There may be a problem with the query.";
                        msg = String.format(msg, sb.toString());
                        logger.warning(msg);
                    }
                    // end the transaction
                    this.sis.txMgr.finishTransaction(rs, pstmt);
                } finally {
                    // closeTransaction runs on every path with whichever of rs and pstmt were
                    // created, null if not reached; finishTransaction above runs only when binding
                    // and the query succeeded.
                    this.sis.txMgr.closeTransaction(rs, pstmt);
                }
            } catch (SQLException sqle) {
                // An SQLException from anything in the try block is logged with the built
                // statement and not rethrown, so the method returns -1; other exceptions
                // propagate.
                String msg = "Counting nodes in states with query '%s' failed with an SQL exception.";
                msg = String.format(msg, sb.toString());
                logger.log(Level.WARNING, msg, sqle);
            }
            return ret;
        } finally {
            // The exit log runs even when a non-SQL exception escapes, pairing with the entry log
            // at the start.
            this.service.logMethodExit("method exit");
        }
    }

    /**
     * @param sql
     *            The {@link StringBuilder} to which the where parts are
     *            appended.
     * @param nodeType
     *            The requested type of node instances as bit flags.
     * @param params
     *            A list of SQL parameters which is complemented with params to
     *            all appended where parts.
     * @return {@code null} if nothing has been appended, otherwise the number
     *         of characters that need to be deleted from the end of the
     *         builder.
     */
    public static Integer appendWhereForNodeType(StringBuilder sql, int nodeType, List<Object> params) {
        // Stays null when no type condition is appended, which tells the caller that params is
        // unchanged.
        Integer trailingChars = null;
        // no restriction if no or all type flags are set
        if (0 < nodeType && 63 != (0x3f & nodeType)) {
            sql.append(" AND (");
            // Six is the length of " AND ("; each appended term sets it to 4, the length of the "
            // OR " that ends every term.
            trailingChars = Integer.valueOf(4 + 2);
            // Terms rely on SQL giving AND precedence over OR, so a type test and its detail tests
            // stay grouped. Example: nodeType 3 appends bit 2 before bit 1, giving type=? AND
            // decision=? OR type=? AND decision=? with parameters EBP_TYPE_ACTIVITY, TRUE,
            // EBP_TYPE_ACTIVITY, FALSE.
            if (0 != (2 & nodeType)) {
                sql.append("ebp.").append(SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[SQLConstants.IDX_EXECUTABLEBUSINESSPROCESS_ALL_TYPE]).append("=");
                sql.append("? AND act.");
                params.add(Integer.valueOf(SQLConstants.EBP_TYPE_ACTIVITY));
                sql.append(SQLConstants.COL_ACTIVITY_ALL[SQLConstants.IDX_ACTIVITY_ALL_IS_DECISION_ACTIVITY]).append("=? OR ");
                params.add(Boolean.TRUE);
                trailingChars = Integer.valueOf(4);
            }
            // Activities whose decision flag is false; a node with no activity row has NULL there
            // and fails this test.
            if (0 != (1 & nodeType)) {
                sql.append("ebp.").append(SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[SQLConstants.IDX_EXECUTABLEBUSINESSPROCESS_ALL_TYPE]).append("=");
                sql.append("? AND act.");
                params.add(Integer.valueOf(SQLConstants.EBP_TYPE_ACTIVITY));
                sql.append(SQLConstants.COL_ACTIVITY_ALL[SQLConstants.IDX_ACTIVITY_ALL_IS_DECISION_ACTIVITY]).append("=? OR ");
                params.add(Boolean.FALSE);
                trailingChars = Integer.valueOf(4);
            }
            // Embedded subprocess nodes with IS_VAR_PAR false; the sp columns come from the left
            // join, so only nodes with a subprocess row can match.
            if (0 != (4 & nodeType)) {
                sql.append("ebp.").append(SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[SQLConstants.IDX_EXECUTABLEBUSINESSPROCESS_ALL_TYPE]).append("=");
                sql.append("? AND sp.");
                params.add(Integer.valueOf(SQLConstants.EBP_TYPE_SUBPROCESS));
                sql.append(SQLConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_TYPE]).append("=? AND sp.");
                params.add(Integer.valueOf(SQLConstants.SUBPROCESS_TYPE_EMBEDDED));
                sql.append(SQLConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_IS_VAR_PAR]).append("=? OR ");
                params.add(Boolean.FALSE);
                trailingChars = Integer.valueOf(4);
            }
            // Referenced and fork subprocesses share one term; the explicit parentheses keep that
            // OR inside the AND chain. Parameters: EBP_TYPE_SUBPROCESS,
            // SUBPROCESS_TYPE_REFERENCED, SUBPROCESS_TYPE_FORK, FALSE.
            if (0 != (8 & nodeType)) {
                sql.append("ebp.").append(SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[SQLConstants.IDX_EXECUTABLEBUSINESSPROCESS_ALL_TYPE]).append("=");
                sql.append("? AND (sp.");
                params.add(Integer.valueOf(SQLConstants.EBP_TYPE_SUBPROCESS));
                sql.append(SQLConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_TYPE]).append("=? OR sp.");
                params.add(Integer.valueOf(SQLConstants.SUBPROCESS_TYPE_REFERENCED));
                sql.append(SQLConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_TYPE]).append("=?) AND sp.");
                params.add(Integer.valueOf(SQLConstants.SUBPROCESS_TYPE_FORK));
                sql.append(SQLConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_IS_VAR_PAR]).append("=? OR ");
                params.add(Boolean.FALSE);
                trailingChars = Integer.valueOf(4);
            }
            // Same as bit 4 but with IS_VAR_PAR bound to TRUE.
            if (0 != (0x10 & nodeType)) {
                sql.append("ebp.").append(SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[SQLConstants.IDX_EXECUTABLEBUSINESSPROCESS_ALL_TYPE]).append("=");
                sql.append("? AND sp.");
                params.add(Integer.valueOf(SQLConstants.EBP_TYPE_SUBPROCESS));
                sql.append(SQLConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_TYPE]).append("=? AND sp.");
                params.add(Integer.valueOf(SQLConstants.SUBPROCESS_TYPE_EMBEDDED));
                sql.append(SQLConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_IS_VAR_PAR]).append("=? OR ");
                params.add(Boolean.TRUE);
                trailingChars = Integer.valueOf(4);
            }
            // Same as bit 8 but with IS_VAR_PAR bound to TRUE.
            if (0 != (0x20 & nodeType)) {
                sql.append("ebp.").append(SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[SQLConstants.IDX_EXECUTABLEBUSINESSPROCESS_ALL_TYPE]).append("=");
                sql.append("? AND (sp.");
                params.add(Integer.valueOf(SQLConstants.EBP_TYPE_SUBPROCESS));
                sql.append(SQLConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_TYPE]).append("=? OR sp.");
                params.add(Integer.valueOf(SQLConstants.SUBPROCESS_TYPE_REFERENCED));
                sql.append(SQLConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_TYPE]).append("=?) AND sp.");
                params.add(Integer.valueOf(SQLConstants.SUBPROCESS_TYPE_FORK));
                sql.append(SQLConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_IS_VAR_PAR]).append("=? OR ");
                params.add(Boolean.TRUE);
                trailingChars = Integer.valueOf(4);
            }
            // Removes the trailing " OR " of the last term before closing the group; for nodeType
            // 4 the result is " AND (type=? AND subtype=? AND IS_VAR_PAR=?)" with three
            // parameters.
            sql.delete(sql.length() - trailingChars.intValue(), sql.length());
            sql.append(')');
            // Reports 0 because the builder is already trimmed: something was appended, yet
            // nothing more needs deleting.
            trailingChars = Integer.valueOf(0);
        }

        return trailingChars;
    }

    /**
     * Counts instance status rows whose execution status is among statuses and whose instance
     * matches the instType flags. The parent reference, the parent instance and the parent
     * template node that started the instance are left-joined, so top-level instances keep NULLs
     * in those columns. Returns -1 on a missing row or an SQLException, both logged.
     */
    @Override
    public long getCountInstanceExecutionStatus(int instType, InstanceExecutionStatus... statuses) {
        this.service.logMethodEntry("SqlPmMXBean.getCountInstanceExecutionStatus()", null, "method entry");

        try {
            long ret = -1;
            List<Object> params = new ArrayList<Object>();

            StringBuilder sb = new StringBuilder();
            sb.append("SELECT COUNT(*) FROM ");

            // Every status row is joined to its instance by the two-part instance id; the count is
            // over these joined rows.
            sb.append(SQLConstants.TABLE_INSTANCE_STATUS).append(" status JOIN ");
            sb.append(SQLConstants.TABLE_INSTANCE).append(" i ON status.");
            sb.append(SQLConstants.COL_INSTANCESTATUS_ALL[SQLConstants.IDX_INSTANCESTATUS_ALL_INSTANCE_ID_HIGH]);
            sb.append("=i.");
            sb.append(SQLConstants.COL_INSTANCE_ALL[SQLConstants.IDX_INSTANCE_ALL_ID_HIGH]);
            sb.append(" AND status.");
            sb.append(SQLConstants.COL_INSTANCESTATUS_ALL[SQLConstants.IDX_INSTANCESTATUS_ALL_INSTANCE_ID_LOW]);
            sb.append("=i.");
            sb.append(SQLConstants.COL_INSTANCE_ALL[SQLConstants.IDX_INSTANCE_ALL_ID_LOW]);

            // The parent reference is matched by the instance's two-part log id; instances without
            // one have NULL eir columns, which the flag-1 test uses.
            sb.append(" LEFT OUTER JOIN ").append(SQLConstants.TABLE_PARENT_EBP_INSTANCE_REFERENCE);
            sb.append(" eir ON i.").append(SQLConstants.COL_INSTANCE_ALL[SQLConstants.IDX_INSTANCE_ALL_LOG_ID_HIGH]).append("=");
            sb.append("eir.").append(SQLConstants.COL_PARENTEBPINSTANCEREFERENCE_ALL[SQLConstants.IDX_PARENTEBPINSTANCEREFERENCE_ALL_INSTANCE_LOG_ID_HIGH]);
            sb.append(" AND ");
            sb.append("i.").append(SQLConstants.COL_INSTANCE_ALL[SQLConstants.IDX_INSTANCE_ALL_LOG_ID_LOW]).append("=");
            sb.append("eir.").append(SQLConstants.COL_PARENTEBPINSTANCEREFERENCE_ALL[SQLConstants.IDX_PARENTEBPINSTANCEREFERENCE_ALL_INSTANCE_LOG_ID_LOW]);
            // From the reference, the parent instance is found by the reference's two-part parent
            // instance id.
            sb.append(" LEFT OUTER JOIN ").append(SQLConstants.TABLE_INSTANCE).append(" par ON ");
            sb.append("eir.").append(SQLConstants.COL_PARENTEBPINSTANCEREFERENCE_ALL[SQLConstants.IDX_PARENTEBPINSTANCEREFERENCE_ALL_PARENT_INSTANCE_ID_HIGH]).append("=");
            sb.append("par.").append(SQLConstants.COL_INSTANCE_ALL[SQLConstants.IDX_INSTANCE_ALL_ID_HIGH]);
            sb.append(" AND ");
            sb.append("eir.").append(SQLConstants.COL_PARENTEBPINSTANCEREFERENCE_ALL[SQLConstants.IDX_PARENTEBPINSTANCEREFERENCE_ALL_PARENT_INSTANCE_ID_LOW]).append("=");
            sb.append("par.").append(SQLConstants.COL_INSTANCE_ALL[SQLConstants.IDX_INSTANCE_ALL_ID_LOW]);

            // The starting node is the parent template's node whose id equals the reference's node
            // id; for top-level instances every ebp and sp column is NULL.
            sb.append(" LEFT OUTER JOIN ").append(this.sis.sqlConstants.TABLE_EBP).append(" ebp ON par.");
            sb.append(SQLConstants.COL_INSTANCE_ALL[SQLConstants.IDX_INSTANCE_ALL_TEMPLATE_ID_HIGH]);
            sb.append("=ebp.");
            sb.append(SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[SQLConstants.IDX_EXECUTABLEBUSINESSPROCESS_ALL_TEMPLATE_ID_HIGH]);
            sb.append(" AND par.");
            sb.append(SQLConstants.COL_INSTANCE_ALL[SQLConstants.IDX_INSTANCE_ALL_TEMPLATE_ID_LOW]);
            sb.append("=ebp.");
            sb.append(SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[SQLConstants.IDX_EXECUTABLEBUSINESSPROCESS_ALL_TEMPLATE_ID_LOW]);
            sb.append(" AND eir.");
            sb.append(SQLConstants.COL_PARENTEBPINSTANCEREFERENCE_ALL[SQLConstants.IDX_PARENTEBPINSTANCEREFERENCE_ALL_NODE_ID]);
            sb.append("=ebp.");
            sb.append(SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[SQLConstants.IDX_EXECUTABLEBUSINESSPROCESS_ALL_NODE_ID]);
            sb.append(" LEFT OUTER JOIN ");

            // That node's subprocess row supplies the subprocess type and IS_VAR_PAR values the
            // flags test.
            sb.append(this.sis.sqlConstants.TABLE_SUBPROCESS).append(" sp ON ebp.");
            sb.append(SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[SQLConstants.IDX_EXECUTABLEBUSINESSPROCESS_ALL_TEMPLATE_ID_HIGH]);
            sb.append("=sp.");
            sb.append(SQLConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_TEMPLATE_ID_HIGH]);
            sb.append(" AND ebp.");
            sb.append(SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[SQLConstants.IDX_EXECUTABLEBUSINESSPROCESS_ALL_TEMPLATE_ID_LOW]);
            sb.append("=sp.");
            sb.append(SQLConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_TEMPLATE_ID_LOW]);
            sb.append(" AND ebp.");
            sb.append(SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[SQLConstants.IDX_EXECUTABLEBUSINESSPROCESS_ALL_NODE_ID]);
            sb.append("=sp.");
            sb.append(SQLConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_NODE_ID]);

            // WHERE is appended up front and removed at the end if no filter follows.
            sb.append(" WHERE ");
            // length of the trailing " WHERE " or " AND " to remove at the end
            int trailingChars = 3 + 4;
            // Statuses are ORed in one group followed by " AND "; trailingChars becomes 5 so the
            // final trim removes that connector instead of the WHERE.
            if (null != statuses && 0 < statuses.length) {
                sb.append('(');
                for (InstanceExecutionStatus status : statuses) {
                    sb.append("status.").append(SQLConstants.COL_INSTANCESTATUS_ALL[SQLConstants.IDX_INSTANCESTATUS_ALL_EXECUTION_STATUS]).append("=? OR "); // status code
                    params.add(Integer.valueOf(status.getCode()));
                }
                // Deletes the last " OR " before closing the group; the guard ensures at least one
                // status was appended.
                sb.delete(sb.length() - 4, sb.length()).append(") AND ");
                trailingChars = 5;
            }

            // no restriction if no or all type flags are set
            if (0 < instType && 127 != (instType & 0x7f)) {
                sb.append('(');
                if (0 != (instType & 1)) {
                    // An instance with no parent reference has NULL here; this term needs no
                    // parameter.
                    sb.append("eir.").append(SQLConstants.COL_PARENTEBPINSTANCEREFERENCE_ALL[SQLConstants.IDX_PARENTEBPINSTANCEREFERENCE_ALL_INSTANCE_LOG_ID_HIGH]).append(" IS NULL OR ");
                }
                // Unlike the node-type filter, referenced and fork starts are separate flags here,
                // each a single equality on the subprocess type.
                if (0 != (instType & 4)) {
                    sb.append("ebp.").append(SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[SQLConstants.IDX_EXECUTABLEBUSINESSPROCESS_ALL_TYPE]).append("=");
                    sb.append("? AND sp.");
                    params.add(Integer.valueOf(SQLConstants.EBP_TYPE_SUBPROCESS));
                    sb.append(SQLConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_TYPE]).append("=? AND sp.");
                    params.add(Integer.valueOf(SQLConstants.SUBPROCESS_TYPE_EMBEDDED));
                    sb.append(SQLConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_IS_VAR_PAR]).append("=? OR ");
                    params.add(Boolean.FALSE);
                }
                if (0 != (instType & 8)) {
                    sb.append("ebp.").append(SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[SQLConstants.IDX_EXECUTABLEBUSINESSPROCESS_ALL_TYPE]).append("=");
                    sb.append("? AND sp.");
                    params.add(Integer.valueOf(SQLConstants.EBP_TYPE_SUBPROCESS));
                    sb.append(SQLConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_TYPE]).append("=? AND sp.");
                    params.add(Integer.valueOf(SQLConstants.SUBPROCESS_TYPE_REFERENCED));
                    sb.append(SQLConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_IS_VAR_PAR]).append("=? OR ");
                    params.add(Boolean.FALSE);
                }
                // Bit 2 is tested after bits 4 and 8, so its parameters follow theirs; the order
                // of appends decides binding order.
                if (0 != (instType & 2)) {
                    sb.append("ebp.").append(SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[SQLConstants.IDX_EXECUTABLEBUSINESSPROCESS_ALL_TYPE]).append("=");
                    sb.append("? AND sp.");
                    params.add(Integer.valueOf(SQLConstants.EBP_TYPE_SUBPROCESS));
                    sb.append(SQLConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_TYPE]).append("=? AND sp.");
                    params.add(Integer.valueOf(SQLConstants.SUBPROCESS_TYPE_FORK));
                    sb.append(SQLConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_IS_VAR_PAR]).append("=? OR ");
                    params.add(Boolean.FALSE);
                }
                // Flags 0x10, 0x20 and 0x40 mirror 4, 8 and 2 with IS_VAR_PAR bound to TRUE.
                if (0 != (instType & 0x10)) {
                    sb.append("ebp.").append(SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[SQLConstants.IDX_EXECUTABLEBUSINESSPROCESS_ALL_TYPE]).append("=");
                    sb.append("? AND sp.");
                    params.add(Integer.valueOf(SQLConstants.EBP_TYPE_SUBPROCESS));
                    sb.append(SQLConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_TYPE]).append("=? AND sp.");
                    params.add(Integer.valueOf(SQLConstants.SUBPROCESS_TYPE_EMBEDDED));
                    sb.append(SQLConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_IS_VAR_PAR]).append("=? OR ");
                    params.add(Boolean.TRUE);
                }
                if (0 != (instType & 0x20)) {
                    sb.append("ebp.").append(SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[SQLConstants.IDX_EXECUTABLEBUSINESSPROCESS_ALL_TYPE]).append("=");
                    sb.append("? AND sp.");
                    params.add(Integer.valueOf(SQLConstants.EBP_TYPE_SUBPROCESS));
                    sb.append(SQLConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_TYPE]).append("=? AND sp.");
                    params.add(Integer.valueOf(SQLConstants.SUBPROCESS_TYPE_REFERENCED));
                    sb.append(SQLConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_IS_VAR_PAR]).append("=? OR ");
                    params.add(Boolean.TRUE);
                }
                if (0 != (instType & 0x40)) {
                    sb.append("ebp.").append(SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[SQLConstants.IDX_EXECUTABLEBUSINESSPROCESS_ALL_TYPE]).append("=");
                    sb.append("? AND sp.");
                    params.add(Integer.valueOf(SQLConstants.EBP_TYPE_SUBPROCESS));
                    sb.append(SQLConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_TYPE]).append("=? AND sp.");
                    params.add(Integer.valueOf(SQLConstants.SUBPROCESS_TYPE_FORK));
                    sb.append(SQLConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_IS_VAR_PAR]).append("=? OR ");
                    params.add(Boolean.TRUE);
                }
                // Removes the final " OR ", closes the group and adds " AND " so the end trim
                // treats both filters alike.
                sb.delete(sb.length() - 4, sb.length());
                sb.append(')');
                sb.append(" AND ");
                trailingChars = 5;
            }
            // Trims 7 characters (" WHERE ") when no filter was added, otherwise 5 (the last " AND
            // "); one status with instType 0 gives "WHERE (status=?) AND ", trimmed to "WHERE
            // (status=?)" with one parameter.
            sb.delete(sb.length() - trailingChars, sb.length());

            try {
                // start a transaction
                ExtendedConnection conn = this.sis.txMgr.startTransaction(true);
                PreparedStatement pstmt = null;
                ResultSet rs = null;
                try {

                    pstmt = conn.prepareStatement(sb.toString());
                    int pos = 1;
                    // Same positional binding; every entry is an Integer or a Boolean, so each
                    // advances pos once.
                    for (Object param : params) {
                        if (param instanceof Integer) {
                            pstmt.setInt(pos++, ((Integer) param).intValue());
                        } else if (param instanceof Boolean) {
                            pstmt.setBoolean(pos++, ((Boolean) param).booleanValue());
                        }
                    }

                    rs = pstmt.executeQuery();
                    // A missing row leaves ret at -1 and logs the query text.
                    if (rs.next()) {
                        ret = rs.getLong(1);
                    } else {
                        String msg = "Counting node states with query '%s' did not return a result. There may be a problem with the query.";
                        msg = String.format(msg, sb.toString());
                        logger.warning(msg);
                    }
                    // end the transaction
                    this.sis.txMgr.finishTransaction(rs, pstmt);
                } finally {
                    this.sis.txMgr.closeTransaction(rs, pstmt);
                }
            } catch (SQLException sqle) {
                // SQL failures are logged with the statement and swallowed, so the method returns
                // -1.
                String msg = "Counting node states with query '%s' failed with an SQL exception.";
                msg = String.format(msg, sb.toString());
                logger.log(Level.WARNING, msg, sqle);
            }
            return ret;
        } finally {
            // The exit log runs on every path, including when a non-SQL exception propagates.
            this.service.logMethodExit("method exit");
        }
    }
}
