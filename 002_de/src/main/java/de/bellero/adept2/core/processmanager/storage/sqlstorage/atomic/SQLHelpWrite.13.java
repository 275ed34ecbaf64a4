package de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.core.transactionmanager.defaultimplementation.ThreadTxManager;
import de.bellero.adept2.util.DataSourceException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.UUID;
import java.util.logging.Logger;

public class SQLHelpWrite {

    protected final Logger logger;

    protected final SQLConstants sqlConstants;
    
    protected final ThreadTxManager txMgr;


    /**
     * Removes a node of a template and every row that refers to it, all in one transaction. Throws
     * if no node row matched; the earlier deletes then do not take effect, because
     * finishTransaction is never reached.
     */
    public void deleteNode(final UUID templateID, final int nodeID) throws DataSourceException {
        logger.finer("SQLHelpWrite.deleteNode() entry");
        ExtendedConnection con = null;
        PreparedStatement stmt = null;
        try {
            con = txMgr.startTransaction(false);
            try {
                // Rows that refer to the node go first (data edges, outgoing edges, incoming
                // edges, parameters), so the node row is the last thing deleted. Any of these may
                // match no rows.
                stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateDelete(sqlConstants.TABLE_DATA_EDGE,
                        SQLConstants.COL_DATAEDGE_NODE_ID));
                stmt.setInt(1, nodeID);
                // The template UUID is stored as two long columns, most significant bits first.
                stmt.setLong(2, templateID.getMostSignificantBits());
                stmt.setLong(3, templateID.getLeastSignificantBits());
                stmt.execute();
                
                // Each statement is closed before the next is prepared on the same connection.
                stmt = txMgr.close(stmt);
                stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateDelete(sqlConstants.TABLE_EDGE,
                        SQLConstants.COL_EDGE_SRC_NODE_ID));
                stmt.setInt(1, nodeID);
                stmt.setLong(2, templateID.getMostSignificantBits());
                stmt.setLong(3, templateID.getLeastSignificantBits());
                stmt.execute();

                stmt = txMgr.close(stmt);
                stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateDelete(sqlConstants.TABLE_EDGE,
                        SQLConstants.COL_EDGE_END_NODE_ID));
                // The placeholder order here differs from the other deletes: the template ID comes
                // before the node ID. Binding follows the column order of the key that is passed
                // in.
                stmt.setLong(1, templateID.getMostSignificantBits());
                stmt.setLong(2, templateID.getLeastSignificantBits());
                stmt.setInt(3, nodeID);
                stmt.execute();

                stmt = txMgr.close(stmt);
                stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateDelete(sqlConstants.TABLE_PARAMETER,
                        SQLConstants.COL_PROCESSMODELPARAMETER_PARENT_ID));
                stmt.setInt(1, nodeID);
                stmt.setLong(2, templateID.getMostSignificantBits());
                stmt.setLong(3, templateID.getLeastSignificantBits());
                stmt.execute();

                stmt = txMgr.close(stmt);
                stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateDelete(sqlConstants.TABLE_NODE,
                        SQLConstants.COL_NODE_PK));
                stmt.setLong(1, templateID.getMostSignificantBits());
                stmt.setLong(2, templateID.getLeastSignificantBits());
                stmt.setInt(3, nodeID);
                stmt.execute();
                
                // Only the node delete is checked. Zero rows means the node did not exist in this
                // template.
                if (stmt.getUpdateCount() == 0) {
                    String msg = String.format("Deletion of node %s (template: '%s') failed.", nodeID, templateID);
                    logger.severe(msg);
                    throw new DataSourceException(msg);
                }
                
                txMgr.finishTransaction(stmt);
            } finally {
                // This runs on every path, including the failure above, so the connection and
                // statement are always released.
                txMgr.closeTransaction(stmt);
            }
        } catch (SQLException e) {
            // SQL errors are wrapped so that callers only deal with DataSourceException.
            throw new DataSourceException("SQLException", e);
        }
        logger.finer("SQLHelpWrite.deleteNode() exit");
    }


    /**
     * Removes a data element and the data edges connected to it in one transaction. Throws if the
     * element row did not exist.
     */
    public void deleteDataElement(final UUID templateID, final int dataElementID) throws DataSourceException {
        logger.finer("SQLHelpWrite.deleteDataElement() entry");
        ExtendedConnection con = null;
        PreparedStatement stmt = null;
        try {
            con = txMgr.startTransaction(false);
            try {
                // Data edges are matched by the fourth data edge key column together with the two
                // template ID columns. They go before the element row so that the element row is
                // deleted last.
                stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateDelete(sqlConstants.TABLE_DATA_EDGE,
                        new String[] { SQLConstants.COL_DATAEDGE_PK[3], SQLConstants.COL_DATAEDGE_PARENT_ID[0],
                                SQLConstants.COL_DATAEDGE_PARENT_ID[1] }));
                stmt.setInt(1, dataElementID);
                stmt.setLong(2, templateID.getMostSignificantBits());
                stmt.setLong(3, templateID.getLeastSignificantBits());
                stmt.execute();

                stmt = txMgr.close(stmt);
                stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateDelete(sqlConstants.TABLE_DATA_ELEMENT,
                        SQLConstants.COL_DATAELEMENT_PK));
                stmt.setInt(1, dataElementID);
                stmt.setLong(2, templateID.getMostSignificantBits());
                stmt.setLong(3, templateID.getLeastSignificantBits());
                stmt.execute();

                // Zero rows means the data element did not exist in this template.
                if (stmt.getUpdateCount() == 0) {
                    String msg = String.format("Deletion of DataElement #%s of template (%s) failed.", dataElementID,
                            templateID);
                    logger.severe(msg);
                    throw new DataSourceException(msg);
                }

                txMgr.finishTransaction(stmt);
            } finally {
                txMgr.closeTransaction(stmt);
            }
        } catch (SQLException e) {
            throw new DataSourceException("SQLException", e);
        }
        logger.finer("SQLHelpWrite.deleteDataElement() exit");
    }

}
