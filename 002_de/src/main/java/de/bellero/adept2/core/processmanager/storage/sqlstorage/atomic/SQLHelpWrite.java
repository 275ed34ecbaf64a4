package de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.SQLTools;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic.SQLHelp.ParameterList;
import de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic.SQLHelp.SimpleQueryGenerator;
import de.bellero.adept2.core.transactionmanager.defaultimplementation.ThreadTxManager;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.processmodel.EmbeddedProcess;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.LightWeightProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.ReferencedProcess;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.VariableParallelismEBP;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.types.Triple;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.logging.Logger;

public class SQLHelpWrite {

    protected final Logger logger;
    protected final LogService logService;

    protected final SQLConstants sqlConstants;
    protected final SQLWriteConstants writeConstants;

    protected final ThreadTxManager txMgr;

    /**
     * Constructor. Creates component-specific logger.
     * @param sqlConstants the SQL constants
     * @param writeConstants the SQL write constants
     * @param dataSource the transaction manager providing the connections
     * @param logService the log service, may be null
     */
    public SQLHelpWrite( SQLConstants sqlConstants, SQLWriteConstants writeConstants, ThreadTxManager dataSource, LogService logService ) {
        this.sqlConstants = sqlConstants;
        this.writeConstants = writeConstants;

        this.txMgr = dataSource;

        if ( null != logService ) {
            logger = logService.getClassSpecificJulLogger( this.getClass() );
        } else {
            logger = LoggerTools.getLogger( this.getClass() );
        }

        this.logService = logService;
    }

    /**
     * Returns whether at least one row of the table matches all given columns; fields serves both
     * as the selected columns and as the WHERE columns, so values must supply one parameter per
     * field in that order.
     */
    private boolean entryExists( ExtendedConnection con, String table, String[] fields, ParameterList values ) throws SQLException {
        logger.finest( "SQLHelpWrite.entryExists() entry" );

        PreparedStatement stmt = null;
        ResultSet rs = null;

        boolean res;

        try {
            // Check if the entry already exists
            stmt = con.prepareStatement( SimpleQueryGenerator.generateSelect( table, fields, fields ) );
            // Only the existence of a first row matters, so fetching more than two rows per round
            // trip is of no use.
            stmt.setFetchSize( 2 );
            values.insertParameters( stmt );
            rs = stmt.executeQuery();

            res = rs.next();

            // close statement at earliest point in time!
            rs = txMgr.close( rs );
            stmt = txMgr.close( stmt );
        } finally {
            txMgr.closeQuietly( rs, stmt );
        }

        logger.finest( "SQLHelpWrite.entryExists() exit" );

        return res;
    }

