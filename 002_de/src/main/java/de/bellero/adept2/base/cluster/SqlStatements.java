package de.bellero.adept2.base.cluster;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.model.cluster.Status;

import java.util.Collection;

/**
 * Contains the various SQL statements used for managing the cluster nodes.
 *
 */
public class SqlStatements {
    
    //==============================
    //    Names of tables etc.
    //==============================
    
    static final String TABLE_NODES = "CS_Nodes";
    
    /**
     * This is the label the active-nodes query attaches to its count row, so the result row can be
     * identified.
     */
    static final String COL_ACTIVE_NODES = "ActiveNodes";
    
    /**
     * This is the label for the count of active clients reporting a lost server connection; it
     * must equal the literal used in getActiveNodesLostConnQuery.
     */
    static final String COL_ACTIVE_NODES_LOST_CONN = "ActiveServerLostNodes";

    
    //=================================================================
    //    Update of own status / times when node is up and running
    //=================================================================
    
    static final String InsertNodeStarting =
            "INSERT INTO " + TABLE_NODES
            + " (ClusterName, NodeName, NodeAddress, Status, LastOwnUpdate, LastForeignUpdate, RunningSince, GlobRegUris, InterNodeCommUris, ServerLostCommCount) "
            + "VALUES (?, ?, ?, " + Status.STARTING.getCode() + ", CURRENT_TIMESTAMP, NULL, NULL, NULL, NULL, 0)";
    
    /**
     * Reset to STARTING when the row for this node already exists; clearing LastForeignUpdate
     * marks the row as written by the node itself.
     */
    static final String UpdateNodeStarting = 
            "UPDATE " + TABLE_NODES 
            + " SET NodeAddress = ?, Status = " + Status.STARTING.getCode() + ", LastOwnUpdate = CURRENT_TIMESTAMP, "
            + "LastForeignUpdate = NULL WHERE ClusterName = ? AND Nodename = ?";
    
    /**
     * A node becoming server publishes its global registry URIs and its inter-node URIs, and
     * RunningSince restarts now.
     */
    static final String UpdateServerStarted = 
            "UPDATE " + TABLE_NODES 
            + " SET Status = " + Status.RUNNING_SERVER.getCode() + ", LastOwnUpdate = CURRENT_TIMESTAMP, LastForeignUpdate = NULL,"
            + "RunningSince = CURRENT_TIMESTAMP, GlobRegUris = ?, InterNodeCommUris = ? WHERE ClusterName = ? AND NodeName = ?";
    
    /**
     * A client publishes only inter-node URIs; GlobRegUris stays as it was.
     */
    static final String UpdateClientConnected = 
            "UPDATE " + TABLE_NODES 
            + " SET Status = " + Status.CONNECTED_CLIENT.getCode() + ", LastOwnUpdate = CURRENT_TIMESTAMP, LastForeignUpdate = NULL,"
            + " RunningSince = CURRENT_TIMESTAMP, InterNodeCommUris = ? WHERE ClusterName = ? AND NodeName = ?";
    
    /**
     * Every own update nulls LastForeignUpdate, so a non-null value means another node changed the
     * status last.
     */
    static final String UpdateOwnStatus = 
            "UPDATE " + TABLE_NODES 
            + " SET Status = ?, LastOwnUpdate = CURRENT_TIMESTAMP, LastForeignUpdate = NULL WHERE ClusterName = ? AND NodeName = ?";
    
    static final String UpdateOwnTimeOnly = 
            "UPDATE " + TABLE_NODES 
            + " SET LastOwnUpdate = CURRENT_TIMESTAMP, LastForeignUpdate = NULL WHERE ClusterName = ? AND NodeName = ?";

    
    //====================================================
    //    Update of statuses / server lost count
    //====================================================
    
    static final String UpdateForeignStatus = 
            "UPDATE " + TABLE_NODES 
            + " SET Status = ?, LastForeignUpdate = CURRENT_TIMESTAMP WHERE ClusterName = ? AND NodeName = ?";
    
    /**
     * This resets the lost-connection counters of every node in the cluster, not only this node.
     */
    static final String ResetServerLostCount =
            "UPDATE " + TABLE_NODES
            + " SET ServerLostCommCount = 0 WHERE ClusterName = ?";
    
