package de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.SQLTools;
import de.bellero.adept2.core.transactionmanager.defaultimplementation.ThreadTxManager;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.StructuredDataEdge;
import de.bellero.adept2.model.processmodel.StructuredEdge;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.util.DataSourceException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class SQLHelpWrite
{
    protected final Logger logger;

    protected final SQLConstants sqlConstants;

    protected final ThreadTxManager txMgr;

    /**
     * Writes the data edge row of the template, then makes its stored user attributes match the
     * edge's: new keys are inserted, existing keys updated, and dropped keys deleted. All of this
     * happens in one transaction.
     */
    public void insertOrUpdateDataEdge(Template template, StructuredDataEdge edge) throws DataSourceException
    {
        logger.finer("SQLHelpWrite.insertOrUpdateDataEdge() entry");

        ExtendedConnection con = null;
        PreparedStatement stmt = null;
        PreparedStatement stmt2 = null;
        ResultSet rs = null;

        try
        {
            con = txMgr.startTransaction(false);

            try
            {
                // The key is the template UUID split into two longs plus node, data element and
                // access-type code. An existing row selects the UPDATE path; no row selects the
                // INSERT path.
                boolean insert = !entryExists(con, sqlConstants.TABLE_DATA_EDGE, SQLConstants.COL_DATAEDGE_PK, new SQLHelp.ParameterList(new int[]
                { Types.BIGINT, Types.BIGINT, Types.INTEGER, Types.INTEGER, Types.INTEGER }, new Object[]
                { template.getID().getMostSignificantBits(), template.getID().getLeastSignificantBits(), edge.getNodeID(), edge.getDataElementID(),
                        edge.getDataEdgeType().getCode() }));
                
                if(insert)
                {
                    stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateInsert(sqlConstants.TABLE_DATA_EDGE, SQLConstants.COL_DATAEDGE_ALL));    
                }
                else
                {
                    stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateUpdate(sqlConstants.TABLE_DATA_EDGE, SQLConstants.COL_DATAEDGE_ALL, SQLConstants.COL_DATAEDGE_PK));
                }
                stmt.setLong(1, template.getID().getMostSignificantBits());
                stmt.setLong(2, template.getID().getLeastSignificantBits());
                stmt.setInt(3, edge.getNodeID());
                stmt.setInt(4, edge.getDataElementID());
                stmt.setInt(5, edge.getDataEdgeType().getCode());
                // The flag is true only when this edge's connector ID is among the template's
                // disabled connectors for this node and access type. An empty array leaves it
                // false.
                int[] disabledConnectors = template.getDisabledConnectors(edge.getNodeID(), edge.getDataEdgeType());
                boolean disabledFound = false;
                for( int disabledConnector : disabledConnectors )
                {
                    if( disabledConnector == edge.getConnectorID() )
                    {
                        disabledFound = true;
                        break;
                    }
                }
                stmt.setBoolean(6, disabledFound);
                stmt.setBoolean(7, edge.getDataEdge().isOptional());

                // Determine parameter name of this edge
                Node node = template.getNode(edge.getNodeID());
                // The parameter name is the first mapping key whose connector equals the edge's
                // connector. If none matches, column 8 is stored as SQL NULL.
                Map<String, Integer> parameterConnectors = node.getConnectorMapping(edge.getDataEdgeType());
                String mappedParameterName = null;
                for( Map.Entry<String, Integer> paramMapping : parameterConnectors.entrySet() )
                {
                    if( paramMapping.getValue().equals(edge.getConnectorID()) )
                    {
                        mappedParameterName = paramMapping.getKey();
                        break;
                    }
                }
                if( mappedParameterName == null )
                    stmt.setNull(8, Types.VARCHAR);
                else
                    stmt.setString(8, mappedParameterName);
                stmt.setBoolean(9, false);

                // The UPDATE statement repeats the five key columns in its WHERE clause, so they
                // are bound again at parameters 10 to 14, after the nine column values.
                if(!insert)
                {
                    stmt.setLong(10, template.getID().getMostSignificantBits());
                    stmt.setLong(11, template.getID().getLeastSignificantBits());
                    stmt.setInt(12, edge.getNodeID());
                    stmt.setInt(13, edge.getDataElementID());
                    stmt.setInt(14, edge.getDataEdgeType().getCode());
                }

                stmt.execute();
                // Zero affected rows means the row found by entryExists is gone or the insert
                // wrote nothing. The exception is thrown before the commit, so the transaction is
                // not finished.
                if(stmt.getUpdateCount() == 0)
                {
                    String msg =
                            String.format("%s of DataEdge (node %s, DataElement %s, Parameter %s, AccessType %s) of template (%s) failed.",
                                    insert ? "Insert" : "Update", node.getName(), edge.getDataElementID(),
                                    mappedParameterName, edge.getDataEdgeType(), template.getID());
                    throw new DataSourceException(msg);
                }
                stmt = txMgr.close(stmt);

                stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateSelect(sqlConstants.TABLE_DATA_EDGE_UA, SQLConstants.COL_DATAEDGEUSERATTRIBUTES_ID, SQLConstants.COL_DATAEDGEUSERATTRIBUTES_PARENT_ID));
                stmt.setFetchSize(500);
                stmt.setLong(1, template.getID().getMostSignificantBits());
                stmt.setLong(2, template.getID().getLeastSignificantBits());
                stmt.setInt(3, edge.getNodeID());
                stmt.setInt(4, edge.getDataElementID());
                stmt.setInt(5, edge.getDataEdgeType().getCode());

                rs = stmt.executeQuery();
                // The set starts with every attribute name currently stored for this edge. Names
                // still present on the edge are removed from it in the loop below.
                Set<String> userAttributesToDelete = new HashSet<String>();
                while(rs.next())
                {
                    userAttributesToDelete.add(SQLTools.getString(rs, 1));
                }

                rs = txMgr.close(rs);
                stmt = txMgr.close(stmt);

                // Stored attributes are updated, new ones inserted; the ones left over are deleted afterwards
                stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateInsert(sqlConstants.TABLE_DATA_EDGE_UA, SQLConstants.COL_DATAEDGEUSERATTRIBUTES_ALL));
                stmt2 = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateUpdate(sqlConstants.TABLE_DATA_EDGE_UA, SQLConstants.COL_DATAEDGEUSERATTRIBUTES_ALL, SQLConstants.COL_DATAEDGEUSERATTRIBUTES_PK));

                for(Map.Entry<String, String> ua : edge.getDataEdge().getUserAttributes().entrySet())
                {
                    // remove() returning true means the key was already stored for this edge and
                    // takes the update path; the removal also keeps that key out of the later
                    // delete. Keys not found in the stored set are new and go into the insert
                    // batch.
                    if(!userAttributesToDelete.remove(ua.getKey()))
                    {
                        stmt.setLong(1, template.getID().getMostSignificantBits());
                        stmt.setLong(2, template.getID().getLeastSignificantBits());
                        stmt.setInt(3, edge.getNodeID());
                        stmt.setInt(4, edge.getDataElementID());
                        stmt.setInt(5, edge.getDataEdgeType().getCode());
                        stmt.setString(6, ua.getKey());
                        stmt.setString(7, ua.getValue());
                        stmt.addBatch();
                    }
                    else
                    {
                        // For the update, the first seven parameters are the new column values and
                        // parameters 8 to 13 are the row key, which includes the attribute name.
                        stmt2.setLong(1, template.getID().getMostSignificantBits());
                        stmt2.setLong(2, template.getID().getLeastSignificantBits());
                        stmt2.setInt(3, edge.getNodeID());
                        stmt2.setInt(4, edge.getDataElementID());
                        stmt2.setInt(5, edge.getDataEdgeType().getCode());
                        stmt2.setString(6, ua.getKey());
                        stmt2.setString(7, ua.getValue());
                        stmt2.setLong(8, template.getID().getMostSignificantBits());
                        stmt2.setLong(9, template.getID().getLeastSignificantBits());
                        stmt2.setInt(10, edge.getNodeID());
                        stmt2.setInt(11, edge.getDataElementID());
                        stmt2.setInt(12, edge.getDataEdgeType().getCode());
                        stmt2.setString(13, ua.getKey());
                        stmt2.addBatch();
                    }
                }

                stmt.executeBatch();
                stmt = txMgr.close(stmt);
                stmt2.executeBatch();
                stmt2 = txMgr.close(stmt2);

                // Whatever is left in userAttributesToDelete was stored but no longer appears on
                // the edge, so each such row is deleted here. An empty set makes an empty batch.
                stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateDelete(sqlConstants.TABLE_DATA_EDGE_UA, SQLConstants.COL_DATAEDGEUSERATTRIBUTES_PK));

                for(String ua : userAttributesToDelete)
                {
                    stmt.setLong(1, template.getID().getMostSignificantBits());
                    stmt.setLong(2, template.getID().getLeastSignificantBits());
                    stmt.setInt(3, edge.getNodeID());
                    stmt.setInt(4, edge.getDataElementID());
                    stmt.setInt(5, edge.getDataEdgeType().getCode());
                    stmt.setString(6, ua);
                    stmt.addBatch();
                }

                stmt.executeBatch();
                stmt = txMgr.close(stmt);

                txMgr.finishTransaction(stmt);
            }
            finally
            {
                // stmt2 is closed separately because closeTransaction only receives rs and stmt.
                // It still needs closing when an exception occurs between its prepare and its
                // regular close.
                txMgr.closeQuietly(stmt2);
                txMgr.closeTransaction(rs, stmt);
            }
        }
        catch(SQLException e)
        {
            throw new DataSourceException("SQLException", e);
        }

        logger.finer("SQLHelpWrite.insertOrUpdateDataEdge() exit");
    }

    /**
     * Writes the control edge row of the template, then makes its stored user attributes match the
     * edge's: new keys are inserted, existing keys updated, and dropped keys deleted. All of this
     * happens in one transaction.
     */
    public void insertOrUpdateEdge(Template template, StructuredEdge edge) throws DataSourceException
    {
        logger.finer("SQLHelpWrite.insertOrUpdateEdge() entry");

        ExtendedConnection con = null;
        PreparedStatement stmt = null;
        PreparedStatement stmt2 = null;
        ResultSet rs = null;

        try
        {
            con = txMgr.startTransaction(false);

            try
            {
                // The key is the template UUID split into two longs plus source and destination
                // node ID. An existing row selects the UPDATE path; no row selects the INSERT
                // path.
                boolean insert = !entryExists(con, sqlConstants.TABLE_EDGE, SQLConstants.COL_EDGE_PK, new SQLHelp.ParameterList(new int[]
                { Types.BIGINT, Types.BIGINT, Types.INTEGER, Types.INTEGER }, new Object[]
                { template.getID().getMostSignificantBits(), template.getID().getLeastSignificantBits(), edge.getSourceNodeID(), edge.getDestinationNodeID() }));

                if(insert)
                {
                    stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateInsert(sqlConstants.TABLE_EDGE, SQLConstants.COL_EDGE_ALL));
                }
                else
                {
                    stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateUpdate(sqlConstants.TABLE_EDGE, SQLConstants.COL_EDGE_ALL, SQLConstants.COL_EDGE_PK));
                }
                stmt.setLong(1, template.getID().getMostSignificantBits());
                stmt.setLong(2, template.getID().getLeastSignificantBits());
                stmt.setInt(3, edge.getSourceNodeID());
                stmt.setInt(4, edge.getDestinationNodeID());
                stmt.setLong(5, edge.getEdge().getEdgeCode());
                stmt.setInt(6, edge.getEdgeType().getCode());

                // The UPDATE statement repeats the four key columns in its WHERE clause, so they
                // are bound again at parameters 7 to 10, after the six column values.
                if(!insert)
                {
                    stmt.setLong(7, template.getID().getMostSignificantBits());
                    stmt.setLong(8, template.getID().getLeastSignificantBits());
                    stmt.setInt(9, edge.getSourceNodeID());
                    stmt.setInt(10, edge.getDestinationNodeID());
                }

                stmt.execute();
                // Zero affected rows means the row found by entryExists is gone or the insert
                // wrote nothing. The exception is thrown before the commit, so the transaction is
                // not finished.
                if(stmt.getUpdateCount() == 0)
                {
                    String msg =
                            String.format("%s of Edge (StartNode: %s, EndNode: %s) of template (%s) failed.", insert ? "Insert" : "Update",
                                    edge.getSourceNodeID(), edge.getDestinationNodeID(), template.getID());
                    throw new DataSourceException(msg);
                }
                stmt = txMgr.close(stmt);

                stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateSelect(sqlConstants.TABLE_EDGE_UA, SQLConstants.COL_EDGEUSERATTRIBUTES_ID, SQLConstants.COL_EDGEUSERATTRIBUTES_PARENT_ID));
                stmt.setFetchSize(500);
                stmt.setLong(1, template.getID().getMostSignificantBits());
                stmt.setLong(2, template.getID().getLeastSignificantBits());
                stmt.setInt(3, edge.getSourceNodeID());
                stmt.setInt(4, edge.getDestinationNodeID());

                rs = stmt.executeQuery();
                // The set starts with every attribute name currently stored for this edge. Names
                // still present on the edge are removed from it in the loop below.
                Set<String> userAttributesToDelete = new HashSet<String>();
                while(rs.next())
                {
                    userAttributesToDelete.add(SQLTools.getString(rs, 1));
                }

                rs = txMgr.close(rs);
                stmt = txMgr.close(stmt);

                // Stored attributes are updated, new ones inserted; the ones left over are deleted afterwards
                stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateInsert(sqlConstants.TABLE_EDGE_UA, SQLConstants.COL_EDGEUSERATTRIBUTES_ALL));
                stmt2 = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateUpdate(sqlConstants.TABLE_EDGE_UA, SQLConstants.COL_EDGEUSERATTRIBUTES_ALL, SQLConstants.COL_EDGEUSERATTRIBUTES_PK));

                for(Map.Entry<String, String> ua : edge.getEdge().getUserAttributes().entrySet())
                {
                    // remove() returning true means the key was already stored for this edge and
                    // takes the update path; the removal also keeps that key out of the later
                    // delete. Keys not found in the stored set are new and go into the insert
                    // batch.
                    if(!userAttributesToDelete.remove(ua.getKey()))
                    {
                        stmt.setLong(1, template.getID().getMostSignificantBits());
                        stmt.setLong(2, template.getID().getLeastSignificantBits());
                        stmt.setInt(3, edge.getSourceNodeID());
                        stmt.setInt(4, edge.getDestinationNodeID());
                        stmt.setString(5, ua.getKey());
                        stmt.setString(6, ua.getValue());
                        stmt.addBatch();
                    }
                    else
                    {
                        // For the update, the first six parameters are the new column values and
                        // parameters 7 to 11 are the row key, which includes the attribute name.
                        stmt2.setLong(1, template.getID().getMostSignificantBits());
                        stmt2.setLong(2, template.getID().getLeastSignificantBits());
                        stmt2.setInt(3, edge.getSourceNodeID());
                        stmt2.setInt(4, edge.getDestinationNodeID());
                        stmt2.setString(5, ua.getKey());
                        stmt2.setString(6, ua.getValue());
                        stmt2.setLong(7, template.getID().getMostSignificantBits());
                        stmt2.setLong(8, template.getID().getLeastSignificantBits());
                        stmt2.setInt(9, edge.getSourceNodeID());
                        stmt2.setInt(10, edge.getDestinationNodeID());
                        stmt2.setString(11, ua.getKey());
                        stmt2.addBatch();
                    }
                }

                stmt.executeBatch();
                stmt = txMgr.close(stmt);
                stmt2.executeBatch();
                stmt2 = txMgr.close(stmt2);

                // Whatever is left in userAttributesToDelete was stored but no longer appears on
                // the edge, so each such row is deleted here. An empty set makes an empty batch.
                stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateDelete(sqlConstants.TABLE_EDGE_UA, SQLConstants.COL_EDGEUSERATTRIBUTES_PK));

                for(String ua : userAttributesToDelete)
                {
                    stmt.setLong(1, template.getID().getMostSignificantBits());
                    stmt.setLong(2, template.getID().getLeastSignificantBits());
                    stmt.setInt(3, edge.getSourceNodeID());
                    stmt.setInt(4, edge.getDestinationNodeID());
                    stmt.setString(5, ua);
                    stmt.addBatch();
                }

                stmt.executeBatch();
                stmt = txMgr.close(stmt);

                txMgr.finishTransaction();
            }
            finally
            {
                // stmt2 is closed separately because closeTransaction only receives rs and stmt.
                // It still needs closing when an exception occurs between its prepare and its
                // regular close.
                txMgr.closeQuietly(stmt2);
                txMgr.closeTransaction(rs, stmt);
            }
        }
        catch(SQLException e)
        {
            throw new DataSourceException("SQLException", e);
        }

        logger.finer("SQLHelpWrite.insertOrUpdateEdge() exit");
    }

}