    /**
     * Inserts or updates the data of a sub process in the data storage, i.e. in the corresponding tables.
     * All operations are done within the scope of a single {@link ExtendedConnection}.
     * In addition, the indexed input parameters of a variable parallelism sub process will be
     * added to the map.
     *
     * @param template the definition
     * @param node the node
     * @param ebp an subtype of ExecutableBusinessProcess
     * @param indexedInputParameters stores indexed parameters if lwp is a varpar process
     * @return true if it is a varpar process, otherwise false
     * @throws DataSourceException
     */
    public boolean insertOrUpdateSubProcess( Template template, Node node, ExecutableBusinessProcess ebp, Map<String, ProcessModelParameter> indexedInputParameters ) throws DataSourceException {
        logger.finer( "SQLHelpWrite.insertOrUpdateSubProcess() entry" );

        ExtendedConnection con = null;

        PreparedStatement stmt = null;
        PreparedStatement stmt2 = null;
        ResultSet rs = null;

        boolean isVarPar = false;

        try {
            con = txMgr.startTransaction( false );
            try {
                // The sub process key is the node ID plus the template UUID split into its two
                // 64-bit halves; the same triple fills parameters 1 to 3 of every statement below.
                boolean insert = !entryExists( con, sqlConstants.TABLE_SUBPROCESS, SQLConstants.COL_SUBPROCESS_PK, new ParameterList( new int[] { Types.INTEGER, Types.BIGINT, Types.BIGINT },
                        new Object[] { node.getID(), template.getID().getMostSignificantBits(), template.getID().getLeastSignificantBits() } ) );
                if ( insert ) {
                    stmt = con.prepareStatement( SimpleQueryGenerator.generateInsert( sqlConstants.TABLE_SUBPROCESS, SQLConstants.COL_SUBPROCESS_ALL ) );
                } else {
                    // The update statement takes all columns first and the key columns after them,
                    // which is why parameters 8 to 10 repeat the key only when updating.
                    stmt = con.prepareStatement( SimpleQueryGenerator.generateUpdate( sqlConstants.TABLE_SUBPROCESS, SQLConstants.COL_SUBPROCESS_ALL, SQLConstants.COL_SUBPROCESS_PK ) );
                }

                LightWeightProcess lwp;
                if ( ebp instanceof LightWeightProcess ) {
                    lwp = (LightWeightProcess) ebp;
                } else if ( ebp instanceof VariableParallelismEBP ) {
                    VariableParallelismEBP varPar = (VariableParallelismEBP) ebp;
                    lwp = varPar.getLightWeightProcess();
                    isVarPar = true;

                    for ( ProcessModelParameter param : varPar.getIndexedInputParameters() ) {
                        indexedInputParameters.put( param.getName(), param );
                    }
                } else {
                    // Any other kind of executable business process is rejected before a statement
                    // is executed, so nothing is written for it.
                    String msg = String.format( "Format of SubProcess unknown!" );
                    throw new DataSourceException( msg );
                }

                stmt.setInt( 1, node.getID() );
                stmt.setLong( 2, template.getID().getMostSignificantBits() );
                stmt.setLong( 3, template.getID().getLeastSignificantBits() );
                if ( lwp instanceof EmbeddedProcess ) {
                    EmbeddedProcess ep = (EmbeddedProcess) lwp;

                    stmt.setLong( 4, ep.getTemplateID().getMostSignificantBits() );
                    stmt.setLong( 5, ep.getTemplateID().getLeastSignificantBits() );
                    stmt.setBoolean( 6, isVarPar );
                    // Column 7 encodes the kind of sub process: 3 for an embedded process, 2 for a
                    // forked referenced process, 1 for a referenced process that is not forked.
                    stmt.setInt( 7, 3 );
                } else if ( lwp instanceof ReferencedProcess ) {
                    ReferencedProcess rp = (ReferencedProcess) lwp;

                    stmt.setLong( 4, rp.getTemplateID().getMostSignificantBits() );
                    stmt.setLong( 5, rp.getTemplateID().getLeastSignificantBits() );
                    stmt.setBoolean( 6, isVarPar );
                    if ( rp.fork() ) {
                        stmt.setInt( 7, 2 );
                    } else {
                        stmt.setInt( 7, 1 );
                    }
                } else {
                    String msg = String.format( "Format of SubProcess unknown!" );
                    throw new DataSourceException( msg );
                }

                if ( !insert ) {
                    stmt.setInt( 8, node.getID() );
                    stmt.setLong( 9, template.getID().getMostSignificantBits() );
                    stmt.setLong( 10, template.getID().getLeastSignificantBits() );
                }

                stmt.execute();
                // An update count of zero means the row was not written, for example because it
                // was removed between the existence check and the update; this is reported as an
                // error instead of being ignored.
                if ( stmt.getUpdateCount() == 0 ) {
                    String msg = String.format( "%s of SubProcess (ActivityTypeID: %s) of node %s of template (%s) failed.",
                            insert ? "Insert" : "Update", "LWP", node.getID(), template.getID() );
                    throw new DataSourceException( msg );
                }
                stmt = txMgr.close( stmt );

                // User attributes and plug-in data are only synchronised for variable parallelism
                // sub processes; for a plain light weight process these tables are not touched
                // here.
                if ( isVarPar ) {

                    // Store UserAttributes
                    stmt = con.prepareStatement( SimpleQueryGenerator.generateSelect( sqlConstants.TABLE_EBP_UA, SQLConstants.COL_EBPUSERATTRIBUTES_ID,
                            SQLConstants.COL_EBPUSERATTRIBUTES_PARENT_ID ) );
                    stmt.setFetchSize( 500 );
                    stmt.setInt( 1, node.getID() );
                    stmt.setLong( 2, template.getID().getMostSignificantBits() );
                    stmt.setLong( 3, template.getID().getLeastSignificantBits() );
                    // The boolean key column is always true in this method, both when reading and
                    // when writing the user attribute and plug-in rows.
                    stmt.setBoolean( 4, true );
                    rs = stmt.executeQuery();

                    // Starts as every stored attribute name; each name still present in the
                    // process is removed and updated, so what remains at the end is deleted.
                    Set<String> lwpUAsToDelete = new HashSet<String>();
                    while ( rs.next() ) {
                        lwpUAsToDelete.add( SQLTools.getString( rs, 1 ) );
                    }
                    rs = txMgr.close( rs );
                    stmt = txMgr.close( stmt );

                    for ( Entry<String, String> ua : lwp.getUserAttributes().entrySet() ) {
                        // Set.remove returns true only if the name was stored, so a false result
                        // means the attribute is new and must be inserted.
                        boolean insertUA = !lwpUAsToDelete.remove( ua.getKey() );
                        if ( insertUA ) {
                            stmt = con.prepareStatement( SimpleQueryGenerator.generateInsert( sqlConstants.TABLE_EBP_UA, SQLConstants.COL_EBPUSERATTRIBUTES_ALL ) );
                        } else {
                            stmt = con.prepareStatement( SimpleQueryGenerator.generateUpdate( sqlConstants.TABLE_EBP_UA, SQLConstants.COL_EBPUSERATTRIBUTES_ALL,
                                    SQLConstants.COL_EBPUSERATTRIBUTES_PK ) );
                        }
                        stmt.setInt( 1, node.getID() );
                        stmt.setLong( 2, template.getID().getMostSignificantBits() );
                        stmt.setLong( 3, template.getID().getLeastSignificantBits() );
                        stmt.setBoolean( 4, true );
                        stmt.setString( 5, ua.getKey() );
                        stmt.setString( 6, ua.getValue() );
                        if ( !insertUA ) {
                            stmt.setInt( 7, node.getID() );
                            stmt.setLong( 8, template.getID().getMostSignificantBits() );
                            stmt.setLong( 9, template.getID().getLeastSignificantBits() );
                            stmt.setBoolean( 10, true );
                            stmt.setString( 11, ua.getKey() );
                        }
                        stmt.execute();
                        if ( stmt.getUpdateCount() == 0 ) {
                            String msg = "%s of userAttribute %s of EBP (ActivityTypeID: LWP) of node %s of template (%s) failed.";
                            msg = String.format( msg, insertUA ? "Insert" : "Update", ua.getKey(), node.getID(), template.getID() );
                            throw new DataSourceException( msg );
                        }

                        stmt = txMgr.close( stmt );
                    }

                    for ( String ua : lwpUAsToDelete ) {
                        stmt = con.prepareStatement( SimpleQueryGenerator.generateDelete( sqlConstants.TABLE_EBP_UA, SQLConstants.COL_EBPUSERATTRIBUTES_PK ) );
                        stmt.setInt( 1, node.getID() );
                        stmt.setLong( 2, template.getID().getMostSignificantBits() );
                        stmt.setLong( 3, template.getID().getLeastSignificantBits() );
                        stmt.setBoolean( 4, true );
                        stmt.setString( 5, ua );
                        stmt.execute();
                        if ( stmt.getUpdateCount() == 0 ) {
                            String msg = "Deletion of UserAttribute %s of EBP (ActivityTypeID: LWP) of node %s of template (%s) failed.";
                            msg = String.format( msg, ua, node.getID(), template.getID() );
                            throw new DataSourceException( msg );
                        }
                        stmt = txMgr.close( stmt );
                    }

                    // Store plug-in data
                    stmt = con.prepareStatement( SimpleQueryGenerator.generateSelect( sqlConstants.TABLE_EBP_PLUGINS, SQLConstants.COL_EBPPLUGINS_ID, SQLConstants.COL_EBPPLUGINS_PARENT_ID ) );
                    stmt.setInt( 1, node.getID() );
                    stmt.setLong( 2, template.getID().getMostSignificantBits() );
                    stmt.setLong( 3, template.getID().getLeastSignificantBits() );
                    stmt.setBoolean( 4, true );
                    rs = stmt.executeQuery();

                    // Holds stored plug-in rows as (data key, plug-in ID, extension point); rows
                    // matched by the current process are removed so only stale ones remain for
                    // deletion.
                    Set<Triple<String, String, String>> pluginsToDelete = new HashSet<Triple<String, String, String>>();
                    while ( rs.next() ) {
                        Triple<String, String, String> t = new Triple<String, String, String>( SQLTools.getString( rs,  1 ), SQLTools.getString( rs, 2 ), SQLTools.getString( rs, 3 ) );
                        pluginsToDelete.add( t );
                    }
                    rs = txMgr.close( rs );
                    stmt = txMgr.close( stmt );

                    stmt = con.prepareStatement( SimpleQueryGenerator.generateInsert( sqlConstants.TABLE_EBP_PLUGINS, SQLConstants.COL_EBPPLUGINS_ALL ) );
                    stmt2 = con.prepareStatement( SimpleQueryGenerator.generateUpdate( sqlConstants.TABLE_EBP_PLUGINS, SQLConstants.COL_EBPPLUGINS_ALL, SQLConstants.COL_EBPPLUGINS_PK ) );
                    for ( Entry<String, Set<String>> pluginExtensionPoint : lwp.getSupportedPlugins().entrySet() ) {
                        for ( String pluginID : pluginExtensionPoint.getValue() ) {
                            PluginData data = lwp.getPluginData( pluginID );

                            Map<String, String> dataMap;
                            if ( data != null ) {
                                dataMap = data.getPluginData();
                            } else {
                                dataMap = new HashMap<String, String>();
                                dataMap.put( null, null );
                            }
                            for ( Entry<String, String> dataRow : dataMap.entrySet() ) {
                                // The triple order must match the order read from the result set
                                // above, otherwise remove never finds a match and every row is
                                // inserted again.
                                Triple<String, String, String> t = new Triple<String, String, String>( dataRow.getKey(), pluginID, pluginExtensionPoint.getKey() );
                                if ( !pluginsToDelete.remove( t ) ) {
                                    stmt.setInt( 1, node.getID() );
                                    stmt.setLong( 2, template.getID().getMostSignificantBits() );
                                    stmt.setLong( 3, template.getID().getLeastSignificantBits() );
                                    stmt.setString( 4, pluginID );
                                    stmt.setString( 5, pluginExtensionPoint.getKey() );
                                    stmt.setString( 6, dataRow.getKey() );
                                    stmt.setString( 7, dataRow.getValue() );
                                    stmt.setBoolean( 8, true );
                                    stmt.addBatch();
                                } else {
                                    stmt2.setInt( 1, node.getID() );
                                    stmt2.setLong( 2, template.getID().getMostSignificantBits() );
                                    stmt2.setLong( 3, template.getID().getLeastSignificantBits() );
                                    stmt2.setString( 4, pluginID );
                                    stmt2.setString( 5, pluginExtensionPoint.getKey() );
                                    stmt2.setString( 6, dataRow.getKey() );
                                    stmt2.setString( 7, dataRow.getValue() );
                                    stmt2.setBoolean( 8, true );
                                    stmt2.setInt( 9, node.getID() );
                                    stmt2.setLong( 10, template.getID().getMostSignificantBits() );
                                    stmt2.setLong( 11, template.getID().getLeastSignificantBits() );
                                    stmt2.setString( 12, pluginID );
                                    stmt2.setString( 13, pluginExtensionPoint.getKey() );
                                    stmt2.setString( 14, dataRow.getKey() );
                                    stmt2.setBoolean( 15, true );
                                    stmt2.addBatch();
                                }
                            }
                        }
                    }
                    // Inserts and updates are collected in two separate batches and run only after
                    // the loops, so deletions of stale rows happen last.
                    stmt.executeBatch();
                    stmt = txMgr.close( stmt );
                    stmt2.executeBatch();
                    stmt2 = txMgr.close( stmt2 );

                    stmt = con.prepareStatement( SimpleQueryGenerator.generateDelete( sqlConstants.TABLE_EBP_PLUGINS, SQLConstants.COL_EBPPLUGINS_PK ) );
                    for ( Triple<String, String, String> pluginToDelete : pluginsToDelete ) {
                        stmt.setInt( 1, node.getID() );
                        stmt.setLong( 2, template.getID().getMostSignificantBits() );
                        stmt.setLong( 3, template.getID().getLeastSignificantBits() );
                        // The delete key order is plug-in ID, extension point, data key, which
                        // differs from the triple order (data key, plug-in ID, extension point).
                        stmt.setString( 4, pluginToDelete.getSecond() );
                        stmt.setString( 5, pluginToDelete.getThird() );
                        stmt.setString( 6, pluginToDelete.getFirst() );
                        stmt.setBoolean( 7, true );
                        stmt.addBatch();

                    }
                    stmt.executeBatch();
                    stmt = txMgr.close( stmt );
                }

                // Store configuration data
                Map<Integer, Set<String>> configurationsToDelete = new HashMap<Integer, Set<String>>();
                stmt = con.prepareStatement( SimpleQueryGenerator.generateSelect( sqlConstants.TABLE_EBP_CONFIGURATION, SQLConstants.COL_EBPCONFIGURATION_ID, SQLConstants.COL_EBPCONFIGURATION_PARENT_ID ) );
                stmt.setInt( 1, node.getID() );
                stmt.setLong( 2, template.getID().getMostSignificantBits() );
                stmt.setLong( 3, template.getID().getLeastSignificantBits() );
                rs = stmt.executeQuery();
                while ( rs.next() ) {
                    // Column 1 is the configuration type, column 2 the entry name.
                    if ( !configurationsToDelete.containsKey( rs.getInt( 1 ) )) {
                        configurationsToDelete.put( rs.getInt( 1 ), new HashSet<String>() );
                    }
                    configurationsToDelete.get( rs.getInt(  1 ) ).add( SQLTools.getString( rs,  2 ) );
                }
                rs = txMgr.close( rs );
                stmt = txMgr.close( stmt );

                Map<Integer, Map<String, String>> confValues = new HashMap<Integer, Map<String,String>>();
                Map<Integer, Set<String>> fixedConfValues = new HashMap<Integer, Set<String>>();
                for ( String entry : lwp.getConfiguration().getAllEntries() ) {
                    String value = lwp.getConfiguration().getString( entry );
                    // Type 1 marks the regular configuration, type 4 the test configuration; both
                    // share the same table and differ only by this key column.
                    int type = 1;
                    if ( !confValues.containsKey( type ) ) {
                        confValues.put( type, new HashMap<String, String>() );
                    }
                    confValues.get( type ).put( entry, value );
                    // The fixed set is created for the type even when no entry is fixed, so the
                    // lookup when binding column 7 below never finds a missing set for a type that
                    // has values.
                    if ( !fixedConfValues.containsKey( type )) {
                        fixedConfValues.put( type, new HashSet<String>() );
                    }
                    if ( lwp.getConfiguration().isFixed( entry ) ) {
                        fixedConfValues.get( type ).add( entry );
                    }
                }
                for ( String entry : lwp.getTestConfiguration().getAllEntries() ) {
                    String value = lwp.getTestConfiguration().getString( entry );
                    int type = 4;
                    if ( !confValues.containsKey( type ) ) {
                        confValues.put( type, new HashMap<String, String>() );
                    }
                    confValues.get( type ).put( entry, value );
                    if ( !fixedConfValues.containsKey( type )) {
                        fixedConfValues.put( type, new HashSet<String>() );
                    }
                    if ( lwp.getTestConfiguration().isFixed( entry ) ) {
                        fixedConfValues.get( type ).add( entry );
                    }
                }

                stmt = con.prepareStatement( SimpleQueryGenerator.generateInsert( sqlConstants.TABLE_EBP_CONFIGURATION, SQLConstants.COL_EBPCONFIGURATION_ALL ) );
                stmt2 = con.prepareStatement( SimpleQueryGenerator.generateUpdate( sqlConstants.TABLE_EBP_CONFIGURATION, SQLConstants.COL_EBPCONFIGURATION_ALL, SQLConstants.COL_EBPCONFIGURATION_PK ) );
                for ( Entry<Integer, Map<String, String>> entry : confValues.entrySet() ) {
                    for ( Entry<String, String> data : entry.getValue().entrySet() ) {
                        if ( configurationsToDelete.containsKey( entry.getKey() ) && configurationsToDelete.get( entry.getKey() ).contains( data.getKey() ) ) {
                            configurationsToDelete.get( entry.getKey() ).remove( data.getKey() );
                        }

                        // Unlike user attributes and plug-ins, existence is checked per entry with
                        // a separate query rather than from the rows read before, so each
                        // configuration entry costs one extra round trip.
                        boolean insertConf = !entryExists( con, sqlConstants.TABLE_EBP_CONFIGURATION, SQLConstants.COL_EBPCONFIGURATION_PK, new ParameterList( new int[] { Types.INTEGER, Types.BIGINT, Types.BIGINT, Types.INTEGER, Types.VARCHAR}, new Object[] { node.getID(), template.getID().getMostSignificantBits(), template.getID().getLeastSignificantBits(), entry.getKey(), data.getKey() }));

                        if ( insertConf ) {
                            stmt.setInt( 1, node.getID() );
                            stmt.setLong( 2, template.getID().getMostSignificantBits() );
                            stmt.setLong( 3, template.getID().getLeastSignificantBits() );
                            stmt.setInt( 4, entry.getKey() );
                            stmt.setString( 5, data.getKey() );
                            stmt.setString( 6, data.getValue() );
                            // Column 7 stores whether the entry is fixed in its configuration.
                            stmt.setBoolean( 7, fixedConfValues.get( entry.getKey() ).contains( data.getKey() ) );
                            stmt.addBatch();
                        } else {
                            stmt2.setInt( 1, node.getID() );
                            stmt2.setLong( 2, template.getID().getMostSignificantBits() );
                            stmt2.setLong( 3, template.getID().getLeastSignificantBits() );
                            stmt2.setInt( 4, entry.getKey() );
                            stmt2.setString( 5, data.getKey() );
                            stmt2.setString( 6, data.getValue() );
                            stmt2.setBoolean( 7, fixedConfValues.get( entry.getKey() ).contains( data.getKey() ) );
                            stmt2.setInt( 8, node.getID() );
                            stmt2.setLong( 9, template.getID().getMostSignificantBits() );
                            stmt2.setLong( 10, template.getID().getLeastSignificantBits() );
                            stmt2.setInt( 11, entry.getKey() );
                            stmt2.setString( 12, data.getKey() );
                            stmt2.addBatch();
                        }
                    }
                }
                // Both batches are always executed, even if empty, before the stale entries are
                // deleted.
                stmt.executeBatch();
                stmt = txMgr.close( stmt );
                stmt2.executeBatch();
                stmt2 = txMgr.close( stmt2 );

                stmt = con.prepareStatement( SimpleQueryGenerator.generateDelete( sqlConstants.TABLE_EBP_CONFIGURATION, SQLConstants.COL_EBPCONFIGURATION_PK ) );
                for ( Entry<Integer, Set<String>> entry : configurationsToDelete.entrySet() ) {
                    for ( String dataKey : entry.getValue() ) {
                        stmt.setInt( 1, node.getID() );
                        stmt.setLong( 2, template.getID().getMostSignificantBits() );
                        stmt.setLong( 3, template.getID().getLeastSignificantBits() );
                        stmt.setInt( 4, entry.getKey() );
                        stmt.setString( 5, dataKey );
                        stmt.addBatch();
                    }
                }
                stmt.executeBatch();
                stmt = txMgr.close( stmt );

                // Commits only after all sub process, user attribute, plug-in and configuration
                // writes have succeeded, so they become visible together.
                txMgr.finishTransaction( stmt );
            } finally {
                // The second statement is not handled by closeTransaction, so it is closed here
                // separately in case an exception left it open.
                txMgr.closeQuietly(stmt2);
                txMgr.closeTransaction(rs, stmt);
            }
        } catch ( SQLException e ) {
            throw new DataSourceException( "SQLException", e );
        }

        logger.finer( "SQLHelpWrite.insertOrUpdateSubProcess() exit" );

        return isVarPar;
    }

}