    /**
     * The increment is a parameter, so several lost contacts can be added in one statement.
     */
    static final String IncOwnServerLostCount =
            "UPDATE " + TABLE_NODES
            + " SET ServerLostCommCount = ServerLostCommCount + ? WHERE ClusterName = ? AND NodeName = ?";
    
    static final String ResetOwnServerLostCount =
            "UPDATE " + TABLE_NODES
            + " SET ServerLostCommCount = 0 WHERE ClusterName = ? AND NodeName = ?";

    
    //===================
    //    Selections
    //===================
    
    static final String SelectNodeAddress = 
            "SELECT NodeAddress, Status, LastOwnUpdate FROM " + TABLE_NODES + " WHERE ClusterName = ? AND NodeName = ?";
    
    /**
     * The database clock is returned with the timestamp so elapsed time is computed on one clock,
     * not against the local clock.
     */
    static final String SelectSinceLastOwnUpdate = 
            "SELECT LastOwnUpdate, CURRENT_TIMESTAMP FROM " + TABLE_NODES + " WHERE ClusterName = ? AND NodeName = ?";
    
    static final String SelectRunningSince = 
            "SELECT RunningSince, CURRENT_TIMESTAMP FROM " + TABLE_NODES + " WHERE ClusterName = ? AND NodeName = ?";
    
    /**
     * This query has no cluster filter and returns running servers of all clusters.
     */
    static final String SelectStartedServer = 
        "SELECT ClusterName, NodeName, NodeAddress, Status, LastOwnUpdate, LastForeignUpdate, "
        + "CURRENT_TIMESTAMP, RunningSince, GlobRegUris, InterNodeCommUris, ServerLostCommCount FROM " + TABLE_NODES
        + " WHERE Status = " + Status.RUNNING_SERVER.getCode() 
        + " ORDER BY ClusterName, NodeName";
    
    /**
     * This covers every server-side status, so a node that is starting, restarting, terminating or
     * doubtful still counts as the elected server.
     */
    static final String SelectElectedServer = 
            "SELECT ClusterName, NodeName, NodeAddress, Status, LastOwnUpdate, LastForeignUpdate, "
            + "CURRENT_TIMESTAMP, RunningSince, GlobRegUris, InterNodeCommUris, ServerLostCommCount FROM " + TABLE_NODES 
            + " WHERE Status = " + Status.STARTING_SERVER.getCode()
            + " OR Status = " + Status.RUNNING_SERVER.getCode()
            + " OR Status = " + Status.TERMINATING_SERVER.getCode()
            + " OR Status = " + Status.RESTARTING_SERVER.getCode()
            + " OR Status = " + Status.DOUBTFUL_SERVER.getCode() 
            + " ORDER BY ClusterName, NodeName";
    
    /**
     * The order by NodeName gives a stable pick when more than one server row is running.
     */
    static final String SelectGlobalRegUri =
            "SELECT GlobRegUris FROM " + TABLE_NODES
            + " WHERE ClusterName = ? AND Status = " + Status.RUNNING_SERVER.getCode() 
            + " ORDER BY ClusterName, NodeName";
    
    static final String SelectAllNodes = 
            "SELECT ClusterName, NodeName, NodeAddress, Status, LastOwnUpdate, LastForeignUpdate, "
            + "CURRENT_TIMESTAMP, RunningSince, GlobRegUris, InterNodeCommUris, ServerLostCommCount FROM " + TABLE_NODES
            + " WHERE ClusterName = ?";
    
    
    //===========================
    //    Resets and deletions
    //===========================
    
    static final String ResetInterNodeCommUris =
            "UPDATE " + TABLE_NODES
            + " SET InterNodeCommUris = NULL WHERE ClusterName = ? AND NodeName = ?";
    
    /**
     * This removes only this node's row.
     */
    static final String DeleteTerminated = 
            "DELETE FROM " + TABLE_NODES + " WHERE ClusterName = ? AND NodeName = ?";
    
    /**
     * @param con
     *            The connection to use.
     * 
     * @param seconds
     *            The time difference w.r.t. the last own update.
     * 
     * @return SQL select to retrieve the number of connected client nodes that have been
     *         updated within the specified seconds and that reported a lost server
     *         connection, as well as the number of all such connected client nodes.
     */
    static final String getActiveNodesLostConnQuery(ExtendedConnection con, long seconds) {
        // The entries for the count are labeled explicitly to enable the check in a single call.
        
        String timeDiff = con.getTimeDifference("LastOwnUpdate", seconds);
        // The two halves take the ClusterName parameter separately, so callers must bind the same
        // cluster name to both placeholders.
        StringBuilder ret = new StringBuilder();
        // The literal labels the row because UNION ALL does not preserve any order.
        ret.append("SELECT COUNT(*), 'ActiveServerLostNodes' FROM ").append(TABLE_NODES).append(" ");
        ret.append("WHERE ClusterName = ? AND ServerLostCommCount > 0 AND Status = ");
        ret.append(Status.CONNECTED_CLIENT.getCode());
        // Only nodes whose own update is within the given seconds count as active.
        ret.append(" AND CURRENT_TIMESTAMP < ").append(timeDiff);
        
        // UNION ALL keeps both rows even when the counts are equal, where UNION would merge them.
        ret.append(" UNION ALL SELECT COUNT(*), 'ActiveNodes' FROM ").append(TABLE_NODES).append(" ");
        ret.append("WHERE ClusterName = ? AND Status = ");
        ret.append(Status.CONNECTED_CLIENT.getCode());
        ret.append(" AND CURRENT_TIMESTAMP < ").append(timeDiff);
        
        return ret.toString();
    }
    
    /**
     * @param con                           The connection to use.
     * @param seconds                       The max. number of seconds to keep nodes.
     * @param foreignClusters               A list of cluster names to take care of different
     *                                      removal times.
     * @param foreignClustersLastUpdateSeconds
     *                                      If applicable, the number of seconds since last update
     *                                      for the nodes of the foreign clusters specified above.
     * 
     * @return A statement that erases all nodes that did not send an update during the last
     *         <code>seconds</code> seconds.
     * 
     * @throws IllegalArgumentException     If the foreign clusters are given and only one of
     *                                      non-empty foreign clusters and the foreign clusters
     *                                      seconds is set.
     */
    static final String removeAllOlderThan(ExtendedConnection con, long seconds, 
            Collection<String> foreignClusters, Long foreignClustersLastUpdateSeconds) {
        
        // Rows of all clusters older than seconds are deleted; foreign clusters only add further
        // OR conditions.
        String timeCond = con.getTimeDifference("LastOwnUpdate", seconds);
        StringBuilder ret = new StringBuilder("DELETE FROM " + TABLE_NODES + " WHERE CURRENT_TIMESTAMP > " + timeCond);
        
        if (null != foreignClusters) {
            // A null collection skips the check entirely; otherwise exactly one of empty list or
            // null seconds is an error.
            if (foreignClusters.isEmpty() ^ (foreignClustersLastUpdateSeconds == null)) {
                String msg = "If foreignClusters (%s) or foreignClustersLastUpdateSeconds (%s) is set, also the other must be set.";
                msg = String.format(msg, foreignClusters, foreignClustersLastUpdateSeconds);
                throw new IllegalArgumentException(msg);
            }
            
            if (!foreignClusters.isEmpty()) {
                // The foreign rule uses its own shorter or longer age, applied in addition to the
                // general condition.
                String foreignClustersTimeCond = con.getTimeDifference("LastOwnUpdate", foreignClustersLastUpdateSeconds);
                for (String foreignCluster : foreignClusters) {
                    // Escape single quotes since the cluster name is embedded as SQL literal.
                    ret.append(" OR (ClusterName = '").append(String.valueOf(foreignCluster).replace("'", "''")).append('\'');
                    // Each foreign cluster adds one OR clause. For example, two clusters produce
                    // two OR clauses that share one time condition.
                    ret.append(" AND CURRENT_TIMESTAMP > ").append(foreignClustersTimeCond).append(")");
                }
            }
        }
        return ret.toString();
    }
    
}
