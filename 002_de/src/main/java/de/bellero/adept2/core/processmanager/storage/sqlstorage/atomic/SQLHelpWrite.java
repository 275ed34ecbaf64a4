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
import de.bellero.adept2.model.globals.ActivityConstants.ActivityModelEntityType;
import de.bellero.adept2.model.globals.ActivityConstants.LocallyOverrideableActivityAttribute;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.DecisionActivity;
import de.bellero.adept2.model.processmodel.DecisionStatement;
import java.util.ArrayList;
import java.util.List;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.processmodel.StructuredDataEdge;
import de.bellero.adept2.model.processmodel.StructuredEdge;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.core.processmanager.TemplateManager;
import de.bellero.adept2.core.processmanager.storage.TemplateStorage;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.execution.ExecutableInstancePropertyTracker;
import de.bellero.adept2.util.StringTools;
import java.net.URI;
import java.util.UUID;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import java.util.Iterator;
import java.util.logging.Level;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import java.util.Collections;

/**
 * Holds no mutable state beyond the collaborators injected through the constructor. Each public
 * write method gets its connection from txMgr, so callers pass only model objects. The private and
 * protected helpers (entryExists, insertOrUpdateParameter and insertOrUpdateEnquiries) instead
 * receive the connection of the method that calls them. Any of these helpers, if called directly,
 * must therefore run inside a connection and transaction that another method has already opened.
 */
public class SQLHelpWrite {

    /**
     * Chosen once in the constructor. Most methods trace their entry and exit at FINER, small
     * helpers at FINEST, and write failures are logged at SEVERE or WARNING before or instead of
     * being raised.
     */
    protected final Logger logger;
    /**
     * Kept as given and may be null; in the shown code it is only read in the constructor to pick
     * the logger.
     */
    protected final LogService logService;

    /**
     * Supplies table names through its instance fields (TABLE_*). Column lists, fetch sizes and
     * type codes are read statically from SQLConstants. A few tables, such as the instance,
     * instance status and parent process reference tables, are also named statically there.
     */
    protected final SQLConstants sqlConstants;
    /**
     * Prepared SQL texts for instance-level and decision-statement writes that
     * SimpleQueryGenerator does not build, such as SQL_INST_INSERT or
     * SQL_TPL_DEC_STATEMENT_FIND_PLUGINS. Their placeholder order fixes the setter order used at
     * each call site, so a change to one of these texts must be matched by the setters here.
     */
    protected final SQLWriteConstants writeConstants;

    /**
     * Source of every connection and transaction used here, and of the close helpers. Each
     * close(...) result is assigned back to the variable, and the finally blocks pass whatever the
     * variables hold on exit to closeQuietly and closeTransaction. This order means statements
     * opened and closed mid-method are not handled twice.
     */
    protected final ThreadTxManager txMgr;

    /**
     * Constructor. Creates component-specific logger.
     * @param sqlConstants the SQL constants
     * @param writeConstants the SQL write constants
     * @param dataSource the transaction manager providing the connections
     * @param logService the log service, may be null
     */
    public SQLHelpWrite( SQLConstants sqlConstants, SQLWriteConstants writeConstants, ThreadTxManager dataSource, LogService logService ) {
        // Both constant holders and the transaction manager are stored as given, with no null
        // check.
        this.sqlConstants = sqlConstants;
        this.writeConstants = writeConstants;

        this.txMgr = dataSource;

        // Prefers the log service's class-specific java.util.logging logger and falls back to
        // LoggerTools without a log service. Both branches assign the final logger field.
        if ( null != logService ) {
            logger = logService.getClassSpecificJulLogger( this.getClass() );
        } else {
            logger = LoggerTools.getLogger( this.getClass() );
        }

        this.logService = logService;
    }

    /**
     * Answers whether at least one row in table matches every column in fields. It runs a SELECT
     * generated from the same column list for both result and condition. values must hold one
     * typed value per field, in the same order, because insertParameters binds them by position.
     * For example, fields {node, template high, template low} go with values {node id, uuid high
     * bits, uuid low bits}. Only the first row is consulted, so duplicates still mean present.
     * SQLException is left to the caller, which wraps it into DataSourceException.
     */
    private boolean entryExists( ExtendedConnection con, String table, String[] fields, ParameterList values ) throws SQLException {
        logger.finest( "SQLHelpWrite.entryExists() entry" );

        PreparedStatement stmt = null;
        ResultSet rs = null;

        boolean res;

        try {
            // Check if the entry already exists
            stmt = con.prepareStatement( SimpleQueryGenerator.generateSelect( table, fields, fields ) );
            // A small fetch size is enough because only the existence of the first row is read.
            stmt.setFetchSize( SQLConstants.RS_FETCH_SIZE_ENTITY_EXISTS );
            values.insertParameters( stmt );
            rs = stmt.executeQuery();

            // The boolean from next() is the whole answer; the columns of the row are never read.
            res = rs.next();

            // close statement at earliest point in time!
            rs = txMgr.close( rs );
            stmt = txMgr.close( stmt );
        } finally {
            // Reached on both paths: after a normal run the variables hold what close returned,
            // and after an exception in prepare, bind or query they still hold the open objects,
            // which are closed quietly.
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
        // Writes the sub process row of a node, keyed by node id and the two halves of the
        // template UUID. Its type column comes from the wrapped light-weight process: embedded,
        // forked reference or plain reference. User attributes and plug-in data are written here
        // only for variable-parallelism wrappers, with the boolean key column set to true. Normal
        // and test configuration are always reconciled. The method opens its own transaction
        // through txMgr. Its return value tells insertOrUpdateEBP which light-weight process and
        // which indexed parameters to store.
        logger.finer( "SQLHelpWrite.insertOrUpdateSubProcess() entry" );

        ExtendedConnection con = null;

        PreparedStatement stmt = null;
        PreparedStatement stmt2 = null;
        ResultSet rs = null;

        boolean isVarPar = false;

        try {
            con = txMgr.startTransaction( false );
            try {
                // Key values are bound in the order of COL_SUBPROCESS_PK: integer node id, then
                // the most and least significant 64 bits of the template UUID. For example, a UUID
                // written 00000000-0000-0001-0000-000000000002 is stored as the pair 1 and 2.
                boolean insert = !entryExists( con, sqlConstants.TABLE_SUBPROCESS, SQLConstants.COL_SUBPROCESS_PK, new ParameterList( new int[] { Types.INTEGER, Types.BIGINT, Types.BIGINT },
                        new Object[] { node.getID(), template.getID().getMostSignificantBits(), template.getID().getLeastSignificantBits() } ) );
                // Insert and update use the same column list, so positions 1 to 7 carry the row
                // values in both cases, and only an update needs the key again at positions 8 to
                // 10 for its WHERE clause.
                if ( insert ) {
                    stmt = con.prepareStatement( SimpleQueryGenerator.generateInsert( sqlConstants.TABLE_SUBPROCESS, SQLConstants.COL_SUBPROCESS_ALL ) );
                } else {
                    stmt = con.prepareStatement( SimpleQueryGenerator.generateUpdate( sqlConstants.TABLE_SUBPROCESS, SQLConstants.COL_SUBPROCESS_ALL, SQLConstants.COL_SUBPROCESS_PK ) );
                }

                LightWeightProcess lwp;
                // A plain light-weight process is used directly. A variable-parallelism wrapper
                // contributes its inner process, and its indexed input parameters are copied into
                // the caller's map by name, so of two parameters with the same name the later one
                // wins. Any other type aborts before the row statement is executed; the prepared
                // statement is closed in the finally block.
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
                    String msg = String.format( "Format of SubProcess unknown!" );
                    throw new DataSourceException( msg );
                }

                // The three key values lead the value list: node id, template UUID high half,
                // template UUID low half.
                stmt.setInt( 1, node.getID() );
                stmt.setLong( 2, template.getID().getMostSignificantBits() );
                stmt.setLong( 3, template.getID().getLeastSignificantBits() );
                // Columns 4 and 5 take the halves of the template UUID the light-weight process
                // refers to, column 6 the variable-parallelism flag, and column 7 the sub process
                // type code. A referenced process whose fork() is true is stored as FORK, any
                // other reference as REFERENCED.
                if ( lwp instanceof EmbeddedProcess ) {
                    EmbeddedProcess ep = (EmbeddedProcess) lwp;

                    stmt.setLong( 4, ep.getTemplateID().getMostSignificantBits() );
                    stmt.setLong( 5, ep.getTemplateID().getLeastSignificantBits() );
                    stmt.setBoolean( 6, isVarPar );
                    stmt.setInt( 7, SQLConstants.SUBPROCESS_TYPE_EMBEDDED );
                } else if ( lwp instanceof ReferencedProcess ) {
                    ReferencedProcess rp = (ReferencedProcess) lwp;

                    stmt.setLong( 4, rp.getTemplateID().getMostSignificantBits() );
                    stmt.setLong( 5, rp.getTemplateID().getLeastSignificantBits() );
                    stmt.setBoolean( 6, isVarPar );
                    if ( rp.fork() ) {
                        stmt.setInt( 7, SQLConstants.SUBPROCESS_TYPE_FORK );
                    } else {
                        stmt.setInt( 7, SQLConstants.SUBPROCESS_TYPE_REFERENCED );
                    }
                } else {
                    // Only embedded and referenced light-weight processes can be stored; any other
                    // subclass raises a DataSourceException, which reaches the caller unwrapped.
                    String msg = String.format( "Format of SubProcess unknown!" );
                    throw new DataSourceException( msg );
                }

                // An update repeats the key values after the seven row values, at 8 to 10, as the
                // WHERE clause generated from COL_SUBPROCESS_PK expects.
                if ( !insert ) {
                    stmt.setInt( 8, node.getID() );
                    stmt.setLong( 9, template.getID().getMostSignificantBits() );
                    stmt.setLong( 10, template.getID().getLeastSignificantBits() );
                }

                stmt.execute();
                // Zero affected rows means neither the insert nor the keyed update took effect;
                // this is raised as a failure rather than ignored, and the transaction is not
                // finished.
                if ( stmt.getUpdateCount() == 0 ) {
                    String msg = String.format( "%s of SubProcess (ActivityTypeID: %s) of node %s of template (%s) failed.",
                            insert ? "Insert" : "Update", "LWP", node.getID(), template.getID() );
                    throw new DataSourceException( msg );
                }
                stmt = txMgr.close( stmt );

                // Only a variable-parallelism wrapper stores the inner process's user attributes
                // and plug-ins here. Their boolean key column is true, which keeps them apart from
                // the rows insertOrUpdateEBP writes with false for the same node. Each writer
                // reads and deletes only rows with its own flag value.
                if ( isVarPar ) {

                    // Store UserAttributes
                    stmt = con.prepareStatement( SimpleQueryGenerator.generateSelect( sqlConstants.TABLE_EBP_UA, SQLConstants.COL_EBPUSERATTRIBUTES_ID,
                            SQLConstants.COL_EBPUSERATTRIBUTES_PARENT_ID ) );
                    stmt.setFetchSize( SQLConstants.RS_FETCH_SIZE_USER_ATTRIBUTE_KEYS );
                    stmt.setInt( 1, node.getID() );
                    stmt.setLong( 2, template.getID().getMostSignificantBits() );
                    stmt.setLong( 3, template.getID().getLeastSignificantBits() );
                    // The fourth WHERE value selects the rows flagged true, so attributes written
                    // by insertOrUpdateEBP with false are neither read nor deleted here.
                    stmt.setBoolean( 4, true );
                    rs = stmt.executeQuery();

                    // Starts as the set of every stored key. Each model key that can be removed
                    // from it is updated, keys that cannot be removed are inserted, and what is
                    // left afterwards is deleted. Example: stored {a, b} with model {b, c} updates
                    // b, inserts c and deletes a.
                    Set<String> lwpUAsToDelete = new HashSet<String>();
                    while ( rs.next() ) {
                        lwpUAsToDelete.add( SQLTools.getString( rs, 1 ) );
                    }
                    rs = txMgr.close( rs );
                    stmt = txMgr.close( stmt );

                    for ( Entry<String, String> ua : lwp.getUserAttributes().entrySet() ) {
                        // Unlike the batched sections further down, each attribute here gets its
                        // own statement and is executed at once, so its update count can be
                        // checked. Zero affected rows aborts the whole method with a
                        // DataSourceException naming the attribute.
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

                    // Stale attributes are deleted one statement at a time. A key that no row
                    // matches any more counts as a failure.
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

                    // Plug-in rows are identified by the triple (data key, plug-in id, extension
                    // point), in the column order of the select above. The model triples below are
                    // built in the same order so that set removal finds equal elements.
                    Set<Triple<String, String, String>> pluginsToDelete = new HashSet<Triple<String, String, String>>();
                    while ( rs.next() ) {
                        Triple<String, String, String> t = new Triple<String, String, String>( SQLTools.getString( rs,  1 ), SQLTools.getString( rs, 2 ), SQLTools.getString( rs, 3 ) );
                        pluginsToDelete.add( t );
                    }
                    rs = txMgr.close( rs );
                    stmt = txMgr.close( stmt );

                    // Insert and update statements are prepared once and collect all plug-in rows
                    // as batches, so unlike the user attributes above no update count is checked
                    // per row.
                    stmt = con.prepareStatement( SimpleQueryGenerator.generateInsert( sqlConstants.TABLE_EBP_PLUGINS, SQLConstants.COL_EBPPLUGINS_ALL ) );
                    stmt2 = con.prepareStatement( SimpleQueryGenerator.generateUpdate( sqlConstants.TABLE_EBP_PLUGINS, SQLConstants.COL_EBPPLUGINS_ALL, SQLConstants.COL_EBPPLUGINS_PK ) );
                    for ( Entry<String, Set<String>> pluginExtensionPoint : lwp.getSupportedPlugins().entrySet() ) {
                        for ( String pluginID : pluginExtensionPoint.getValue() ) {
                            PluginData data = lwp.getPluginData( pluginID );

                            Map<String, String> dataMap;
                            // A plug-in without PluginData is still stored, as one row whose data
                            // key and value are both null. The single null entry put into dataMap
                            // makes the loop below emit exactly that row.
                            if ( data != null ) {
                                dataMap = data.getPluginData();
                            } else {
                                dataMap = new HashMap<String, String>();
                                dataMap.put( null, null );
                            }
                            for ( Entry<String, String> dataRow : dataMap.entrySet() ) {
                                Triple<String, String, String> t = new Triple<String, String, String>( dataRow.getKey(), pluginID, pluginExtensionPoint.getKey() );
                                // remove returning false means the triple was not stored, so the
                                // row goes to the insert batch. True means it is updated in place
                                // and is no longer scheduled for deletion.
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
                                    // The WHERE part repeats node id, template halves, plug-in id,
                                    // extension point, data key and the true flag at positions 9
                                    // to 15, after the eight row values.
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
                    // The insert and update batches touch disjoint keys, because each triple went
                    // to exactly one of them, so running inserts first does not change the result.
                    stmt.executeBatch();
                    stmt = txMgr.close( stmt );
                    stmt2.executeBatch();
                    stmt2 = txMgr.close( stmt2 );

                    // Delete placeholders take, after node and template halves, the plug-in id,
                    // extension point and data key, which are the triple's second, third and first
                    // element.
                    stmt = con.prepareStatement( SimpleQueryGenerator.generateDelete( sqlConstants.TABLE_EBP_PLUGINS, SQLConstants.COL_EBPPLUGINS_PK ) );
                    for ( Triple<String, String, String> pluginToDelete : pluginsToDelete ) {
                        stmt.setInt( 1, node.getID() );
                        stmt.setLong( 2, template.getID().getMostSignificantBits() );
                        stmt.setLong( 3, template.getID().getLeastSignificantBits() );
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
                // Stored configuration keys of the node, grouped by configuration type code
                // (column 1) with the entry key in column 2. The same key can therefore exist once
                // for the normal and once for the test configuration.
                stmt = con.prepareStatement( SimpleQueryGenerator.generateSelect( sqlConstants.TABLE_EBP_CONFIGURATION, SQLConstants.COL_EBPCONFIGURATION_ID, SQLConstants.COL_EBPCONFIGURATION_PARENT_ID ) );
                stmt.setInt( 1, node.getID() );
                stmt.setLong( 2, template.getID().getMostSignificantBits() );
                stmt.setLong( 3, template.getID().getLeastSignificantBits() );
                rs = stmt.executeQuery();
                while ( rs.next() ) {
                    if ( !configurationsToDelete.containsKey( rs.getInt( 1 ) )) {
                        configurationsToDelete.put( rs.getInt( 1 ), new HashSet<String>() );
                    }
                    configurationsToDelete.get( rs.getInt(  1 ) ).add( SQLTools.getString( rs,  2 ) );
                }
                rs = txMgr.close( rs );
                stmt = txMgr.close( stmt );

                Map<Integer, Map<String, String>> confValues = new HashMap<Integer, Map<String,String>>();
                Map<Integer, Set<String>> fixedConfValues = new HashMap<Integer, Set<String>>();
                // A sub process stores only literal values: every normal entry gets
                // CONFIGURATION_TYPE_CONFIGURATION_VALUE and every test entry the test-value type.
                // Activities and parameters, by contrast, also record values taken from input
                // parameters or the process configuration.
                for ( String entry : lwp.getConfiguration().getAllEntries() ) {
                    String value = lwp.getConfiguration().getString( entry );
                    int type = SQLConstants.CONFIGURATION_TYPE_CONFIGURATION_VALUE;
                    if ( !confValues.containsKey( type ) ) {
                        confValues.put( type, new HashMap<String, String>() );
                    }
                    confValues.get( type ).put( entry, value );
                    // Every type that has values also gets a (possibly empty) set in
                    // fixedConfValues, so the fixed-flag lookup while binding never meets a
                    // missing type.
                    if ( !fixedConfValues.containsKey( type )) {
                        fixedConfValues.put( type, new HashSet<String>() );
                    }
                    if ( lwp.getConfiguration().isFixed( entry ) ) {
                        fixedConfValues.get( type ).add( entry );
                    }
                }
                for ( String entry : lwp.getTestConfiguration().getAllEntries() ) {
                    String value = lwp.getTestConfiguration().getString( entry );
                    int type = SQLConstants.CONFIGURATION_TYPE_TESTCONFIGURATION_VALUE;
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
                        // Removing the key here only protects it from the final delete; whether to
                        // insert or update is decided separately by the query below.
                        if ( configurationsToDelete.containsKey( entry.getKey() ) && configurationsToDelete.get( entry.getKey() ).contains( data.getKey() ) ) {
                            configurationsToDelete.get( entry.getKey() ).remove( data.getKey() );
                        }

                        // Existence is checked with one query per entry against the full
                        // configuration key (node, template halves, type, key), not with the set
                        // above. Rows only queued in the insert batch are not yet visible to this
                        // check, so each key must occur once per type in the model.
                        boolean insertConf = !entryExists( con, sqlConstants.TABLE_EBP_CONFIGURATION, SQLConstants.COL_EBPCONFIGURATION_PK, new ParameterList( new int[] { Types.INTEGER, Types.BIGINT, Types.BIGINT, Types.INTEGER, Types.VARCHAR}, new Object[] { node.getID(), template.getID().getMostSignificantBits(), template.getID().getLeastSignificantBits(), entry.getKey(), data.getKey() }));

                        if ( insertConf ) {
                            stmt.setInt( 1, node.getID() );
                            stmt.setLong( 2, template.getID().getMostSignificantBits() );
                            stmt.setLong( 3, template.getID().getLeastSignificantBits() );
                            stmt.setInt( 4, entry.getKey() );
                            stmt.setString( 5, data.getKey() );
                            stmt.setString( 6, data.getValue() );
                            // Fixed flag: true when the configuration marks this entry as fixed,
                            // looked up in the set for the entry's type.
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
                stmt.executeBatch();
                stmt = txMgr.close( stmt );
                stmt2.executeBatch();
                stmt2 = txMgr.close( stmt2 );

                // Only keys still in configurationsToDelete are removed. Example: stored type T
                // with {x, y} and model type T with {y} deletes (T, x) and keeps y.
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

                // Reached only after every batch ran; an exception anywhere above skips it and
                // goes straight to the finally block.
                txMgr.finishTransaction( stmt );
            } finally {
                // stmt2 is closed quietly here because closeTransaction only receives rs and stmt.
                txMgr.closeQuietly(stmt2);
                txMgr.closeTransaction(rs, stmt);
            }
        } catch ( SQLException e ) {
            // SQLExceptions leave as DataSourceException with the original as cause, so callers
            // only handle the data source exception type.
            throw new DataSourceException( "SQLException", e );
        }

        logger.finer( "SQLHelpWrite.insertOrUpdateSubProcess() exit" );

        // True only when ebp was a VariableParallelismEBP; insertOrUpdateEBP relies on this to
        // pick the wrapper's inner process and to store indexed parameters.
        return isVarPar;
    }

	// Stores an activity and its configuration, decision statements, class paths and attribute
	// origins for a node of a template, by comparing stored rows with the current model and
	// inserting, updating or deleting rows in batches.
	public void insertOrUpdateActivity(Template template, Node node, ExecutableBusinessProcess ebp, Activity activity)
			throws DataSourceException {

		// The activity row is written first with an immediate update-count check, so a failing
		// write stops the method before any child table is touched. Each of the four child
		// sections then follows one scheme: read the stored keys for this node and template into a
		// collection, batch inserts and updates from the model while removing matched keys,
		// execute the batches and delete the remaining keys. Everything runs in one txMgr
		// transaction opened here.
		logger.finer("SQLHelpWrite.insertOrUpdateActivity() entry");
		ExtendedConnection con = null;
		PreparedStatement stmt = null, stmt2 = null;
		ResultSet rs = null;

		try {
			con = txMgr.startTransaction(false);
			try {

				// Same key layout as the sub process table: integer node id, then the template
				// UUID's high and low halves.
				boolean insert = !entryExists(con, sqlConstants.TABLE_ACTIVITY, SQLConstants.COL_ACTIVITY_PK,
						new ParameterList(new int[] { Types.INTEGER, Types.BIGINT, Types.BIGINT },
								new Object[] { node.getID(), template.getID().getMostSignificantBits(),
										template.getID().getLeastSignificantBits() }));

				if (insert) {
					stmt = con.prepareStatement(
							SimpleQueryGenerator.generateInsert(sqlConstants.TABLE_ACTIVITY,
									SQLConstants.COL_ACTIVITY_ALL));
				} else {
					stmt = con.prepareStatement(SimpleQueryGenerator.generateUpdate(sqlConstants.TABLE_ACTIVITY,
							SQLConstants.COL_ACTIVITY_ALL, SQLConstants.COL_ACTIVITY_PK));
				}

				stmt.setInt(1, node.getID()); // nodeID
				stmt.setLong(2, template.getID().getMostSignificantBits()); // Template Version ID
				stmt.setLong(3, template.getID().getLeastSignificantBits()); // Template Version ID

				// The activity's own UUID is split into two BIGINT columns, high half first, like
				// every other UUID in this class.
				stmt.setLong(4, activity.getID().getMostSignificantBits());
				stmt.setLong(5, activity.getID().getLeastSignificantBits());
				stmt.setString(6, activity.getActivityName());
				stmt.setString(7, activity.getConfigurationName());
				stmt.setString(8, activity.getDescription());
				stmt.setString(9, activity.getExecutableComponentName());
				stmt.setString(10, activity.getGUIContextID());

				// The icon is optional; both halves are written as SQL NULL of type BIGINT when it
				// is absent.
				if (activity.getIconID() != null) {
					stmt.setLong(11, activity.getIconID().getMostSignificantBits());
					stmt.setLong(12, activity.getIconID().getLeastSignificantBits());
				} else {
					stmt.setNull(11, Types.BIGINT);
					stmt.setNull(12, Types.BIGINT);
				}

				stmt.setString(13, activity.getImplementationClass());
				// The decision flag comes from the runtime class of the activity, and the same
				// flag later decides whether decision statements are written.
				boolean isDecisionActivity = (activity instanceof DecisionActivity);
				stmt.setBoolean(14, isDecisionActivity);
				// Enum-like values are stored by their codes: class loader usage as a byte,
				// parameter change policy as an int.
				stmt.setByte(15, activity.getClassLoaderUsage().getCode());
				stmt.setString(16, activity.getOperationName());
				stmt.setInt(17, activity.getParameterChangePolicy().getCode());
				stmt.setBoolean(18, activity.supportsTestExecution());
				stmt.setBoolean(19, activity.supportsViewOnly());
				stmt.setBytes(20, activity.getSystemComponent());

				// An update repeats the key after the 20 row values, at 21 to 23.
				if (!insert) {
					stmt.setInt(21, node.getID());
					stmt.setLong(22, template.getID().getMostSignificantBits());
					stmt.setLong(23, template.getID().getLeastSignificantBits());
				}

				stmt.execute();

				// Zero affected rows is reported with the activity's component name and id, and
				// nothing further is written.
				if (stmt.getUpdateCount() == 0) {
					String msg = String.format(
							"%s of Activity (ActivityTypeID: %s, ActivityTemplateVersionID: %s) of node %s of template (%s) failed.",
							insert ? "Insert" : "Update", activity.getExecutableComponentName(), activity.getID(),
							node.getID(),
							template.getID());
					throw new DataSourceException(msg);
				}

				stmt = txMgr.close(stmt);

				// Configuration
				// save for deletion
				Map<Integer, Set<String>> configurationsToDelete = new HashMap<Integer, Set<String>>();
				// Stored configuration keys of this node, grouped by type code (column 1), with
				// the entry key in column 2.
				stmt = con.prepareStatement(SimpleQueryGenerator.generateSelect(sqlConstants.TABLE_EBP_CONFIGURATION,
						SQLConstants.COL_EBPCONFIGURATION_ID, SQLConstants.COL_EBPCONFIGURATION_PARENT_ID));
				stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_CONFIGURATION_ENTRY_NAMES);
				stmt.setInt(1, node.getID());
				stmt.setLong(2, template.getID().getMostSignificantBits());
				stmt.setLong(3, template.getID().getLeastSignificantBits());
				rs = stmt.executeQuery();

				while (rs.next()) {
					if (!configurationsToDelete.containsKey(rs.getInt(1))) {
						configurationsToDelete.put(rs.getInt(1), new HashSet<String>());
					}
					configurationsToDelete.get(rs.getInt(1)).add(SQLTools.getString(rs, 2));
				}

				rs = txMgr.close(rs);
				stmt = txMgr.close(stmt);

				// fill two maps with the data from the activity's configurations:
				// one for the values and one to determine the ones that are fixed.
				// Prepare getting the data that should be inserted or updated in batches.
				Map<Integer, Map<String, String>> confValues = new HashMap<Integer, Map<String, String>>();
				Map<Integer, Set<String>> fixedConfValues = new HashMap<Integer, Set<String>>();
				// model configuration
				for (String entry : activity.getConfiguration().getAllEntries()) {
					String value;
					int type;
					// The type code records where the value comes from, tested in this order: an
					// input parameter reference, then a process configuration reference, else a
					// literal. Example: an entry whose fromInputParameter returns p is stored with
					// the from-parameter type and value p. The same key can then not also be
					// stored with the literal type in this call.
					if (activity.getConfiguration().fromInputParameter(entry) != null) {
						value = activity.getConfiguration().fromInputParameter(entry);
						type = SQLConstants.CONFIGURATION_TYPE_CONFIGURATION_FROM_PARAMETER;
					} else if (activity.getConfiguration().fromProcessConfiguration(entry) != null) {
						value = activity.getConfiguration().fromProcessConfiguration(entry);
						type = SQLConstants.CONFIGURATION_TYPE_CONFIGURATION_FROM_CONFIGURATION;
					} else {
						value = activity.getConfiguration().getString(entry);
						type = SQLConstants.CONFIGURATION_TYPE_CONFIGURATION_VALUE;
					}
					if (!confValues.containsKey(type)) {
						confValues.put(type, new HashMap<String, String>());
					}
					confValues.get(type).put(entry, value);

					if (!fixedConfValues.containsKey(type)) {
						fixedConfValues.put(type, new HashSet<String>());
					}
					if (activity.getConfiguration().isFixed(entry)) {
						fixedConfValues.get(type).add(entry);
					}
				}

				// test configuration
				for (String entry : activity.getTestConfiguration().getAllEntries()) {
					String value;
					int type;
					// Same three-way choice for the test configuration, with the test type codes,
					// so normal and test entries with the same key are stored as separate rows.
					if (activity.getTestConfiguration().fromInputParameter(entry) != null) {
						value = activity.getTestConfiguration().fromInputParameter(entry);
						type = SQLConstants.CONFIGURATION_TYPE_TESTCONFIGURATION_FROM_PARAMETER;
					} else if (activity.getTestConfiguration().fromProcessConfiguration(entry) != null) {
						value = activity.getTestConfiguration().fromProcessConfiguration(entry);
						type = SQLConstants.CONFIGURATION_TYPE_TESTCONFIGURATION_FROM_CONFIGURATION;
					} else {
						value = activity.getTestConfiguration().getString(entry);
						type = SQLConstants.CONFIGURATION_TYPE_TESTCONFIGURATION_VALUE;
					}
					if (!confValues.containsKey(type)) {
						confValues.put(type, new HashMap<String, String>());
					}
					confValues.get(type).put(entry, value);

					if (!fixedConfValues.containsKey(type)) {
						fixedConfValues.put(type, new HashSet<String>());
					}
					if (activity.getTestConfiguration().isFixed(entry)) {
						fixedConfValues.get(type).add(entry);
					}
				}

				stmt = con.prepareStatement(SimpleQueryGenerator.generateInsert(sqlConstants.TABLE_EBP_CONFIGURATION,
						SQLConstants.COL_EBPCONFIGURATION_ALL));
				stmt2 = con.prepareStatement(
						SimpleQueryGenerator.generateUpdate(sqlConstants.TABLE_EBP_CONFIGURATION,
								SQLConstants.COL_EBPCONFIGURATION_ALL, SQLConstants.COL_EBPCONFIGURATION_PK));
				for (Entry<Integer, Map<String, String>> entry : confValues.entrySet()) {
					for (Entry<String, String> data : entry.getValue().entrySet()) {
						// A key is protected from deletion only under the type it has in the
						// model. Example: an entry that changes from a literal to an
						// input-parameter reference leaves its old literal row in
						// configurationsToDelete, so that row is deleted while a new row with the
						// new type is inserted.
						if (configurationsToDelete.containsKey(entry.getKey())
								&& configurationsToDelete.get(entry.getKey()).contains(data.getKey())) {
							configurationsToDelete.get(entry.getKey()).remove(data.getKey());
						}
						// One existence query per entry on (node, template halves, type, key). A
						// row only queued in the insert batch is not seen by it.
						boolean insertConf = !entryExists(con, sqlConstants.TABLE_EBP_CONFIGURATION,
								SQLConstants.COL_EBPCONFIGURATION_PK,
								new ParameterList(
										new int[] { Types.INTEGER, Types.BIGINT, Types.BIGINT, Types.INTEGER,
												Types.VARCHAR },
										new Object[] { node.getID(), template.getID().getMostSignificantBits(),
												template.getID().getLeastSignificantBits(), entry.getKey(),
												data.getKey() }));
						if (insertConf) {
							stmt.setInt(1, node.getID()); // nodeID
							stmt.setLong(2, template.getID().getMostSignificantBits()); // Template Version ID
							stmt.setLong(3, template.getID().getLeastSignificantBits()); // Template Version ID
							stmt.setInt(4, entry.getKey());
							stmt.setString(5, data.getKey());
							stmt.setString(6, data.getValue());
							stmt.setBoolean(7, fixedConfValues.get(entry.getKey()).contains(data.getKey()));
							stmt.addBatch();
						} else {
							stmt2.setInt(1, node.getID());
							stmt2.setLong(2, template.getID().getMostSignificantBits());
							stmt2.setLong(3, template.getID().getLeastSignificantBits());
							stmt2.setInt(4, entry.getKey());
							stmt2.setString(5, data.getKey());
							stmt2.setString(6, data.getValue());
							stmt2.setBoolean(7, fixedConfValues.get(entry.getKey()).contains(data.getKey()));
							stmt2.setInt(8, node.getID());
							stmt2.setLong(9, template.getID().getMostSignificantBits());
							stmt2.setLong(10, template.getID().getLeastSignificantBits());
							stmt2.setInt(11, entry.getKey());
							stmt2.setString(12, data.getKey());
							stmt2.addBatch();
						}
					}
				}
				// Inserts run before updates; their keys are disjoint because each entry went to
				// exactly one of the two batches.
				stmt.executeBatch();
				stmt = txMgr.close(stmt);
				stmt2.executeBatch();
				stmt2 = txMgr.close(stmt2);
				// and cleanup old values
				stmt = con.prepareStatement(
						SimpleQueryGenerator.generateDelete(sqlConstants.TABLE_EBP_CONFIGURATION,
								SQLConstants.COL_EBPCONFIGURATION_PK));
				for (Entry<Integer, Set<String>> entry : configurationsToDelete.entrySet()) {
					for (String dataKey : entry.getValue()) {
						stmt.setInt(1, node.getID());
						stmt.setLong(2, template.getID().getMostSignificantBits());
						stmt.setLong(3, template.getID().getLeastSignificantBits());
						stmt.setInt(4, entry.getKey());
						stmt.setString(5, dataKey);
						stmt.addBatch();
					}
				}
				stmt.executeBatch();
				stmt = txMgr.close(stmt);

				// DecisionStatement
				// save for deletion
				Set<Long> decisionIDsToDelete = new HashSet<Long>();

				// Collects every decision id stored for the node before checking whether the
				// activity is still a decision activity. If it is not, no id is removed from the
				// set, and all stored decision statements are deleted after the decision block.
				stmt = con.prepareStatement(
						SimpleQueryGenerator.generateSelect(sqlConstants.TABLE_DECISION_ACTIVITY_STATEMENT,
								SQLConstants.COL_DECISIONACTIVITYSTATEMENT_ID,
								SQLConstants.COL_DECISIONACTIVITYSTATEMENT_PARENT_ID));
				stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_DECISIONS);
				stmt.setInt(1, node.getID());
				stmt.setLong(2, template.getID().getMostSignificantBits());
				stmt.setLong(3, template.getID().getLeastSignificantBits());
				rs = stmt.executeQuery();

				while (rs.next()) {
					decisionIDsToDelete.add(rs.getLong(1));
				}
				rs = txMgr.close(rs);
				stmt = txMgr.close(stmt);

				if (isDecisionActivity) {
					if (!(activity instanceof DecisionActivity)) {
						throw new RuntimeException("DecisionActivity expected, but was none.");
					}
					DecisionActivity decisionActivity = (DecisionActivity) activity;

					// Eight statements for decision plug-ins and user attributes are prepared once
					// and shared by all decisions. Their SQL comes from writeConstants, whose
					// placeholders put the template halves before node id and decision id, unlike
					// the generated statements in this method.
					PreparedStatement selDecStmtPd = con
							.prepareStatement(writeConstants.SQL_TPL_DEC_STATEMENT_FIND_PLUGINS);
					selDecStmtPd.setFetchSize(SQLConstants.RS_FETCH_SIZE_PLUGIN_DATA);
					PreparedStatement insDecStmtPd = con
							.prepareStatement(writeConstants.SQL_TPL_DEC_STATEMENT_INSERT_PLUGINS);
					PreparedStatement updDecStmtPd = con
							.prepareStatement(writeConstants.SQL_TPL_DEC_STATEMENT_UPDATE_PLUGINS);
					PreparedStatement delDecStmtPd = con.prepareStatement(writeConstants.SQL_TPL_DEC_STATEMENT_DEL_PLUGINS);

					PreparedStatement selDecStmtUa = con.prepareStatement(writeConstants.SQL_TPL_DEC_STATEMENT_FIND_UA);
					selDecStmtUa.setFetchSize(SQLConstants.RS_FETCH_SIZE_USER_ATTRIBUTES);
					PreparedStatement insDecStmtUa = con.prepareStatement(writeConstants.SQL_TPL_DEC_STATEMENT_INSERT_UA);
					PreparedStatement updDecStmtUa = con.prepareStatement(writeConstants.SQL_TPL_DEC_STATEMENT_UPDATE_UA);
					PreparedStatement delDecStmtUa = con.prepareStatement(writeConstants.SQL_TPL_DEC_STATEMENT_DEL_UA);

					stmt = con.prepareStatement(
							SimpleQueryGenerator.generateInsert(sqlConstants.TABLE_DECISION_ACTIVITY_STATEMENT,
									SQLConstants.COL_DECISIONACTIVITYSTATEMENT_ALL));
					stmt2 = con.prepareStatement(
							SimpleQueryGenerator.generateUpdate(sqlConstants.TABLE_DECISION_ACTIVITY_STATEMENT,
									SQLConstants.COL_DECISIONACTIVITYSTATEMENT_ALL,
									SQLConstants.COL_DECISIONACTIVITYSTATEMENT_PK));

					// Each model decision id is queued for insert when it was not stored and for
					// update otherwise. Removing it from decisionIDsToDelete keeps it out of the
					// delete that follows the block.
					for (long decisionID : decisionActivity.getDecisionIDs()) {
						DecisionStatement decStmt = decisionActivity.getDecisionStatement(decisionID);
						// if decison statement not available in data base
						if (!decisionIDsToDelete.remove(decisionID)) {
							stmt.setInt(1, node.getID());
							stmt.setLong(2, template.getID().getMostSignificantBits());
							stmt.setLong(3, template.getID().getLeastSignificantBits());
							stmt.setLong(4, decisionID);
							stmt.setString(5, decStmt.getDecisionLabel());
							stmt.setString(6, decStmt.getDecisionStatement());
							// The edge code stored with each decision statement is read from the
							// activity for that decision id.
							stmt.setLong(7, decisionActivity.getEdgeCode(decisionID));
							stmt.addBatch();

						} else {
							stmt2.setInt(1, node.getID());
							stmt2.setLong(2, template.getID().getMostSignificantBits());
							stmt2.setLong(3, template.getID().getLeastSignificantBits());
							stmt2.setLong(4, decisionID);
							stmt2.setString(5, decStmt.getDecisionLabel());
							stmt2.setString(6, decStmt.getDecisionStatement());
							stmt2.setLong(7, decisionActivity.getEdgeCode(decisionID));

							stmt2.setInt(8, node.getID());
							stmt2.setLong(9, template.getID().getMostSignificantBits());
							stmt2.setLong(10, template.getID().getLeastSignificantBits());
							stmt2.setLong(11, decisionID);
							stmt2.addBatch();
						}

						// plugins
						selDecStmtPd.setLong(1, template.getID().getMostSignificantBits());
						selDecStmtPd.setLong(2, template.getID().getLeastSignificantBits());
						selDecStmtPd.setInt(3, node.getID());
						selDecStmtPd.setLong(4, decisionID);

						// The plug-in lookup runs at once for each decision, while the
						// decision-row batches are still unexecuted; it only reads the plug-in
						// table.
						rs = selDecStmtPd.executeQuery();

						// Here the triples are (plug-in id, extension point, data key), the column
						// order of the find query, and the model triples below are built in the
						// same order.
						Set<Triple<String, String, String>> pluginsToDelete = new HashSet<Triple<String, String, String>>();
						while (rs.next()) {
							Triple<String, String, String> t = new Triple<String, String, String>(
									SQLTools.getString(rs, 1),
									SQLTools.getString(rs, 2),
									SQLTools.getString(rs, 3));
							pluginsToDelete.add(t);
						}
						rs = txMgr.close(rs);

						for (Entry<String, Set<String>> pluginExtensionPoint : decStmt.getSupportedPlugins().entrySet()) {
							for (String pluginID : pluginExtensionPoint.getValue()) {
								PluginData data = decStmt.getPluginData(pluginID);
								Map<String, String> dataMap;
								if (data != null) {
									dataMap = data.getPluginData();
								} else {
									dataMap = new HashMap<String, String>();
									dataMap.put(null, null);
								}
								for (Entry<String, String> dataRow : dataMap.entrySet()) {
									Triple<String, String, String> t = new Triple<String, String, String>(
											pluginID,
											pluginExtensionPoint.getKey(), dataRow.getKey());
									// A matched triple only gets a new value: the update binds the
									// value at 1 and identifies the row by template halves, node,
									// decision, plug-in id, extension point and data key at 2 to
									// 8.
									if (pluginsToDelete.remove(t)) {
										updDecStmtPd.setString(1, dataRow.getValue());

										updDecStmtPd.setLong(2, template.getID().getMostSignificantBits());
										updDecStmtPd.setLong(3, template.getID().getLeastSignificantBits());
										updDecStmtPd.setInt(4, node.getID());
										updDecStmtPd.setLong(5, decisionID);
										updDecStmtPd.setString(6, pluginID);
										updDecStmtPd.setString(7, pluginExtensionPoint.getKey());
										updDecStmtPd.setString(8, dataRow.getKey());
										updDecStmtPd.addBatch();
									} else {
										insDecStmtPd.setLong(1, template.getID().getMostSignificantBits());
										insDecStmtPd.setLong(2, template.getID().getLeastSignificantBits());
										insDecStmtPd.setInt(3, node.getID());
										insDecStmtPd.setLong(4, decisionID);
										insDecStmtPd.setString(5, pluginID);
										insDecStmtPd.setString(6, pluginExtensionPoint.getKey());
										insDecStmtPd.setString(7, dataRow.getKey());
										insDecStmtPd.setString(8, dataRow.getValue());
										insDecStmtPd.addBatch();
									}

								}
							}
						}
						// Stale plug-in rows of this decision are batched for deletion, with the
						// triple elements bound in their stored order after the decision key.
						for (Triple<String, String, String> pluginToDelete : pluginsToDelete) {
							delDecStmtPd.setLong(1, template.getID().getMostSignificantBits());
							delDecStmtPd.setLong(2, template.getID().getLeastSignificantBits());
							delDecStmtPd.setInt(3, node.getID());
							delDecStmtPd.setLong(4, decisionID);

							delDecStmtPd.setString(5, pluginToDelete.getFirst());
							delDecStmtPd.setString(6, pluginToDelete.getSecond());
							delDecStmtPd.setString(7, pluginToDelete.getThird());
							delDecStmtPd.addBatch();
						}

						// user attributes
						selDecStmtUa.setLong(1, template.getID().getMostSignificantBits());
						selDecStmtUa.setLong(2, template.getID().getLeastSignificantBits());
						selDecStmtUa.setInt(3, node.getID());
						selDecStmtUa.setLong(4, decisionID);

						rs = selDecStmtUa.executeQuery();

						// The same reconciliation for the decision's user attributes, keyed by the
						// attribute name in column 1 of the find query. Updates bind the new value
						// first and the identifying key after it.
						Set<String> userAttributesToDelete = new HashSet<String>();
						while (rs.next()) {
							userAttributesToDelete.add(SQLTools.getString(rs, 1));
						}
						rs = txMgr.close(rs);

						for (Entry<String, String> ua : decStmt.getUserAttributes().entrySet()) {
							if (userAttributesToDelete.remove(ua.getKey())) {
								updDecStmtUa.setString(1, ua.getValue());
								updDecStmtUa.setLong(2, template.getID().getMostSignificantBits());
								updDecStmtUa.setLong(3, template.getID().getLeastSignificantBits());
								updDecStmtUa.setInt(4, node.getID());
								updDecStmtUa.setLong(5, decisionID);
								updDecStmtUa.setString(6, ua.getKey());
								updDecStmtUa.addBatch();
							} else {
								insDecStmtUa.setLong(1, template.getID().getMostSignificantBits());
								insDecStmtUa.setLong(2, template.getID().getLeastSignificantBits());
								insDecStmtUa.setInt(3, node.getID());
								insDecStmtUa.setLong(4, decisionID);
								insDecStmtUa.setString(5, ua.getKey());
								insDecStmtUa.setString(6, ua.getValue());
								insDecStmtUa.addBatch();
							}
						}

						for (String ua : userAttributesToDelete) {
							delDecStmtUa.setLong(1, template.getID().getMostSignificantBits());
							delDecStmtUa.setLong(2, template.getID().getLeastSignificantBits());
							delDecStmtUa.setInt(3, node.getID());
							delDecStmtUa.setLong(4, decisionID);
							delDecStmtUa.setString(5, ua);
							delDecStmtUa.addBatch();
						}
					}
					// Batch order: decision rows first, then the two lookup statements are closed,
					// then plug-in deletes, updates and inserts, then the same three for user
					// attributes.
					stmt.executeBatch();
					stmt = txMgr.close(stmt);
					stmt2.executeBatch();
					stmt2 = txMgr.close(stmt2);

					selDecStmtPd = txMgr.close(selDecStmtPd);
					selDecStmtUa = txMgr.close(selDecStmtUa);

					delDecStmtPd.executeBatch();
					delDecStmtPd = txMgr.close(delDecStmtPd);
					updDecStmtPd.executeBatch();
					updDecStmtPd = txMgr.close(updDecStmtPd);
					insDecStmtPd.executeBatch();
					insDecStmtPd = txMgr.close(insDecStmtPd);

					delDecStmtUa.executeBatch();
					delDecStmtUa = txMgr.close(delDecStmtUa);
					updDecStmtUa.executeBatch();
					updDecStmtUa = txMgr.close(updDecStmtUa);
					insDecStmtUa.executeBatch();
					insDecStmtUa = txMgr.close(insDecStmtUa);
				}

				// Deletes the decision statements whose ids no model decision matched, batched by
				// node, template halves and decision id.
				stmt = con.prepareStatement(
						SimpleQueryGenerator.generateDelete(sqlConstants.TABLE_DECISION_ACTIVITY_STATEMENT,
								SQLConstants.COL_DECISIONACTIVITYSTATEMENT_PK));
				for (long decisionID : decisionIDsToDelete) {
					stmt.setInt(1, node.getID());
					stmt.setLong(2, template.getID().getMostSignificantBits());
					stmt.setLong(3, template.getID().getLeastSignificantBits());
					stmt.setLong(4, decisionID);
					stmt.addBatch();
				}
				stmt.executeBatch();
				stmt = txMgr.close(stmt);

				// classpath
				// save for deletion
				Map<ActivityModelEntityType, List<String>> classPathToDelete = new HashMap<ActivityModelEntityType, List<String>>();
				// Reads all class path columns ordered by the fifth key column, so each entity
				// type's list keeps the stored order. Column 4 holds the entity type code, turned
				// back into ActivityModelEntityType via valueOf, and column 6 holds the path.
				stmt = con.prepareStatement(
						SimpleQueryGenerator.generateOrderedSelect(sqlConstants.TABLE_ACTIVITY_CLASSPATH,
								SQLConstants.COL_ACTIVITYCLASSPATH_ALL, SQLConstants.COL_ACTIVITYCLASSPATH_PARENT_ID,
								SQLConstants.COL_ACTIVITYCLASSPATH_PK[4]));
				stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_ACTIVITY_CLASSPATH);
				stmt.setInt(1, node.getID()); // nodeID
				stmt.setLong(2, template.getID().getMostSignificantBits()); // Template Version ID
				stmt.setLong(3, template.getID().getLeastSignificantBits()); // Template Version ID

				rs = stmt.executeQuery();
				while (rs.next()) {
					ActivityModelEntityType amet = ActivityModelEntityType.valueOf((byte) rs.getInt(4));
					if (!classPathToDelete.containsKey(amet)) {
						classPathToDelete.put(amet, new ArrayList<String>());
					}
					classPathToDelete.get(amet).add(SQLTools.getString(rs, 6));
				}
				rs = txMgr.close(rs);
				stmt = txMgr.close(stmt);

				stmt = con.prepareStatement(SimpleQueryGenerator.generateInsert(sqlConstants.TABLE_ACTIVITY_CLASSPATH,
						SQLConstants.COL_ACTIVITYCLASSPATH_ALL));
				stmt2 = con.prepareStatement(
						SimpleQueryGenerator.generateUpdate(sqlConstants.TABLE_ACTIVITY_CLASSPATH,
								SQLConstants.COL_ACTIVITYCLASSPATH_ALL, SQLConstants.COL_ACTIVITYCLASSPATH_PK));
				// Class path rows are keyed by entity type code and the position of the path in
				// the model list, and existence is checked per (type, position). Reordering a list
				// therefore rewrites paths in place. Example: model [a.jar, b.jar] over stored
				// [b.jar] updates position 0 to a.jar and inserts b.jar at 1.
				for (Entry<ActivityModelEntityType, List<String>> entry : activity.getSeparatedClassPaths().entrySet()) {
					for (int index = 0; index < entry.getValue().size(); index++) {
						String classPath = entry.getValue().get(index);
						if (classPathToDelete.containsKey(entry.getKey())) {
							classPathToDelete.get(entry.getKey()).remove(classPath);
						}
						boolean insertCP = !entryExists(con, sqlConstants.TABLE_ACTIVITY_CLASSPATH,
								SQLConstants.COL_ACTIVITYCLASSPATH_PK,
								new ParameterList(
										new int[] { Types.INTEGER, Types.BIGINT, Types.BIGINT, Types.INTEGER,
												Types.INTEGER },
										new Object[] { node.getID(), template.getID().getMostSignificantBits(),
												template.getID().getLeastSignificantBits(), (int) entry.getKey().getCode(),
												index }));
						if (insertCP) {

							stmt.setInt(1, node.getID()); // nodeID
							stmt.setLong(2, template.getID().getMostSignificantBits()); // Template Version ID
							stmt.setLong(3, template.getID().getLeastSignificantBits()); // Template Version ID
							stmt.setInt(4, entry.getKey().getCode());
							stmt.setInt(5, index);
							stmt.setString(6, classPath);
							stmt.addBatch();
						} else {
							stmt2.setInt(1, node.getID());
							stmt2.setLong(2, template.getID().getMostSignificantBits());
							stmt2.setLong(3, template.getID().getLeastSignificantBits());
							stmt2.setInt(4, entry.getKey().getCode());
							stmt2.setInt(5, index);
							stmt2.setString(6, classPath);
							stmt2.setInt(7, node.getID());
							stmt2.setLong(8, template.getID().getMostSignificantBits());
							stmt2.setLong(9, template.getID().getLeastSignificantBits());
							stmt2.setInt(10, entry.getKey().getCode());
							stmt2.setInt(11, index);
							stmt2.addBatch();
						}
					}
				}
				stmt.executeBatch();
				stmt = txMgr.close(stmt);
				stmt2.executeBatch();
				stmt2 = txMgr.close(stmt2);

				stmt = con.prepareStatement(SimpleQueryGenerator.generateDelete(
						sqlConstants.TABLE_ACTIVITY_CLASSPATH, SQLConstants.COL_ACTIVITYCLASSPATH_PK));
				for (Entry<ActivityModelEntityType, List<String>> entry : classPathToDelete.entrySet()) {
					for (int index = 0; index < entry.getValue().size(); index++) {
						stmt.setInt(1, node.getID());
						stmt.setLong(2, template.getID().getMostSignificantBits());
						stmt.setLong(3, template.getID().getLeastSignificantBits());
						stmt.setInt(4, entry.getKey().getCode());
						stmt.setInt(5, index);
						stmt.addBatch();
					}
				}
				stmt.executeBatch();
				stmt = txMgr.close(stmt);

				// attribute origins
				// save for deletion
				Set<LocallyOverrideableActivityAttribute> originsToDelete = new HashSet<LocallyOverrideableActivityAttribute>();
				// Stored origins are identified by the attribute code in column 4. The model maps
				// each locally overrideable attribute to the entity type it comes from, and both
				// are stored as codes.
				stmt = con.prepareStatement(
						SimpleQueryGenerator.generateSelect(sqlConstants.TABLE_ACTIVITY_ATTRIBUTE_ORIGINS,
								SQLConstants.COL_ACTIVITYATTRIBUTEORIGINS_PK,
								SQLConstants.COL_ACTIVITYATTRIBUTEORIGINS_PARENT_ID));
				stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_ACTIVITY_ATTRIBUTE_ORIGIN);
				stmt.setInt(1, node.getID());
				stmt.setLong(2, template.getID().getMostSignificantBits());
				stmt.setLong(3, template.getID().getLeastSignificantBits());
				rs = stmt.executeQuery();

				while (rs.next()) {
					originsToDelete.add(LocallyOverrideableActivityAttribute.valueOf((byte) rs.getInt(4)));
				}
				rs = txMgr.close(rs);
				stmt = txMgr.close(stmt);

				stmt = con.prepareStatement(
						SimpleQueryGenerator.generateInsert(sqlConstants.TABLE_ACTIVITY_ATTRIBUTE_ORIGINS,
								SQLConstants.COL_ACTIVITYATTRIBUTEORIGINS_ALL));
				stmt2 = con.prepareStatement(
						SimpleQueryGenerator.generateUpdate(sqlConstants.TABLE_ACTIVITY_ATTRIBUTE_ORIGINS,
								SQLConstants.COL_ACTIVITYATTRIBUTEORIGINS_ALL,
								SQLConstants.COL_ACTIVITYATTRIBUTEORIGINS_PK));
				for (Entry<LocallyOverrideableActivityAttribute, ActivityModelEntityType> entry : activity
						.getAttributeOrigins().entrySet()) {
					// Inserted when the attribute was not stored; otherwise its origin code is
					// updated, with node, template halves and attribute code repeated at 6 to 9
					// for the WHERE clause.
					if (!originsToDelete.remove(entry.getKey())) {
						stmt.setInt(1, node.getID());
						stmt.setLong(2, template.getID().getMostSignificantBits());
						stmt.setLong(3, template.getID().getLeastSignificantBits());
						stmt.setInt(4, entry.getKey().getCode());
						stmt.setInt(5, entry.getValue().getCode());

						stmt.addBatch();
					} else {
						stmt2.setInt(1, node.getID());
						stmt2.setLong(2, template.getID().getMostSignificantBits());
						stmt2.setLong(3, template.getID().getLeastSignificantBits());
						stmt2.setInt(4, entry.getKey().getCode());
						stmt2.setInt(5, entry.getValue().getCode());

						stmt2.setInt(6, node.getID());
						stmt2.setLong(7, template.getID().getMostSignificantBits());
						stmt2.setLong(8, template.getID().getLeastSignificantBits());
						stmt2.setInt(9, entry.getKey().getCode());
						stmt2.addBatch();
					}
				}

				stmt.executeBatch();
				stmt = txMgr.close(stmt);
				stmt2.executeBatch();
				stmt2 = txMgr.close(stmt2);

				stmt = con.prepareStatement(
						SimpleQueryGenerator.generateDelete(sqlConstants.TABLE_ACTIVITY_ATTRIBUTE_ORIGINS,
								SQLConstants.COL_ACTIVITYATTRIBUTEORIGINS_PK));
				for (LocallyOverrideableActivityAttribute attribute : originsToDelete) {
					stmt.setInt(1, node.getID());
					stmt.setLong(2, template.getID().getMostSignificantBits());
					stmt.setLong(3, template.getID().getLeastSignificantBits());
					stmt.setInt(4, attribute.getCode());
					stmt.addBatch();
				}
				stmt.executeBatch();
				stmt = txMgr.close(stmt);

				// Finishes the transaction only after all four child sections are done; earlier
				// exceptions skip this line.
				txMgr.finishTransaction(stmt);
			} finally {
				txMgr.closeQuietly(stmt2);
				// close all resources
				txMgr.closeTransaction(rs, stmt);
			}

		} catch (SQLException e) {
			throw new DataSourceException("SQLException", e);
		}

		logger.finer("SQLHelpWrite.insertOrUpdateActivity() exit");
	}

	/**
	 * Inserts/updates an {@link ExecutableBusinessProcess} for a given node.
	 */
	public void insertOrUpdateEBP(Template template, Node node, ExecutableBusinessProcess ebp) throws DataSourceException {
		// Writes the node's executable business process row and then its user attributes and
		// plug-ins, with the boolean key column false. It then hands over to
		// insertOrUpdateActivity or insertOrUpdateSubProcess and deletes the row of the other
		// kind. Finally it reconciles the node's activity-related parameters, adding indexed rows
		// for a variable-parallelism process. Each delegated call opens its own transaction
		// through txMgr.
		this.logger.finer("SQLHelpWrite.insertOrUpdateEBP() entry");

		ExtendedConnection con = null;
		PreparedStatement stmt = null;
		PreparedStatement stmt2 = null;

		// Parameter waiting for insertOrUpdate
		PreparedStatement insParam = null;
		PreparedStatement updParam = null;

		// Parameter Configuration waiting for insertOrUpdate
		PreparedStatement selParamConf = null;
		PreparedStatement insParamConf = null;
		PreparedStatement updParamConf = null;
		PreparedStatement delParamConf = null;

		// Parameter Plugin Data waiting for insertOrUpdate
		PreparedStatement selParamPd = null;
		PreparedStatement insParamPd = null;
		PreparedStatement updParamPd = null;
		PreparedStatement delParamPd = null;

		// Parameter User Attribute data waiting for insertOrUpdate
		PreparedStatement selParamUa = null;
		PreparedStatement insParamUa = null;
		PreparedStatement updParamUa = null;
		PreparedStatement delParamUa = null;
		ResultSet rs = null;
		try {
			con = this.txMgr.startTransaction(false);

			//Test for insert or update
			try {
				boolean insert = !entryExists(con, this.sqlConstants.TABLE_EBP,
						SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_PK, new SQLHelp.ParameterList(
								new int[] {Types.INTEGER, Types.BIGINT, Types.BIGINT },
								new Object[] {node.getID(), template.getID().getMostSignificantBits(),
								template.getID().getLeastSignificantBits()}));
				if (insert) {
					stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateInsert(
							this.sqlConstants.TABLE_EBP, SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL));
				} else {
					stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateUpdate(
							this.sqlConstants.TABLE_EBP, SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL,
							SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_PK));
				}
				// cnt advances once per bound value, so an update's key lands at 8 to 10 after the
				// seven row values without fixed positions.
				int cnt = 1;
				stmt.setInt(cnt++, node.getID());
				stmt.setLong(cnt++, template.getID().getMostSignificantBits());
				stmt.setLong(cnt++, template.getID().getLeastSignificantBits());
				stmt.setBoolean(cnt++, ebp.getExecutionControlProperties().isClosable());
				stmt.setBoolean(cnt++, ebp.getExecutionControlProperties().isSuspensible());
				stmt.setBoolean(cnt++, ebp.getExecutionControlProperties().isResettable());

				// The type column only separates activities from everything else; the sub process
				// kind is stored by insertOrUpdateSubProcess.
				if (ebp instanceof Activity) {
					stmt.setInt(cnt++, SQLConstants.EBP_TYPE_ACTIVITY);
				} else {
					stmt.setInt(cnt++, SQLConstants.EBP_TYPE_SUBPROCESS);
				}

				if (!insert) {
					stmt.setInt(cnt++, node.getID());
					stmt.setLong(cnt++, template.getID().getMostSignificantBits());
					stmt.setLong(cnt++, template.getID().getLeastSignificantBits());
				}

				stmt.execute();
				// Zero affected rows is raised with the EBP type, node and template in the
				// message.
				if (stmt.getUpdateCount() == 0) {
					String msg = String.format("%s of EBP (Type: %s) of node %s of "
							+ "template (%s) failed.", insert ? "Insert" : "Update",
							ebp.getType(), node.getID(), template.getID());
					throw new DataSourceException(msg);
				}
				stmt = this.txMgr.close(stmt);

				//Now ebp user attributes will be checked
				stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateSelect(this.sqlConstants.TABLE_EBP_UA,
						SQLConstants.COL_EBPUSERATTRIBUTES_ID, SQLConstants.COL_EBPUSERATTRIBUTES_PARENT_ID));
				stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_USER_ATTRIBUTE_KEYS);
				stmt.setInt(1, node.getID());
				stmt.setLong(2, template.getID().getMostSignificantBits());
				stmt.setLong(3, template.getID().getLeastSignificantBits());
				// false selects the process's own attributes. Rows flagged true belong to a
				// wrapped light-weight process and are left alone by this method.
				stmt.setBoolean(4, false);
				rs = stmt.executeQuery();
				Set<String> userAttributesToDelete = new HashSet<>();
				while (rs.next()) {
					// save the user attributes we'll have to check for removal
					userAttributesToDelete.add(SQLTools.getString(rs, 1));
				}
				rs = this.txMgr.close(rs);
				stmt = this.txMgr.close(stmt);

				stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateInsert(this.sqlConstants.TABLE_EBP_UA,
						SQLConstants.COL_EBPUSERATTRIBUTES_ALL));
				stmt2 = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateUpdate(this.sqlConstants.TABLE_EBP_UA,
						SQLConstants.COL_EBPUSERATTRIBUTES_ALL, SQLConstants.COL_EBPUSERATTRIBUTES_PK));
				for (Map.Entry<String, String> ua : ebp.getUserAttributes().entrySet()) {
					// Example: stored {a, b} and model {b, c} update b, insert c and leave a for
					// the delete batch below.
					if (!userAttributesToDelete.remove(ua.getKey())) {
						cnt = 1;
						stmt.setInt(cnt++, node.getID());				// INSERT node_id
						stmt.setLong(cnt++, template.getID().getMostSignificantBits());
						stmt.setLong(cnt++, template.getID().getLeastSignificantBits());
						stmt.setBoolean(cnt++, false);
						stmt.setString(cnt++, ua.getKey());				// INSERT key
						stmt.setString(cnt++, ua.getValue());
						stmt.addBatch();
					} else {
						cnt = 1;
						stmt2.setInt(cnt++, node.getID());				// UPDATE node_id
						stmt2.setLong(cnt++, template.getID().getMostSignificantBits());
						stmt2.setLong(cnt++, template.getID().getLeastSignificantBits());
						stmt2.setBoolean(cnt++, false);
						stmt2.setString(cnt++, ua.getKey());			// UPDATE key
						stmt2.setString(cnt++, ua.getValue());
						stmt2.setInt(cnt++, node.getID());				// key node_id
						stmt2.setLong(cnt++, template.getID().getMostSignificantBits());
						stmt2.setLong(cnt++, template.getID().getLeastSignificantBits());
						stmt2.setBoolean(cnt++, false);
						stmt2.setString(cnt++, ua.getKey());
						stmt2.addBatch();
					}
				}
				stmt.executeBatch();
				stmt = this.txMgr.close(stmt);

				stmt2.executeBatch();
				stmt2 = this.txMgr.close(stmt2);

				stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateDelete(this.sqlConstants.TABLE_EBP_UA,
						SQLConstants.COL_EBPUSERATTRIBUTES_PK));
				for (String ua : userAttributesToDelete) {
					cnt = 1;
					stmt.setInt(cnt++, node.getID());	// DELETE node_id
					stmt.setLong(cnt++, template.getID().getMostSignificantBits());
					stmt.setLong(cnt++, template.getID().getLeastSignificantBits());
					stmt.setBoolean(cnt++, false);
					stmt.setString(cnt++, ua); 			// DELETE key
					stmt.addBatch();
				}
				stmt.executeBatch();
				stmt = this.txMgr.close(stmt);

				//Now plugins will be checked for insert, update or removal
				stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateSelect(this.sqlConstants.TABLE_EBP_PLUGINS,
						SQLConstants.COL_EBPPLUGINS_ID, SQLConstants.COL_EBPPLUGINS_PARENT_ID));
				stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_PLUGIN_DATA);
				stmt.setInt(1, node.getID());
				stmt.setLong(2, template.getID().getMostSignificantBits());
				stmt.setLong(3, template.getID().getLeastSignificantBits());
				// Only plug-in rows flagged false are read here, and thus only those can be
				// deleted or rewritten.
				stmt.setBoolean(4, false);
				rs = stmt.executeQuery();
				Set<Triple<String, String, String>> pluginsToDelete = new HashSet<>();
				while (rs.next()) {
					//Prepares all plugins in the database inserted into a set
					Triple<String, String, String> t = new Triple<>(
							SQLTools.getString(rs, 1),
							SQLTools.getString(rs, 2),
							SQLTools.getString(rs, 3));
					pluginsToDelete.add(t);
				}
				rs = this.txMgr.close(rs);
				stmt = this.txMgr.close(stmt);

				stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateInsert(this.sqlConstants.TABLE_EBP_PLUGINS,
						SQLConstants.COL_EBPPLUGINS_ALL));
				stmt2 = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateUpdate(this.sqlConstants.TABLE_EBP_PLUGINS,
						SQLConstants.COL_EBPPLUGINS_ALL, SQLConstants.COL_EBPPLUGINS_PK));
				for (Map.Entry<String, Set<String>> pluginExtensionPoint : ebp.getSupportedPlugins().entrySet()) {
					for (String pluginID : pluginExtensionPoint.getValue()) { //Iteration through all plugins of a given EBP
						PluginData data = ebp.getPluginData(pluginID);
						Map<String, String> dataMap;
						if (data != null) {
							dataMap = data.getPluginData();
						} else {
							// No plugin data was given...
							dataMap = new HashMap<>();
							dataMap.put(null, null);
						}
						for (Map.Entry<String, String> dataRow : dataMap.entrySet()) {

							Triple<String, String, String> t = new Triple<>(dataRow.getKey(), pluginID,
									pluginExtensionPoint.getKey());
							// The triple (data key, plug-in id, extension point) matches the
							// column order of the select above, so equal rows compare equal.
							if (!pluginsToDelete.remove(t)) {

								cnt = 1;
								stmt.setInt(cnt++, node.getID());			// INSERT node_id
								stmt.setLong(cnt++, template.getID().getMostSignificantBits());
								stmt.setLong(cnt++, template.getID().getLeastSignificantBits());
								stmt.setString(cnt++, pluginID);			// INSERT pluginid
								stmt.setString(cnt++, pluginExtensionPoint.getKey()); //INSERT extension point
								stmt.setString(cnt++, dataRow.getKey());	// INSERT key
								stmt.setString(cnt++, dataRow.getValue());
								stmt.setBoolean(cnt++, false);
								stmt.addBatch();
							} else {
								cnt = 1;
								stmt2.setInt(cnt++, node.getID());			// UPDATE node_id
								stmt2.setLong(cnt++, template.getID().getMostSignificantBits());
								stmt2.setLong(cnt++, template.getID().getLeastSignificantBits());
								stmt2.setString(cnt++, pluginID);			// UPDATE pluginid
								stmt2.setString(cnt++, pluginExtensionPoint.getKey());	// UPDATE extension point
								stmt2.setString(cnt++, dataRow.getKey());	// UPDATE key
								stmt2.setString(cnt++, dataRow.getValue());
								stmt2.setBoolean(cnt++, false);
								stmt2.setInt(cnt++, node.getID());			// key node_id
								stmt2.setLong(cnt++, template.getID().getMostSignificantBits());
								stmt2.setLong(cnt++, template.getID().getLeastSignificantBits());
								stmt2.setString(cnt++, pluginID);
								stmt2.setString(cnt++, pluginExtensionPoint.getKey());
								stmt2.setString(cnt++, dataRow.getKey());
								stmt2.setBoolean(cnt++, false);
								stmt2.addBatch();
							}
						}
					}
				}
				stmt.executeBatch();
				stmt = this.txMgr.close(stmt);

				stmt2.executeBatch();
				stmt2 = this.txMgr.close(stmt2);

				stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateDelete(this.sqlConstants.TABLE_EBP_PLUGINS,
						SQLConstants.COL_EBPPLUGINS_PK));
				for (Triple<String, String, String> pluginToDelete : pluginsToDelete) {
					cnt = 1;
					stmt.setInt(cnt++, node.getID());								// DELETE node_id
					stmt.setLong(cnt++, template.getID().getMostSignificantBits());
					stmt.setLong(cnt++, template.getID().getLeastSignificantBits());
					stmt.setString(cnt++, pluginToDelete.getSecond());				// DELETE pluginid
					stmt.setString(cnt++, pluginToDelete.getThird());				// DELETE extension point
					stmt.setString(cnt++, pluginToDelete.getFirst()); 	// DELETE key
					stmt.setBoolean(cnt++, false);
					stmt.addBatch();
				}
				stmt.executeBatch();
				stmt = this.txMgr.close(stmt);


				// Gather for each Access type (read, write ...) the parameters
				Map<String, ProcessModelParameter> indexedParameters = new HashMap<>();
				// indexedParameters is filled by insertOrUpdateSubProcess with the indexed input
				// parameters of a variable-parallelism process, keyed by name.
				// parametersToBeStored collects the parameters to write for each activity-related
				// access type.
				Map<AccessType, Set<ProcessModelParameter>> parametersToBeStored = new HashMap<>();

				boolean isVarPar = false;
				// A node is either an activity or a sub process, so the row of the other kind is
				// deleted before the current one is written. This also covers a node whose process
				// changed its kind since the last write.
				if (ebp instanceof Activity) {
					// Delete existing subprocess information
					stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateDelete(this.sqlConstants.TABLE_SUBPROCESS,
							SQLConstants.COL_SUBPROCESS_PK));
					stmt.setInt(1, node.getID());
					stmt.setLong(2, template.getID().getMostSignificantBits());
					stmt.setLong(3, template.getID().getLeastSignificantBits());
					stmt.execute();
					stmt = this.txMgr.close(stmt);

					// The same object is passed twice, once typed as Activity; the activity tables
					// are written in insertOrUpdateActivity's own txMgr transaction.
					insertOrUpdateActivity(template, node, ebp, (Activity) ebp);

					// For an activity, the parameters come from the process itself for each
					// activity-related access type; the sets drop repeated objects.
					for (AccessType access : AccessType.activityRelatedValues()) {
						if (!parametersToBeStored.containsKey(access)) {
							parametersToBeStored.put(access, new HashSet<ProcessModelParameter>());
						}
						parametersToBeStored.get(access).addAll(ebp.getParameters(access));
					}
				} else {
					// Delete existing activity information
					stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateDelete(this.sqlConstants.TABLE_ACTIVITY,
							SQLConstants.COL_ACTIVITY_PK));
					stmt.setInt(1, node.getID());
					stmt.setLong(2, template.getID().getMostSignificantBits());
					stmt.setLong(3, template.getID().getLeastSignificantBits());
					stmt.execute();
					stmt = this.txMgr.close(stmt);

					// Store subprocess: Get LWP and indexed parameters
					isVarPar = insertOrUpdateSubProcess(template, node, ebp, indexedParameters);
					// The light-weight process whose parameters are stored is chosen the way
					// insertOrUpdateSubProcess chose it: the wrapper's inner process, or ebp
					// itself. A mismatch between the returned flag and the actual type raises a
					// RuntimeException.
					LightWeightProcess lwp;
					if (isVarPar) {
						if (ebp instanceof VariableParallelismEBP) {
							lwp = ((VariableParallelismEBP) ebp).getLightWeightProcess();
						} else {
							throw new RuntimeException("Expected a VarPar but it is none!");
						}
					} else {
						if (ebp instanceof LightWeightProcess) {
							lwp = (LightWeightProcess) ebp;
						} else {
							throw new RuntimeException("EBP type not known!");
						}
					}

					for (AccessType access : AccessType.activityRelatedValues()) {
						if (!parametersToBeStored.containsKey(access)) {
							parametersToBeStored.put(access, new HashSet<ProcessModelParameter>());
						}
						parametersToBeStored.get(access).addAll(lwp.getParameters(access));
					}
				}

				// Now store parameters
				stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateSelect(this.sqlConstants.TABLE_PARAMETER,
						SQLConstants.COL_PROCESSMODELPARAMETER_KEY, SQLConstants.COL_PROCESSMODELPARAMETER_PARENT_ID));
				stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_PARAMETER_NAMES);
				stmt.setInt(1, node.getID());
				stmt.setLong(2, template.getID().getMostSignificantBits());
				stmt.setLong(3, template.getID().getLeastSignificantBits());
				rs = stmt.executeQuery();
				// Stored parameter keys come back as (access code, name, indexed flag). Only those
				// with an activity-related access code become deletion candidates, so system
				// parameters written by insertOrUpdateNode survive.
				Set<Triple<Integer, String, Boolean>> parametersToDelete = new HashSet<>();
				while (rs.next()) {
					// Only parameters with an activity related access type are considered
					AccessType access = AccessType.valueOf(rs.getInt(1));
					for (AccessType ebpRelated : AccessType.activityRelatedValues()) {
						if (access == ebpRelated) {
							// save the parameters we'll have to check
							Triple<Integer, String, Boolean> p = new Triple<>(rs.getInt(1),
									SQLTools.getString(rs, 2),
									rs.getBoolean(3));
							parametersToDelete.add(p);
							break;
						}
					}
				}
				rs = this.txMgr.close(rs);
				stmt = this.txMgr.close(stmt);

				// These fourteen statements are handed to insertOrUpdateParameter for every
				// parameter. It only queues rows and runs its select statements at once, and all
				// batches are executed together after the loops.
				insParam = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateInsert(this.sqlConstants.TABLE_PARAMETER,
						SQLConstants.COL_PROCESSMODELPARAMETER_ALL));
				updParam = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateUpdate(this.sqlConstants.TABLE_PARAMETER,
						SQLConstants.COL_PROCESSMODELPARAMETER_ALL, SQLConstants.COL_PROCESSMODELPARAMETER_PK));
				selParamConf = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateSelect(this.sqlConstants.TABLE_PARAMETER_CONFIGURATION,
						SQLConstants.COL_PARAMETERCONFIGURATION_ID, SQLConstants.COL_PARAMETERCONFIGURATION_PARENT_ID));
				insParamConf = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateInsert(this.sqlConstants.TABLE_PARAMETER_CONFIGURATION,
						SQLConstants.COL_PARAMETERCONFIGURATION_ALL));
				updParamConf = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateUpdate(this.sqlConstants.TABLE_PARAMETER_CONFIGURATION,
						SQLConstants.COL_PARAMETERCONFIGURATION_ALL, SQLConstants.COL_PARAMETERCONFIGURATION_PK));
				delParamConf = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateDelete(this.sqlConstants.TABLE_PARAMETER_CONFIGURATION,
						SQLConstants.COL_PARAMETERCONFIGURATION_PK));
				selParamPd = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateSelect(this.sqlConstants.TABLE_PARAMETER_PLUGINS,
						SQLConstants.COL_PARAMETERPLUGINS_ID, SQLConstants.COL_PARAMETERPLUGINS_PARENT_ID));
				insParamPd = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateInsert(this.sqlConstants.TABLE_PARAMETER_PLUGINS,
						SQLConstants.COL_PARAMETERPLUGINS_ALL));
				updParamPd = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateUpdate(this.sqlConstants.TABLE_PARAMETER_PLUGINS,
						SQLConstants.COL_PARAMETERPLUGINS_ALL, SQLConstants.COL_PARAMETERPLUGINS_PK));
				delParamPd = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateDelete(this.sqlConstants.TABLE_PARAMETER_PLUGINS,
						SQLConstants.COL_PARAMETERPLUGINS_PK));
				selParamUa = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateSelect(this.sqlConstants.TABLE_PARAMETER_UA,
						SQLConstants.COL_PARAMETERUA_PK, SQLConstants.COL_PARAMETERUA_PARENT_ID));
				insParamUa = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateInsert(this.sqlConstants.TABLE_PARAMETER_UA,
						SQLConstants.COL_PARAMETERUA_ALL));
				updParamUa = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateUpdate(this.sqlConstants.TABLE_PARAMETER_UA,
						SQLConstants.COL_PARAMETERUA_ALL, SQLConstants.COL_PARAMETERUA_PK));
				delParamUa = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateDelete(this.sqlConstants.TABLE_PARAMETER_UA,
						SQLConstants.COL_PARAMETERUA_PK));

				for (AccessType access : AccessType.activityRelatedValues()) {
					for (ProcessModelParameter param : parametersToBeStored.get(access)) {
						// Marks the non-indexed row of this parameter as kept.
						Triple<Integer, String, Boolean> t = new Triple<>(access.getCode(), param.getName(), Boolean.FALSE);
						parametersToDelete.remove(t);
						boolean isDecisionParameter = false;
						// A parameter is the decision parameter when the process is a decision
						// activity, the access type is WRITE or SYSTEM_WRITE, and its name equals
						// the decision parameter's name.
						if (ebp instanceof DecisionActivity) {
							ProcessModelParameter decisionParameter = ((DecisionActivity) ebp).getDecisionParameter();
							if ((access == AccessType.SYSTEM_WRITE || access == AccessType.WRITE) && decisionParameter.getName().equals(param.getName())) {
								isDecisionParameter = true;
							}
						}
						// Indexed twins exist for names found among the indexed input parameters
						// collected from a variable-parallelism process; otherwise the map is
						// empty and this is false.
						boolean isIndexed = indexedParameters.keySet().contains(param.getName());
						// Insert or update parameter
						insertOrUpdateParameter(param, access, isDecisionParameter, false, template, node,
								con, insParam, updParam, selParamConf, insParamConf, updParamConf,
								delParamConf, selParamPd, insParamPd, updParamPd, delParamPd,
								selParamUa, insParamUa, updParamUa, delParamUa);

						// For any access type except WRITE, a parameter with an indexed
						// counterpart also gets the indexed row, built from the indexed parameter
						// object and flagged true. Example: access A and name x give rows (A, x,
						// false) and (A, x, true). Indexed WRITE rows come from the wrapper's own
						// WRITE parameters below.
						if (isIndexed && access != AccessType.WRITE) {
							t = new Triple<>(access.getCode(), param.getName(), Boolean.TRUE);
							parametersToDelete.remove(t);

							insertOrUpdateParameter(indexedParameters.get(param.getName()), access, false, true,
									template, node, con, insParam, updParam, selParamConf, insParamConf,
									updParamConf, delParamConf, selParamPd, insParamPd, updParamPd,
									delParamPd, selParamUa, insParamUa, updParamUa, delParamUa);
						}
					}
				}

				// The wrapper's WRITE parameters are stored as indexed rows (flag true), separate
				// from the inner process's WRITE rows stored above.
				if (isVarPar) {
					if (ebp instanceof VariableParallelismEBP) {
						for (ProcessModelParameter param : ((VariableParallelismEBP) ebp).getParameters(AccessType.WRITE)) {
							Triple<Integer, String, Boolean> t = new Triple<>(AccessType.WRITE.getCode(), param.getName(), Boolean.TRUE);
							parametersToDelete.remove(t);

							insertOrUpdateParameter(param, AccessType.WRITE, false, true,
									template, node, con, insParam, updParam, selParamConf, insParamConf,
									updParamConf, delParamConf, selParamPd, insParamPd, updParamPd,
									delParamPd, selParamUa, insParamUa, updParamUa, delParamUa);
						}
					} else {
						throw new RuntimeException("Expected a VarPar but it is none!");
					}
				}

				// Parameter rows run first, then configuration, plug-in and user attribute rows.
				// Each batch is executed once here, however many parameters fed it.
				insParam.executeBatch();
				insParam = this.txMgr.close(insParam);

				updParam.executeBatch();
				updParam = this.txMgr.close(updParam);

				selParamConf = this.txMgr.close(selParamConf);

				insParamConf.executeBatch();
				insParamConf = this.txMgr.close(insParamConf);

				updParamConf.executeBatch();
				updParamConf = this.txMgr.close(updParamConf);

				delParamConf.executeBatch();
				delParamConf = this.txMgr.close(delParamConf);

				selParamPd = this.txMgr.close(selParamPd);

				insParamPd.executeBatch();
				insParamPd = this.txMgr.close(insParamPd);

				updParamPd.executeBatch();
				updParamPd = this.txMgr.close(updParamPd);

				delParamPd.executeBatch();
				delParamPd = this.txMgr.close(delParamPd);

				selParamUa = this.txMgr.close(selParamUa);

				insParamUa.executeBatch();
				insParamUa = this.txMgr.close(insParamUa);

				updParamUa.executeBatch();
				updParamUa = this.txMgr.close(updParamUa);

				delParamUa.executeBatch();
				delParamUa = this.txMgr.close(delParamUa);

				// Delete all data edges referencing these parameters
				stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateDelete(this.sqlConstants.TABLE_DATA_EDGE,
						SQLConstants.COL_DATAEDGE_PARAM_ID));
				// Removing a parameter also removes the data edges attached to it. The edge delete
				// is keyed by template halves, node, access code and name; the parameter delete by
				// access code, name, indexed flag, node and template halves.
				stmt2 = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateDelete(this.sqlConstants.TABLE_PARAMETER,
						SQLConstants.COL_PROCESSMODELPARAMETER_PK));

				// Delete all stored parameters which are no longer part of the EBP
				for (Triple<Integer, String, Boolean> p : parametersToDelete) {
					stmt.setLong(1, template.getID().getMostSignificantBits());
					stmt.setLong(2, template.getID().getLeastSignificantBits());
					stmt.setInt(3, node.getID());
					stmt.setInt(4, p.getFirst());
					stmt.setString(5, p.getSecond());
					stmt.addBatch();

					stmt2.setInt(1, p.getFirst());
					stmt2.setString(2, p.getSecond());
					stmt2.setBoolean(3, p.getThird());
					stmt2.setInt(4, node.getID());
					stmt2.setLong(5, template.getID().getMostSignificantBits());
					stmt2.setLong(6, template.getID().getLeastSignificantBits());

					stmt2.addBatch();
				}

				stmt.executeBatch();
				stmt = this.txMgr.close(stmt);

				stmt2.executeBatch();
				stmt2 = this.txMgr.close(stmt2);
				// Finishes only after parameters and their leftovers are handled; the statement
				// variables are then closed in the finally block.
				this.txMgr.finishTransaction();
			} finally {
				this.txMgr.closeQuietly(stmt2);
				this.txMgr.closeQuietly(insParam);
				this.txMgr.closeQuietly(updParam);
				this.txMgr.closeQuietly(selParamConf);
				this.txMgr.closeQuietly(insParamConf);
				this.txMgr.closeQuietly(updParamConf);
				this.txMgr.closeQuietly(delParamConf);
				this.txMgr.closeQuietly(selParamPd);
				this.txMgr.closeQuietly(insParamPd);
				this.txMgr.closeQuietly(updParamPd);
				this.txMgr.closeQuietly(delParamPd);
				this.txMgr.closeQuietly(selParamUa);
				this.txMgr.closeQuietly(insParamUa);
				this.txMgr.closeQuietly(updParamUa);
				this.txMgr.closeQuietly(delParamUa);
				this.txMgr.closeTransaction(rs, stmt);
			}
		} catch (SQLException e) {
			throw new DataSourceException("SQLException", e);
		}

		this.logger.finer("SQLHelpWrite.insertOrUpdateEBP() exit");
	}

	/**
	 * Inserts or updates a parameter together with its configuration, plugin data and user
	 * attributes. All changes are added to the batches of the given statements.
	 * 
	 * @param param
	 *             parameter to store
	 * @param paramType
	 *             access type of the parameter
	 * @param isDecisionParameter
	 *             whether this is a decision parameter
	 * @param isIndexed
	 *             whether parameter is indexed
	 * @param template
	 *             template of the parameter
	 * @param node
	 *             the node of the parameter
	 * @param con
	 *             the connection
	 * @param insParam
	 *             prepared statement for inserting parameter
	 * @param updParam
	 *             prepared statement for updating parameter
	 * @param selParamConf
	 *             prepared statement for querying parameter configuration
	 * @param insParamConf
	 *             prepared statement for inserting parameter configuration
	 * @param updParamConf
	 *             prepared statement for updating parameter configuration
	 * @param delParamConf
	 *             prepared statement for deleting parameter configuration
	 * @param selParamPd
	 *             prepared statement for querying parameter plugin data
	 * @param insParamPd
	 *             prepared statement for inserting parameter plugin data
	 * @param updParamPd
	 *             prepared statement for updating parameter plugin data
	 * @param delParamPd
	 *             prepared statement for deleting parameter plugin data
	 * @param selParamUa
	 *             prepared statement for querying parameter user attributes
	 * @param insParamUa
	 *             prepared statement for inserting parameter user attributes
	 * @param updParamUa
	 *             prepared statement for updating parameter user attributes
	 * @param delParamUa
	 *             prepared statement for deleting parameter user attributes
	 * @throws SQLException
	 *             if an SQL error occurs
	 */
	protected void insertOrUpdateParameter( ProcessModelParameter param, ActivityConstants.AccessType paramType, boolean isDecisionParameter, boolean isIndexed, Template template,
	      Node node, ExtendedConnection con, PreparedStatement insParam, PreparedStatement updParam, PreparedStatement selParamConf,
	      PreparedStatement insParamConf, PreparedStatement updParamConf, PreparedStatement delParamConf, PreparedStatement selParamPd,
	      PreparedStatement insParamPd, PreparedStatement updParamPd, PreparedStatement delParamPd, PreparedStatement selParamUa,
	      PreparedStatement insParamUa, PreparedStatement updParamUa, PreparedStatement delParamUa ) throws SQLException
	{
		// Queues the parameter row and its configuration, plug-in and user attribute rows into the
		// caller's statements. It executes nothing but the three select statements and entryExists
		// lookups. The caller owns every statement and executes and closes them; only the
		// ResultSet is closed here. Because rows are only queued, a parameter key passed twice
		// before the caller runs the batches is judged against the same database state both times.
		logger.finer( "SQLHelpWrite.insertOrUpdateParameter() entry" );
		PreparedStatement stmt = null;

		ResultSet rs = null;

		try
		{
			// Check if we need to insert or update
			boolean insert = !this.entryExists( con, sqlConstants.TABLE_PARAMETER, SQLConstants.COL_PROCESSMODELPARAMETER_PK,
			      new SQLHelp.ParameterList( new int[] { Types.INTEGER, Types.VARCHAR, Types.BOOLEAN, Types.INTEGER, Types.BIGINT, Types.BIGINT }, new Object[] { //
			      paramType.getCode(), param.getName(), isIndexed, node.getID(), template.getID().getMostSignificantBits(),
			      template.getID().getLeastSignificantBits() } ) );

			// The parameter key is access code, name, indexed flag, node id and template halves,
			// in that order. It serves both for the lookup above and for value positions 1 to 6.
			if( insert )
			{
				stmt = insParam;
			}
			else
			{
				stmt = updParam;
			}

			// Set data
			stmt.setInt( 1, paramType.getCode() );
			stmt.setString( 2, param.getName() );
			stmt.setBoolean( 3, isIndexed );
			stmt.setInt( 4, node.getID() );
			stmt.setLong( 5, template.getID().getMostSignificantBits() );
			stmt.setLong( 6, template.getID().getLeastSignificantBits() );

			boolean connectorDisabled = false;
			// A parameter is marked disabled when the node maps its name to a connector id for
			// this access type and the template lists that id among the node's disabled
			// connectors. Example: mapping {x: 3} and disabled connectors [1, 3] give true for x.
			// A name without a mapping is stored as not disabled.
			Map<String, Integer> consMap = node.getConnectorMapping( paramType );
			if( consMap.containsKey( param.getName() ) )
			{
				int conID = consMap.get( param.getName() );
				for( int disabledCon : template.getDisabledConnectors( node.getID(), paramType ) )
				{
					if( conID == disabledCon )
					{
						connectorDisabled = true;
						break;
					}
				}
			}

			// Position 7 is the disabled flag; 8 to 17 hold data type code, default value,
			// description, identifier UUID halves, decision flag, failure, optional and virtual
			// flags, and the UDT name.
			stmt.setBoolean( 7, connectorDisabled );
			stmt.setInt( 8, param.getDataType().getCode() );
			stmt.setString( 9, param.getDefaultValue() );
			stmt.setString( 10, param.getDescription() );
			stmt.setLong( 11, param.getIdentifierID().getMostSignificantBits() );
			stmt.setLong( 12, param.getIdentifierID().getLeastSignificantBits() );
			stmt.setBoolean( 13, isDecisionParameter );
			stmt.setBoolean( 14, param.isFailure() );
			stmt.setBoolean( 15, param.isOptional() );
			stmt.setBoolean( 16, param.isVirtual() );
			stmt.setString( 17, param.getUDTName() );

			// An update repeats the six key values at 18 to 23 for its WHERE clause.
			if( !insert )
			{
				// Set where clause parameters
				stmt.setInt( 18, paramType.getCode() );
				stmt.setString( 19, param.getName() );
				stmt.setBoolean( 20, isIndexed );
				stmt.setInt( 21, node.getID() );
				stmt.setLong( 22, template.getID().getMostSignificantBits() );
				stmt.setLong( 23, template.getID().getLeastSignificantBits() );
			}

			// Only queued; the caller executes insParam and updParam after all parameters are
			// processed.
			stmt.addBatch();

			/*
			 * Write configurations
			 */

			// String = configuration key, Integer = ConfigurationType as int
			Map<Integer, Set<String>> configurationsToDelete = new HashMap<Integer, Set<String>>();

			// The shared select is reused for every parameter, and all six WHERE values are bound
			// again, so no value of the previous parameter remains.
			stmt = selParamConf;
			stmt.setFetchSize( SQLConstants.RS_FETCH_SIZE_PARAMETER_CONFIGURATION_ENTRY_NAMES );

			// Set where clause parameters
			stmt.setInt( 1, node.getID() );
			stmt.setLong( 2, template.getID().getMostSignificantBits() );
			stmt.setLong( 3, template.getID().getLeastSignificantBits() );
			// Here the select's parent id puts node id and template halves before access code,
			// name and indexed flag, which differs from the order of the parameter key itself.
			stmt.setInt( 4, paramType.getCode() );
			stmt.setString( 5, param.getName() );
			stmt.setBoolean( 6, isIndexed );

			// Executed at once, unlike the writes, so it only sees rows already in the database.
			rs = stmt.executeQuery();

			// Remember data to delete
			while( rs.next() )
			{
				if( !configurationsToDelete.containsKey( rs.getInt( 1 ) ) )
				{
					configurationsToDelete.put( rs.getInt( 1 ), new HashSet<String>() );
				}

				configurationsToDelete.get( rs.getInt( 1 ) ).add( SQLTools.getString( rs, 2 ) );
			}

			rs = this.txMgr.close( rs );

			Map<Integer, Map<String, String>> confValues = new HashMap<Integer, Map<String, String>>();
			Map<Integer, Set<String>> fixedConfValues = new HashMap<Integer, Set<String>>();

			int type;
			String value;
			// The type code records where a value comes from: an input parameter reference first,
			// then a process configuration reference, otherwise the literal string.
			for( String entry : param.getConfiguration().getAllEntries() )
			{
				if( param.getConfiguration().fromInputParameter( entry ) != null )
				{
					value = param.getConfiguration().fromInputParameter( entry );
					type = SQLConstants.CONFIGURATION_TYPE_CONFIGURATION_FROM_PARAMETER;
				}
				else if( param.getConfiguration().fromProcessConfiguration( entry ) != null )
				{
					value = param.getConfiguration().fromProcessConfiguration( entry );
					type = SQLConstants.CONFIGURATION_TYPE_CONFIGURATION_FROM_CONFIGURATION;
				}
				else
				{
					value = param.getConfiguration().getString( entry );
					type = SQLConstants.CONFIGURATION_TYPE_CONFIGURATION_VALUE;
				}

				if( !confValues.containsKey( type ) )
				{
					confValues.put( type, new HashMap<String, String>() );
				}

				confValues.get( type ).put( entry, value );

				if( !fixedConfValues.containsKey( type ) )
				{
					fixedConfValues.put( type, new HashSet<String>() );
				}

				if( param.getConfiguration().isFixed( entry ) )
				{
					fixedConfValues.get( type ).add( entry );
				}
			}

			for( Entry<Integer, Map<String, String>> entry : confValues.entrySet() )
			{
				for( Entry<String, String> data : entry.getValue().entrySet() )
				{
					// Only protects the key under its current type; a key whose type changed
					// leaves its old row to be deleted below.
					if( configurationsToDelete.containsKey( entry.getKey() ) && configurationsToDelete.get( entry.getKey() ).contains( data.getKey() ) )
					{
						configurationsToDelete.get( entry.getKey() ).remove( data.getKey() );
					}

					// Check if we must insert or update
					boolean insertConf = !this.entryExists( con, sqlConstants.TABLE_PARAMETER_CONFIGURATION,
					      SQLConstants.COL_PARAMETERCONFIGURATION_PK,
					      new SQLHelp.ParameterList( new int[] { Types.INTEGER, Types.VARCHAR, Types.BOOLEAN, Types.INTEGER, Types.BIGINT, Types.BIGINT, Types.INTEGER, Types.VARCHAR }, new Object[] { //
					            paramType.getCode(), param.getName(), isIndexed, node.getID(), template.getID().getMostSignificantBits(),
					            template.getID().getLeastSignificantBits(), entry.getKey(), data.getKey() } ) );

					// Configuration rows extend the parameter key with the type code and entry
					// key. Positions 9 and 10 take the value and the fixed flag, and an update
					// repeats the eight key values at 11 to 18.
					if( insertConf )
					{
						stmt = insParamConf;
					}
					else
					{
						stmt = updParamConf;
					}

					// Set data
					stmt.setInt( 1, paramType.getCode() );
					stmt.setString( 2, param.getName() );
					stmt.setBoolean( 3, isIndexed );
					stmt.setInt( 4, node.getID() );
					stmt.setLong( 5, template.getID().getMostSignificantBits() );
					stmt.setLong( 6, template.getID().getLeastSignificantBits() );
					stmt.setInt( 7, entry.getKey() );
					stmt.setString( 8, data.getKey() );
					stmt.setString( 9, data.getValue() );
					stmt.setBoolean( 10, fixedConfValues.get( entry.getKey() ).contains( data.getKey() ) );

					if( !insertConf )
					{
						stmt.setInt( 11, paramType.getCode() );
						stmt.setString( 12, param.getName() );
						stmt.setBoolean( 13, isIndexed );
						stmt.setInt( 14, node.getID() );
						stmt.setLong( 15, template.getID().getMostSignificantBits() );
						stmt.setLong( 16, template.getID().getLeastSignificantBits() );
						stmt.setInt( 17, entry.getKey() );
						stmt.setString( 18, data.getKey() );
					}

					stmt.addBatch();
				}
			}

			// Remove unused configurations
			stmt = delParamConf;
			// Leftover configuration keys of this parameter are queued for deletion, each with the
			// same eight-value key.
			for( Entry<Integer, Set<String>> entry : configurationsToDelete.entrySet() )
			{
				for( String entry2 : entry.getValue() )
				{
					// Set where clause parameters
					stmt.setInt( 1, paramType.getCode() );
					stmt.setString( 2, param.getName() );
					stmt.setBoolean( 3, isIndexed );
					stmt.setInt( 4, node.getID() );
					stmt.setLong( 5, template.getID().getMostSignificantBits() );
					stmt.setLong( 6, template.getID().getLeastSignificantBits() );
					stmt.setInt( 7, entry.getKey() );
					stmt.setString( 8, entry2 );

					stmt.addBatch();
				}
			}

			/*
			 * Plugin data
			 */
			stmt = selParamPd;

			// Plug-in rows of the parameter, selected by access code, name, indexed flag, node and
			// template halves.
			stmt.setFetchSize( SQLConstants.RS_FETCH_SIZE_PLUGIN_DATA );

			// Set where clause parameters
			stmt.setInt( 1, paramType.getCode() );
			stmt.setString( 2, param.getName() );
			stmt.setBoolean( 3, isIndexed );
			stmt.setInt( 4, node.getID() );
			stmt.setLong( 5, template.getID().getMostSignificantBits() );
			stmt.setLong( 6, template.getID().getLeastSignificantBits() );

			rs = stmt.executeQuery();

			Set<Triple<String, String, String>> pluginsToDelete = new HashSet<Triple<String, String, String>>();

			while( rs.next() )
			{
				Triple<String, String, String> t = new Triple<String, String, String>( SQLTools.getString( rs, 1 ), SQLTools.getString( rs, 2 ),
				      SQLTools.getString( rs, 3 ) );
				pluginsToDelete.add( t );
			}

			rs = this.txMgr.close( rs );

			// Check if we must insert or update
			for( Entry<String, Set<String>> pluginExtensionPoint : param.getSupportedPlugins().entrySet() )
			{
				for( String pluginID : pluginExtensionPoint.getValue() )
				{
					PluginData data = param.getPluginData( pluginID );

					Map<String, String> dataMap;
					if( data != null )
					{
						dataMap = data.getPluginData();
					}
					else
					{
						dataMap = new HashMap<String, String>();
						dataMap.put( null, null );
					}

					for( Entry<String, String> dataRow : dataMap.entrySet() )
					{
						Triple<String, String, String> t = new Triple<String, String, String>( dataRow.getKey(), pluginID, pluginExtensionPoint.getKey() );
						// Insert and update share the first ten positions: data key, value,
						// plug-in id, extension point and the six parameter key values. An update
						// repeats the identifying values at 11 to 19.
						boolean insertPlugin = !pluginsToDelete.remove( t );

						if( insertPlugin )
						{
							stmt = insParamPd;
						}
						else
						{
							stmt = updParamPd;
						}
						// Set data
						stmt.setString( 1, dataRow.getKey() );
						stmt.setString( 2, dataRow.getValue() );
						stmt.setString( 3, pluginID );
						stmt.setString( 4, pluginExtensionPoint.getKey() );
						stmt.setInt( 5, paramType.getCode() );
						stmt.setString( 6, param.getName() );
						stmt.setBoolean( 7, isIndexed );
						stmt.setInt( 8, node.getID() );
						stmt.setLong( 9, template.getID().getMostSignificantBits() );
						stmt.setLong( 10, template.getID().getLeastSignificantBits() );

						if( !insertPlugin )
						{
							stmt.setString( 11, dataRow.getKey() );
							stmt.setString( 12, pluginID );
							stmt.setString( 13, pluginExtensionPoint.getKey() );
							stmt.setInt( 14, paramType.getCode() );
							stmt.setString( 15, param.getName() );
							stmt.setBoolean( 16, isIndexed );
							stmt.setInt( 17, node.getID() );
							stmt.setLong( 18, template.getID().getMostSignificantBits() );
							stmt.setLong( 19, template.getID().getLeastSignificantBits() );
						}

						stmt.addBatch();
					}
				}
			}

			// Remove unused plugin data
			stmt = delParamPd;
			// The delete binds the triple and then access code, name, node and template halves:
			// eight values, without the indexed flag.
			for( Triple<String, String, String> entry : pluginsToDelete )
			{
				// Set where clause parameters
				stmt.setString( 1, entry.getFirst() );
				stmt.setString( 2, entry.getSecond() );
				stmt.setString( 3, entry.getThird() );
				stmt.setInt( 4, paramType.getCode() );
				stmt.setString( 5, param.getName() );
				stmt.setInt( 6, node.getID() );
				stmt.setLong( 7, template.getID().getMostSignificantBits() );
				stmt.setLong( 8, template.getID().getLeastSignificantBits() );

				stmt.addBatch();
			}

			/*
			 * User attributes
			 */
			stmt = selParamUa;

			stmt.setFetchSize( SQLConstants.RS_FETCH_SIZE_USER_ATTRIBUTES );

			// Set where clause parameters
			stmt.setInt( 1, node.getID() );
			stmt.setLong( 2, template.getID().getMostSignificantBits() );
			stmt.setLong( 3, template.getID().getLeastSignificantBits() );
			stmt.setInt( 4, paramType.getCode() );
			stmt.setString( 5, param.getName() );
			stmt.setBoolean( 6, isIndexed );

			// The attribute key is read from column 7 because this select returns the full key
			// columns, with the attribute key after the six parameter key values.
			rs = stmt.executeQuery();

			Set<String> userAttributesToDelete = new HashSet<String>();

			while( rs.next() )
			{
				userAttributesToDelete.add( SQLTools.getString( rs, 7 ) );
			}

			rs = this.txMgr.close( rs );

			// Check if we must insert or update
			for( Entry<String, String> ua : param.getUserAttributes().entrySet() )
			{
				// Example: stored {a, b}, model {b, c}: b goes to updParamUa, c to insParamUa, and
				// a stays in the set for delParamUa.
				boolean insertUA = !userAttributesToDelete.remove( ua.getKey() );

				if( insertUA )
				{
					stmt = insParamUa;
				}
				else
				{
					stmt = updParamUa;
				}

				// Set data
				stmt.setInt( 1, paramType.getCode() );
				stmt.setString( 2, param.getName() );
				stmt.setBoolean( 3, isIndexed );
				stmt.setInt( 4, node.getID() );
				stmt.setLong( 5, template.getID().getMostSignificantBits() );
				stmt.setLong( 6, template.getID().getLeastSignificantBits() );
				stmt.setString( 7, ua.getKey() );
				stmt.setString( 8, ua.getValue() );

				if( !insertUA )
				{
					stmt.setInt( 9, paramType.getCode() );
					stmt.setString( 10, param.getName() );
					stmt.setBoolean( 11, isIndexed );
					stmt.setInt( 12, node.getID() );
					stmt.setLong( 13, template.getID().getMostSignificantBits() );
					stmt.setLong( 14, template.getID().getLeastSignificantBits() );
					stmt.setString( 15, ua.getKey() );
				}

				stmt.addBatch();
			}

			// Remove unused user attributes
			stmt = delParamUa;
			for( String entry : userAttributesToDelete )
			{
				// Set where clause parameters
				stmt.setInt( 1, paramType.getCode() );
				stmt.setString( 2, param.getName() );
				stmt.setBoolean( 3, isIndexed );
				stmt.setInt( 4, node.getID() );
				stmt.setLong( 5, template.getID().getMostSignificantBits() );
				stmt.setLong( 6, template.getID().getLeastSignificantBits() );
				stmt.setString( 7, entry );

				stmt.addBatch();
			}
		}
		finally
		{
			// Only the ResultSet belongs to this method; the statements passed in are closed by
			// the caller.
			this.txMgr.closeQuietly( rs );
		}
		logger.finer( "SQLHelpWrite.insertOrUpdateParameter() exit" );
	}

	/**
	 * Writes a template node row and then, in order, its user attributes, system-related
	 * parameters, plug-ins and executable business process. It reuses insertOrUpdateParameter for
	 * the parameters and insertOrUpdateEBP for the process. Several row values come from the
	 * template rather than the node: branch, corresponding block node, split node, node type and
	 * topological id. When the node has no executable business process, its stored process row is
	 * deleted. Activity-related parameters are left to insertOrUpdateEBP.
	 */
	public void insertOrUpdateNode(Template template, Node node) throws DataSourceException {
		this.logger.finer("SQLHelpWrite.insertOrUpdateNode() entry");

		ExtendedConnection con = null;
		PreparedStatement stmt = null, stmt2 = null;
		PreparedStatement insParam = null, updParam = null;
		PreparedStatement selParamConf = null, insParamConf = null, updParamConf = null, delParamConf = null;
		PreparedStatement selParamPd = null, insParamPd = null, updParamPd = null, delParamPd = null;
		PreparedStatement selParamUa = null, insParamUa = null, updParamUa = null, delParamUa = null;
		ResultSet rs = null;

		try {
			con = this.txMgr.startTransaction(false);

			try {
				// insert or update actual node
				boolean insert = !this.entryExists(con, this.sqlConstants.TABLE_NODE, SQLConstants.COL_NODE_PK,
						new ParameterList(new int[] {Types.BIGINT, Types.BIGINT, Types.INTEGER},
										  new Object[] {template.getID().getMostSignificantBits(),
										  				template.getID().getLeastSignificantBits(),
										  				node.getID() }));
				// The node table's key order is template halves first, then node id, unlike the
				// child tables here, which start with the node id.
				if (insert) { // insert
					stmt = con.prepareStatement(SimpleQueryGenerator.generateInsert(this.sqlConstants.TABLE_NODE, SQLConstants.COL_NODE_ALL));
				} else { // update
					stmt = con.prepareStatement(SimpleQueryGenerator.generateUpdate(this.sqlConstants.TABLE_NODE, SQLConstants.COL_NODE_ALL,
																					SQLConstants.COL_NODE_PK));
				}

				// now fill in the information
				stmt.setLong(1, template.getID().getMostSignificantBits());
				stmt.setLong(2, template.getID().getLeastSignificantBits());
				stmt.setInt(3, node.getID());
				// Optional icon; both halves are written as NULL BIGINT when missing.
				if (node.getIconID() != null) {
					stmt.setLong(4, node.getIconID().getMostSignificantBits());
					stmt.setLong(5, node.getIconID().getLeastSignificantBits());
				} else {
					stmt.setNull(4, Types.BIGINT);
					stmt.setNull(5, Types.BIGINT);
				}
				stmt.setBoolean(6, node.isAutoStartEnabled());
				// These values are computed by the template for the node id and are not held by
				// the node itself.
				stmt.setInt(7, template.getNodeBranchID(node.getID()));
				stmt.setInt(8, template.getNodeCorrespondingBlockNodeID(node.getID()));
				stmt.setString(9, node.getDescription());
				stmt.setString(10, node.getName());
				stmt.setString(11, node.getGroupName());

				// A missing group execution context is written as an explicit NULL VARCHAR.
				if (null != node.getGroupExecutionContext()) {
					stmt.setString(12, node.getGroupExecutionContext());
				} else {
					stmt.setNull(12, Types.VARCHAR);
				}
				stmt.setInt(13, template.getNodeSplitNodeID(node.getID()));
				stmt.setString(14, node.getStaffAssignmentRule());
				stmt.setInt(15, template.getNodeType(node.getID()).getCode());
				stmt.setInt(16, template.getNodeTopologicalID(node.getID()));

				// The update WHERE at 17 to 19 uses the same template-first key order as the
				// insert values.
				if (!insert) {
					stmt.setLong(17, template.getID().getMostSignificantBits());
					stmt.setLong(18, template.getID().getLeastSignificantBits());
					stmt.setInt(19, node.getID());
				}

				stmt.execute();
				if (stmt.getUpdateCount() == 0) {
					String msg = String.format("%s of node %s of template (%s) failed.",
							(insert ? "Insert" : "Update"), node.getID(), template.getID());
					throw new DataSourceException(msg);
				}

				// user attributes
				stmt = this.txMgr.close(stmt);
				// Node user attributes carry no boolean flag; they are keyed by node id, template
				// halves and attribute key.
				stmt = con.prepareStatement(SimpleQueryGenerator.generateSelect(this.sqlConstants.TABLE_NODE_UA, SQLConstants.COL_NODEUSERATTRIBUTES_KEY,
																				SQLConstants.COL_NODEUSERATTRIBUTES_PARENT_ID));
				stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_USER_ATTRIBUTE_KEYS);
				stmt.setInt(1, node.getID());
				stmt.setLong(2, template.getID().getMostSignificantBits());
				stmt.setLong(3, template.getID().getLeastSignificantBits());
				rs = stmt.executeQuery();
				Set<String> userAttributesToDelete = new HashSet<String>();
				while (rs.next()) {
					userAttributesToDelete.add(SQLTools.getString(rs, 1));
				}

				rs = this.txMgr.close(rs);
				stmt = this.txMgr.close(stmt);

				stmt = con.prepareStatement(SimpleQueryGenerator.generateInsert(this.sqlConstants.TABLE_NODE_UA, SQLConstants.COL_NODEUSERATTRIBUTES_ALL));
				stmt2 = con.prepareStatement(SimpleQueryGenerator.generateUpdate(this.sqlConstants.TABLE_NODE_UA, SQLConstants.COL_NODEUSERATTRIBUTES_ALL,
																				 SQLConstants.COL_NODEUSERATTRIBUTES_PK));
				for (Entry<String, String> ua : node.getUserAttributes().entrySet()) {
					// Example: stored {a, b} and model {b, c} update b, insert c and delete a
					// afterwards.
					if (!userAttributesToDelete.remove(ua.getKey())) {
						stmt.setInt(1, node.getID());
						stmt.setLong(2, template.getID().getMostSignificantBits());
						stmt.setLong(3, template.getID().getLeastSignificantBits());
						stmt.setString(4, ua.getKey());
						stmt.setString(5, ua.getValue());
						stmt.addBatch();
					} else {
						stmt2.setInt(1, node.getID());
						stmt2.setLong(2, template.getID().getMostSignificantBits());
						stmt2.setLong(3, template.getID().getLeastSignificantBits());
						stmt2.setString(4, ua.getKey());
						stmt2.setString(5, ua.getValue());
						stmt2.setInt(6, node.getID());
						stmt2.setLong(7, template.getID().getMostSignificantBits());
						stmt2.setLong(8, template.getID().getLeastSignificantBits());
						stmt2.setString(9, ua.getKey());
						stmt2.addBatch();
					}
				}
				stmt.executeBatch();
				stmt = this.txMgr.close(stmt);
				stmt2.executeBatch();
				stmt2 = this.txMgr.close(stmt2);

				stmt = con.prepareStatement(SimpleQueryGenerator.generateDelete(this.sqlConstants.TABLE_NODE_UA, SQLConstants.COL_NODEUSERATTRIBUTES_PK));
				for (String ua : userAttributesToDelete) {
					stmt.setInt(1, node.getID());
					stmt.setLong(2, template.getID().getMostSignificantBits());
					stmt.setLong(3, template.getID().getLeastSignificantBits());
					stmt.setString(4, ua);
					stmt.addBatch();
				}
				stmt.executeBatch();
				stmt = this.txMgr.close(stmt);

				// now handle the system parameters
				// first we select all parameters stored for this node
				stmt = con.prepareStatement(SimpleQueryGenerator.generateSelect(this.sqlConstants.TABLE_PARAMETER, SQLConstants.COL_PROCESSMODELPARAMETER_KEY,
																				SQLConstants.COL_PROCESSMODELPARAMETER_PARENT_ID));
				stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_PARAMETER_NAMES);
				stmt.setInt(1, node.getID());
				stmt.setLong(2, template.getID().getMostSignificantBits());
				stmt.setLong(3, template.getID().getLeastSignificantBits());
				rs = stmt.executeQuery();

				Set<Triple<Integer, String, Boolean>> parametersToDelete = new HashSet<Triple<Integer, String, Boolean>>();
				// Only stored parameters with a system-related access type become candidates here.
				// Activity-related ones belong to insertOrUpdateEBP and are never deleted by this
				// method.
				while (rs.next()) {
					// in the loop we check if the parameter is a system-related parameter
					AccessType access = AccessType.valueOf(rs.getInt(1));
					for (AccessType systemRelated : AccessType.systemRelatedValues()) {
						if (access == systemRelated) {
							Triple<Integer, String, Boolean> t = new Triple<Integer, String, Boolean>(rs.getInt(1), SQLTools.getString(rs, 2), rs.getBoolean(3));
							parametersToDelete.add(t);
							break;
						}
					}
				}

				rs = this.txMgr.close(rs);
				stmt = this.txMgr.close(stmt);

				// prepare statements
				insParam = con.prepareStatement(SimpleQueryGenerator.generateInsert(this.sqlConstants.TABLE_PARAMETER, SQLConstants.COL_PROCESSMODELPARAMETER_ALL));
				updParam = con.prepareStatement(SimpleQueryGenerator.generateUpdate(this.sqlConstants.TABLE_PARAMETER, SQLConstants.COL_PROCESSMODELPARAMETER_ALL,
																					SQLConstants.COL_PROCESSMODELPARAMETER_PK));
				selParamConf = con.prepareStatement(SimpleQueryGenerator.generateSelect(this.sqlConstants.TABLE_PARAMETER_CONFIGURATION,
																						SQLConstants.COL_PARAMETERCONFIGURATION_ID,
																						SQLConstants.COL_PARAMETERCONFIGURATION_PARENT_ID));
				insParamConf = con.prepareStatement(SimpleQueryGenerator.generateInsert(this.sqlConstants.TABLE_PARAMETER_CONFIGURATION,
																						SQLConstants.COL_PARAMETERCONFIGURATION_ALL));
				updParamConf = con.prepareStatement(SimpleQueryGenerator.generateUpdate(this.sqlConstants.TABLE_PARAMETER_CONFIGURATION,
																						SQLConstants.COL_PARAMETERCONFIGURATION_ALL,
																						SQLConstants.COL_PARAMETERCONFIGURATION_PK));
				delParamConf = con.prepareStatement(SimpleQueryGenerator.generateDelete(this.sqlConstants.TABLE_PARAMETER_CONFIGURATION,
																						SQLConstants.COL_PARAMETERCONFIGURATION_PK));
				selParamPd = con.prepareStatement(SimpleQueryGenerator.generateSelect(this.sqlConstants.TABLE_PARAMETER_PLUGINS,
																					  SQLConstants.COL_PARAMETERPLUGINS_ID,
																					  SQLConstants.COL_PARAMETERPLUGINS_PARENT_ID));
				insParamPd = con.prepareStatement(SimpleQueryGenerator.generateInsert(this.sqlConstants.TABLE_PARAMETER_PLUGINS,
																					  SQLConstants.COL_PARAMETERPLUGINS_ALL));
				updParamPd = con.prepareStatement(SimpleQueryGenerator.generateUpdate(this.sqlConstants.TABLE_PARAMETER_PLUGINS,
																					  SQLConstants.COL_PARAMETERPLUGINS_ALL,
																					  SQLConstants.COL_PARAMETERPLUGINS_PK));
				delParamPd = con.prepareStatement(SimpleQueryGenerator.generateDelete(this.sqlConstants.TABLE_PARAMETER_PLUGINS,
																					  SQLConstants.COL_PARAMETERPLUGINS_PK));
				selParamUa = con.prepareStatement(SimpleQueryGenerator.generateSelect(this.sqlConstants.TABLE_PARAMETER_UA,
																					  SQLConstants.COL_PARAMETERUA_PK,
																					  SQLConstants.COL_PARAMETERUA_PARENT_ID));
				insParamUa = con.prepareStatement(SimpleQueryGenerator.generateInsert(this.sqlConstants.TABLE_PARAMETER_UA,
																					  SQLConstants.COL_PARAMETERUA_ALL));
				updParamUa = con.prepareStatement(SimpleQueryGenerator.generateUpdate(this.sqlConstants.TABLE_PARAMETER_UA,
																					  SQLConstants.COL_PARAMETERUA_ALL,
																					  SQLConstants.COL_PARAMETERUA_PK));
				delParamUa = con.prepareStatement(SimpleQueryGenerator.generateDelete(this.sqlConstants.TABLE_PARAMETER_UA,
																					  SQLConstants.COL_PARAMETERUA_PK));

				// System parameters are always stored as non-indexed and never as decision
				// parameters.
				for (AccessType access : AccessType.systemRelatedValues()) {
					for (ProcessModelParameter param : node.getSystemParameters(access)) {
						// remove all current parameters from the list to delete from DB, keep others
						Triple<Integer, String, Boolean> t = new Triple<Integer, String, Boolean>(access.getCode(), param.getName(), false);
						parametersToDelete.remove(t);

						this.insertOrUpdateParameter(param, access, false, false, template, node, con,
													 insParam, updParam, selParamConf, insParamConf,
													 updParamConf, delParamConf, selParamPd, insParamPd,
													 updParamPd, delParamPd, selParamUa, insParamUa,
													 updParamUa, delParamUa);
					}
				}

				insParam.executeBatch();
				insParam = this.txMgr.close(insParam);
				updParam.executeBatch();
				updParam = this.txMgr.close(updParam);

				selParamConf = this.txMgr.close(selParamConf);
				insParamConf.executeBatch();
				insParamConf = this.txMgr.close(insParamConf);
				updParamConf.executeBatch();
				updParamConf = this.txMgr.close(updParamConf);
				delParamConf.executeBatch();
				delParamConf = this.txMgr.close(delParamConf);

				selParamPd = this.txMgr.close(selParamPd);
				insParamPd.executeBatch();
				insParamPd = this.txMgr.close(insParamPd);
				updParamPd.executeBatch();
				updParamPd = this.txMgr.close(updParamPd);
				delParamPd.executeBatch();
				delParamPd = this.txMgr.close(delParamPd);

				selParamUa = this.txMgr.close(selParamUa);
				insParamUa.executeBatch();
				insParamUa = this.txMgr.close(insParamUa);
				updParamUa.executeBatch();
				updParamUa = this.txMgr.close(updParamUa);
				delParamUa.executeBatch();
				delParamUa = this.txMgr.close(delParamUa);

				// now we remove the unused parameters from the database
				stmt = con.prepareStatement(SimpleQueryGenerator.generateDelete(this.sqlConstants.TABLE_DATA_EDGE, SQLConstants.COL_DATAEDGE_PARAM_ID));
				// Same two-step removal as in insertOrUpdateEBP: the data edges of each leftover
				// parameter, then the parameter row, both batched in one pass.
				stmt2 = con.prepareStatement(SimpleQueryGenerator.generateDelete(this.sqlConstants.TABLE_PARAMETER, SQLConstants.COL_PROCESSMODELPARAMETER_PK));
				for (Triple<Integer, String, Boolean> t : parametersToDelete) {
					stmt.setLong(1, template.getID().getMostSignificantBits());
					stmt.setLong(2, template.getID().getLeastSignificantBits());
					stmt.setInt(3, node.getID());
					stmt.setInt(4, t.getFirst());
					stmt.setString(5, t.getSecond());
					stmt.addBatch();

					stmt2.setInt(1, t.getFirst());
					stmt2.setString(2, t.getSecond());
					stmt2.setBoolean(3, t.getThird());
					stmt2.setInt(4, node.getID());
					stmt2.setLong(5, template.getID().getMostSignificantBits());
					stmt2.setLong(6, template.getID().getLeastSignificantBits());
					stmt2.addBatch();
				}
				stmt.executeBatch();
				stmt = this.txMgr.close(stmt);
				stmt2.executeBatch();
				stmt2 = this.txMgr.close(stmt2);

				// now handle plugins
				stmt = con.prepareStatement(SimpleQueryGenerator.generateSelect(this.sqlConstants.TABLE_NODE_PLUGINS, SQLConstants.COL_NODEPLUGINS_ID,
																				SQLConstants.COL_NODEPLUGINS_PARENT_ID));
				stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_PLUGIN_DATA);
				stmt.setInt(1, node.getID());
				stmt.setLong(2, template.getID().getMostSignificantBits());
				stmt.setLong(3, template.getID().getLeastSignificantBits());
				// Node plug-in rows are keyed by data key, plug-in id and extension point,
				// followed by node id and template halves. Insert and update both start with data
				// key and value.
				rs = stmt.executeQuery();
				Set<Triple<String, String, String>> pluginsToDelete = new HashSet<Triple<String, String, String>>();
				while (rs.next()) {
					Triple<String, String, String> t = new Triple<String, String, String>(SQLTools.getString(rs, 1), SQLTools.getString(rs, 2), SQLTools.getString(rs, 3));
					pluginsToDelete.add(t);
				}

				rs = this.txMgr.close(rs);
				stmt = this.txMgr.close(stmt);

				stmt = con.prepareStatement(SimpleQueryGenerator.generateInsert(this.sqlConstants.TABLE_NODE_PLUGINS, SQLConstants.COL_NODEPLUGINS_ALL));
				stmt2 = con.prepareStatement(SimpleQueryGenerator.generateUpdate(this.sqlConstants.TABLE_NODE_PLUGINS, SQLConstants.COL_NODEPLUGINS_ALL,
																				 SQLConstants.COL_NODEPLUGINS_PK));
				for (Entry<String, Set<String>> pluginExtensionPoint : node.getSupportedPlugins().entrySet()) {
					for (String pluginID : pluginExtensionPoint.getValue()) {
						PluginData data = node.getPluginData(pluginID);

						// for each data row in plugin data one db row
						Map<String, String> dataMap;
						if (data != null) {
							dataMap = data.getPluginData();
						} else {
							dataMap = new HashMap<String, String>();
							dataMap.put(null, null); // dataMap needs one null entry for further processing
						}

						for (Entry<String, String> dataRow : dataMap.entrySet()) {
							Triple<String, String, String> t = new Triple<String, String, String>(dataRow.getKey(), pluginID, pluginExtensionPoint.getKey());
							// Insert when the triple was not stored; an update repeats data key,
							// plug-in id, extension point, node and template halves at 8 to 13.
							if (!pluginsToDelete.remove(t)) {
								stmt.setString(1, dataRow.getKey());
								stmt.setString(2, dataRow.getValue());
								stmt.setString(3, pluginID);
								stmt.setString(4, pluginExtensionPoint.getKey());
								stmt.setInt(5, node.getID());
								stmt.setLong(6, template.getID().getMostSignificantBits());
								stmt.setLong(7, template.getID().getLeastSignificantBits());
								stmt.addBatch();
							} else {
								stmt2.setString(1, dataRow.getKey());
								stmt2.setString(2, dataRow.getValue());
								stmt2.setString(3, pluginID);
								stmt2.setString(4, pluginExtensionPoint.getKey());
								stmt2.setInt(5, node.getID());
								stmt2.setLong(6, template.getID().getMostSignificantBits());
								stmt2.setLong(7, template.getID().getLeastSignificantBits());
								stmt2.setString(8, dataRow.getKey());
								stmt2.setString(9, pluginID);
								stmt2.setString(10, pluginExtensionPoint.getKey());
								stmt2.setInt(11, node.getID());
								stmt2.setLong(12, template.getID().getMostSignificantBits());
								stmt2.setLong(13, template.getID().getLeastSignificantBits());
								stmt2.addBatch();
							}
						}
					}
				}

				stmt.executeBatch();
				stmt = this.txMgr.close(stmt);
				stmt2.executeBatch();
				stmt2 = this.txMgr.close(stmt2);

				stmt = con.prepareStatement(SimpleQueryGenerator.generateDelete(this.sqlConstants.TABLE_NODE_PLUGINS, SQLConstants.COL_NODEPLUGINS_PK));
				for (Triple<String, String, String> pluginToDelete : pluginsToDelete) {
					stmt.setString(1, pluginToDelete.getFirst());
					stmt.setString(2, pluginToDelete.getSecond());
					stmt.setString(3, pluginToDelete.getThird());
					stmt.setInt(4, node.getID());
					stmt.setLong(5, template.getID().getMostSignificantBits());
					stmt.setLong(6, template.getID().getLeastSignificantBits());
					stmt.addBatch();
				}
				stmt.executeBatch();
				stmt = this.txMgr.close(stmt);

				// now handle EBP
				if (node.getExecutableBusinessProcess() != null) {
					// Writes the process row and everything under it in insertOrUpdateEBP's own
					// txMgr transaction.
					this.insertOrUpdateEBP(template, node, node.getExecutableBusinessProcess());
				} else {
					// remove old EBP if available
					stmt = con.prepareStatement(SimpleQueryGenerator.generateDelete(this.sqlConstants.TABLE_EBP, SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_PK));
					// With no executable process on the node, the stored process row is deleted by
					// its node key; zero rows is accepted.
					stmt.setInt(1, node.getID());
					stmt.setLong(2, template.getID().getMostSignificantBits());
					stmt.setLong(3, template.getID().getLeastSignificantBits());
					stmt.execute();
					stmt = this.txMgr.close(stmt);

				}

				this.txMgr.finishTransaction();
			} finally {
				this.txMgr.closeQuietly(insParam);
				this.txMgr.closeQuietly(updParam);

				this.txMgr.closeQuietly(selParamConf);
				this.txMgr.closeQuietly(insParamConf);
				this.txMgr.closeQuietly(updParamConf);
				this.txMgr.closeQuietly(delParamConf);
				this.txMgr.closeQuietly(selParamPd);
				this.txMgr.closeQuietly(insParamPd);
				this.txMgr.closeQuietly(updParamPd);
				this.txMgr.closeQuietly(delParamPd);
				this.txMgr.closeQuietly(selParamUa);
				this.txMgr.closeQuietly(insParamUa);
				this.txMgr.closeQuietly(updParamUa);
				this.txMgr.closeQuietly(delParamUa);
				this.txMgr.closeQuietly(stmt2);

				this.txMgr.closeTransaction(rs, stmt);
			}
		} catch (SQLException e) {
			throw new DataSourceException("SQLException", e);
		}

		this.logger.finer("SQLHelpWrite.insertOrUpdateNode() exit");
	}

    /**
     * Writes one data edge, keyed by template halves, node id, data element id and edge type code,
     * and then reconciles its user attributes. The disabled flag and the parameter name are
     * derived from the template and the node: the edge's connector id is looked up among the
     * node's disabled connectors and in the node's connector mapping for the edge type.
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
                // Key order here is template halves first, then node id, data element id and edge
                // type code, matching the value positions 1 to 5.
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
                // Example: disabled connectors [2, 5] and connector id 5 give true; an empty array
                // gives false.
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
                // The stored parameter name is the first mapping entry, in map iteration order,
                // whose connector id equals the edge's, compared with equals on the boxed value.
                // Example: mapping {in: 1, out: 2} with connector 2 stores out. No match stores
                // NULL.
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
                // Column 9 is always written as false by this method.
                stmt.setBoolean(9, false);

                // An update repeats the five key values at 10 to 14.
                if(!insert)
                {
                    stmt.setLong(10, template.getID().getMostSignificantBits());
                    stmt.setLong(11, template.getID().getLeastSignificantBits());
                    stmt.setInt(12, edge.getNodeID());
                    stmt.setInt(13, edge.getDataElementID());
                    stmt.setInt(14, edge.getDataEdgeType().getCode());
                }

                stmt.execute();
                if(stmt.getUpdateCount() == 0)
                {
                    String msg =
                            String.format("%s of DataEdge (node %s, DataElement %s, Parameter %s, AccessType %s) of template (%s) failed.",
                                    insert ? "Insert" : "Update", node.getName(), edge.getDataElementID(),
                                    mappedParameterName, edge.getDataEdgeType(), template.getID());
                    throw new DataSourceException(msg);
                }
                stmt = txMgr.close(stmt);

                // Stored attribute keys of this edge, selected by the same five key values.
                stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateSelect(sqlConstants.TABLE_DATA_EDGE_UA, SQLConstants.COL_DATAEDGEUSERATTRIBUTES_ID, SQLConstants.COL_DATAEDGEUSERATTRIBUTES_PARENT_ID));
                stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_USER_ATTRIBUTE_KEYS);
                stmt.setLong(1, template.getID().getMostSignificantBits());
                stmt.setLong(2, template.getID().getLeastSignificantBits());
                stmt.setInt(3, edge.getNodeID());
                stmt.setInt(4, edge.getDataElementID());
                stmt.setInt(5, edge.getDataEdgeType().getCode());

                rs = stmt.executeQuery();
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
                    // Example: stored {a, b}, model {b, c}: b updated, c inserted, a deleted
                    // below.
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

                // Finished only after the edge row and all attribute batches succeeded.
                txMgr.finishTransaction(stmt);
            }
            finally
            {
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
     * Writes one control-flow edge keyed by template halves, source and destination node id,
     * storing edge code and edge type code. It then reconciles the edge's user attributes the same
     * way as for data edges. Because the key holds only the two node ids, at most one row exists
     * per pair of nodes.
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
                // Key values bound in table order: template high, template low, source node id,
                // destination node id.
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
                // The edge code is a long taken from the underlying edge object; the type is
                // stored by its code.
                stmt.setLong(5, edge.getEdge().getEdgeCode());
                stmt.setInt(6, edge.getEdgeType().getCode());

                // An update repeats the four key values at 7 to 10.
                if(!insert)
                {
                    stmt.setLong(7, template.getID().getMostSignificantBits());
                    stmt.setLong(8, template.getID().getLeastSignificantBits());
                    stmt.setInt(9, edge.getSourceNodeID());
                    stmt.setInt(10, edge.getDestinationNodeID());
                }

                stmt.execute();
                if(stmt.getUpdateCount() == 0)
                {
                    String msg =
                            String.format("%s of Edge (StartNode: %s, EndNode: %s) of template (%s) failed.", insert ? "Insert" : "Update",
                                    edge.getSourceNodeID(), edge.getDestinationNodeID(), template.getID());
                    throw new DataSourceException(msg);
                }
                stmt = txMgr.close(stmt);

                // Stored attribute keys of this edge, selected by the same four key values.
                stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateSelect(sqlConstants.TABLE_EDGE_UA, SQLConstants.COL_EDGEUSERATTRIBUTES_ID, SQLConstants.COL_EDGEUSERATTRIBUTES_PARENT_ID));
                stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_USER_ATTRIBUTE_KEYS);
                stmt.setLong(1, template.getID().getMostSignificantBits());
                stmt.setLong(2, template.getID().getLeastSignificantBits());
                stmt.setInt(3, edge.getSourceNodeID());
                stmt.setInt(4, edge.getDestinationNodeID());

                rs = stmt.executeQuery();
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
                    // Example: stored {a, b}, model {b, c}: b updated, c inserted, a deleted in
                    // the next batch.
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

    /**
     * Inserts or updates the given {@link DataElement} of the given {@link Template} in the
     * template store, including its user attributes and plugin data. The transaction is closed
     * before the method returns (even in error cases).
     * 
     * @param e
     *            The template whose data element shall be inserted or updated.
     * @param dataElement
     *            The DataElement to insert or update.
     * @throws DataSourceException
     *             If an exception occurs at the database.
     */
    public void insertOrUpdateDataElement(Template e, DataElement dataElement) throws DataSourceException {
        // Opens its own txMgr transaction; insertOrUpdateTemplate calls it once for each data
        // element of the template.
        logger.finer("SQLHelpWrite.insertOrUpdateDataElement() entry");
        ExtendedConnection con = null;
        PreparedStatement stmt = null;
        PreparedStatement stmt2 = null;
        ResultSet rs = null;
        try {
            con = txMgr.startTransaction(false);
            try {
                // First insert or update the data elements itself
                boolean insert = !entryExists(con, sqlConstants.TABLE_DATA_ELEMENT, SQLConstants.COL_DATAELEMENT_PK,
                    new SQLHelp.ParameterList(new int[] { Types.INTEGER, Types.BIGINT, Types.BIGINT },
                        new Object[] { dataElement.getID(), e.getID().getMostSignificantBits(), e.getID().getLeastSignificantBits() }));
                // Data elements are keyed by their integer id followed by the template halves.
                if (insert) {
                    stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateInsert(sqlConstants.TABLE_DATA_ELEMENT, SQLConstants.COL_DATAELEMENT_ALL));
                } else {
                    stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateUpdate(sqlConstants.TABLE_DATA_ELEMENT,
                        SQLConstants.COL_DATAELEMENT_ALL, SQLConstants.COL_DATAELEMENT_PK));
                }
                // 1. This data element's ID
                stmt.setInt(1, dataElement.getID());
                // 2-3. The template ID
                stmt.setLong(2, e.getID().getMostSignificantBits());
                stmt.setLong(3, e.getID().getLeastSignificantBits());
                // 4. Type of this element
                stmt.setInt(4, dataElement.getDataType().getCode());
                // 5. Description of this element
                stmt.setString(5, dataElement.getDescription());
                // 6-7. the icon's ID
                if (dataElement.getIconID() != null) {
                    stmt.setLong(6, dataElement.getIconID().getMostSignificantBits());
                    stmt.setLong(7, dataElement.getIconID().getLeastSignificantBits());
                } else {
                    stmt.setNull(6, Types.BIGINT);
                    stmt.setNull(7, Types.BIGINT);
                }
                // 8-9. the identifier's ID
                stmt.setLong(8, dataElement.getIdentifierID().getMostSignificantBits());
                stmt.setLong(9, dataElement.getIdentifierID().getLeastSignificantBits());
                // 10. Name of this element
                stmt.setString(10, dataElement.getName());
                // 11. Is this element public?
                stmt.setBoolean(11, dataElement.isPublic());
                // 12. UDT name
                stmt.setString(12, dataElement.getUDTName());
                // 13. Is this element virtual?
                stmt.setBoolean(13, dataElement.isVirtual());
                if (!insert) {
                    // In case of UPDATE, add PK parameters to WHERE clause
                    // 14. This data element's ID
                    stmt.setInt(14, dataElement.getID());
                    // 15-16. The template ID
                    stmt.setLong(15, e.getID().getMostSignificantBits());
                    stmt.setLong(16, e.getID().getLeastSignificantBits());
                }
                stmt.execute();
                // Zero affected rows is raised with the element's name and the template id.
                if (stmt.getUpdateCount() == 0) {
                    String msg = String.format(
                        "%s of DataElement %s of template (%s) failed.",
                                insert ? "Insert" : "Update", dataElement.getName(), e.getID());
                    throw new DataSourceException(msg);
                }
                stmt = txMgr.close(stmt);
                
                // Now insert or update the data elements attributes
                // Retrieve all existing user attributes to differentiate between
                // attributes which need to be inserted with those which need to be updated or deleted.
                stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateSelect(sqlConstants.TABLE_DATA_ELEMENT_UA,
                    SQLConstants.COL_DATAELEMENTUSERATTRIBUTES_ID, SQLConstants.COL_DATAELEMENTUSERATTRIBUTES_PARENT_ID));
                stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_USER_ATTRIBUTE_KEYS);
                // 1. The data element ID
                stmt.setInt(1, dataElement.getID());
                // 2-3. The template ID
                stmt.setLong(2, e.getID().getMostSignificantBits());
                stmt.setLong(3, e.getID().getLeastSignificantBits());
                // Stored user attribute keys of this element, read before writing so they can be
                // sorted into updates and deletes.
                rs = stmt.executeQuery();
                Set<String> userAttributesToDelete = new HashSet<>();
                while (rs.next()) {
                    // 1. The UA identifier
                    userAttributesToDelete.add(SQLTools.getString(rs, 1));
                }
                rs = txMgr.close(rs);
                stmt = txMgr.close(stmt);
                stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateInsert(sqlConstants.TABLE_DATA_ELEMENT_UA, SQLConstants.COL_DATAELEMENTUSERATTRIBUTES_ALL));
                stmt2 = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateUpdate(sqlConstants.TABLE_DATA_ELEMENT_UA,
                    SQLConstants.COL_DATAELEMENTUSERATTRIBUTES_ALL, SQLConstants.COL_DATAELEMENTUSERATTRIBUTES_PK));
                for (Map.Entry<String, String> ua : dataElement.getUserAttributes().entrySet()) {
                    // Example: stored {a, b}, model {b, c}: b updated, c inserted, a left for the
                    // delete batch.
                    if (!userAttributesToDelete.remove(ua.getKey())) {
                        // Insert
                        // 1. The data element ID
                        stmt.setInt(1, dataElement.getID());
                        // 2-3. The template ID
                        stmt.setLong(2, e.getID().getMostSignificantBits());
                        stmt.setLong(3, e.getID().getLeastSignificantBits());
                        // 4. The UA identifier
                        stmt.setString(4, ua.getKey());
                        // 5. The UA value
                        stmt.setString(5, ua.getValue());
                        // Add to batch
                        stmt.addBatch();
                    } else {
                        // Update
                        // 1-3. The data element ID and the template ID
                        stmt2.setInt(1, dataElement.getID());
                        stmt2.setLong(2, e.getID().getMostSignificantBits());
                        stmt2.setLong(3, e.getID().getLeastSignificantBits());
                        // 4. The UA identifier
                        stmt2.setString(4, ua.getKey());
                        // 5. The UA value
                        stmt2.setString(5, ua.getValue());
                        // 6-8. The data element ID and the template ID
                        stmt2.setInt(6, dataElement.getID());
                        stmt2.setLong(7, e.getID().getMostSignificantBits());
                        stmt2.setLong(8, e.getID().getLeastSignificantBits());
                        // 9. The UA identifier
                        stmt2.setString(9, ua.getKey());
                        // Add to batch
                        stmt2.addBatch();
                    }
                }
                stmt.executeBatch();
                stmt = txMgr.close(stmt);
                stmt2.executeBatch();
                stmt2 = txMgr.close(stmt2);
                // Delete all obsolete user attributes
                stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateDelete(sqlConstants.TABLE_DATA_ELEMENT_UA, SQLConstants.COL_DATAELEMENTUSERATTRIBUTES_PK));
                for (String ua : userAttributesToDelete) {
                    // 1-3. The data element ID and the template ID
                    stmt.setInt(1, dataElement.getID());
                    stmt.setLong(2, e.getID().getMostSignificantBits());
                    stmt.setLong(3, e.getID().getLeastSignificantBits());
                    // 4. The UA identifier
                    stmt.setString(4, ua);
                    // Add to batch
                    stmt.addBatch();
                }
                stmt.executeBatch();
                stmt = txMgr.close(stmt);
                
                // Now all plugins of the data element
                // First retrieve all existing plugin configurations to differentiate between
                // plugins which need to be inserted with those which need to be updated or deleted.
                stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateSelect(sqlConstants.TABLE_DATA_ELEMENT_PLUGINS,
                    SQLConstants.COL_DATAELEMENTPLUGINS_ID, SQLConstants.COL_DATAELEMENTPLUGINS_PARENT_ID));
                stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_PLUGIN_DATA);
                // 1. The data element ID
                stmt.setInt(1, dataElement.getID());
                // 2-3. The template ID
                stmt.setLong(2, e.getID().getMostSignificantBits());
                stmt.setLong(3, e.getID().getLeastSignificantBits());
                // Stored plug-in rows, read as (data key, plug-in id, extension point) triples.
                rs = stmt.executeQuery();
                Set<Triple<String, String, String>> pluginsToDelete = new HashSet<>();
                while (rs.next()) {
                    // 1-3. Plugin data identifier, plugin ID, extension point
                    Triple<String, String, String> t = new Triple<>(SQLTools.getString(rs, 1),
                        SQLTools.getString(rs, 2), SQLTools.getString(rs, 3));
                    pluginsToDelete.add(t);
                }
                rs = txMgr.close(rs);
                stmt = txMgr.close(stmt);
                stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateInsert(sqlConstants.TABLE_DATA_ELEMENT_PLUGINS, SQLConstants.COL_DATAELEMENTPLUGINS_ALL));
                stmt2 = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateUpdate(sqlConstants.TABLE_DATA_ELEMENT_PLUGINS,
                    SQLConstants.COL_DATAELEMENTPLUGINS_ALL, SQLConstants.COL_DATAELEMENTPLUGINS_PK));
                for (Map.Entry<String, Set<String>> pluginExtensionPoint : dataElement.getSupportedPlugins().entrySet()) {
                    for (String pluginID : pluginExtensionPoint.getValue()) {
                        PluginData data = dataElement.getPluginData(pluginID);
                        Map<String, String> dataMap;
                        if (data != null) {
                            dataMap = data.getPluginData();
                        } else {
                            dataMap = new HashMap<>();
                            dataMap.put(null, null);
                        }
                        // Plugin always has to exist in the table with null-value if no data exists
                        for (Map.Entry<String, String> dataRow : dataMap.entrySet()) {
                            Triple<String, String, String> t = new Triple<>(dataRow.getKey(), pluginID, pluginExtensionPoint.getKey());
                            // A stored triple is updated in place; any other row of the model is
                            // inserted.
                            if (!pluginsToDelete.remove(t)) {
                                // Insert
                                // 1. Plugin data identifier
                                stmt.setString(1, dataRow.getKey());
                                // 2. Plugin data value
                                stmt.setString(2, dataRow.getValue());
                                // 3. Plugin ID
                                stmt.setString(3, pluginID);
                                // 4. Extension point
                                stmt.setString(4, pluginExtensionPoint.getKey());
                                // 5. Parent ID
                                stmt.setInt(5, dataElement.getID());
                                // 6-7. Template ID
                                stmt.setLong(6, e.getID().getMostSignificantBits());
                                stmt.setLong(7, e.getID().getLeastSignificantBits());
                                // Add to batch
                                stmt.addBatch();
                            } else {
                                // Update
                                // 1. Plugin data identifier
                                stmt2.setString(1, dataRow.getKey());
                                // 2. Plugin data value
                                stmt2.setString(2, dataRow.getValue());
                                // 3. Plugin ID
                                stmt2.setString(3, pluginID);
                                // 4. Extension point
                                stmt2.setString(4, pluginExtensionPoint.getKey());
                                // 5. Parent ID
                                stmt2.setInt(5, dataElement.getID());
                                // 6-7. Template ID
                                stmt2.setLong(6, e.getID().getMostSignificantBits());
                                stmt2.setLong(7, e.getID().getLeastSignificantBits());
                                // 8. Plugin data identifier
                                stmt2.setString(8, dataRow.getKey());
                                // 9. Plugin ID
                                stmt2.setString(9, pluginID);
                                // 10. Extension point
                                stmt2.setString(10, pluginExtensionPoint.getKey());
                                // 11. Parent ID
                                stmt2.setInt(11, dataElement.getID());
                                // 12-13. Template ID
                                stmt2.setLong(12, e.getID().getMostSignificantBits());
                                stmt2.setLong(13, e.getID().getLeastSignificantBits());
                                // Add to batch
                                stmt2.addBatch();
                            }
                        }
                    }
                }
                stmt.executeBatch();
                stmt = txMgr.close(stmt);
                stmt2.executeBatch();
                stmt2 = txMgr.close(stmt2);
                // Delete all obsolete plugins
                stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateDelete(sqlConstants.TABLE_DATA_ELEMENT_PLUGINS, SQLConstants.COL_DATAELEMENTPLUGINS_PK));
                for (Triple<String, String, String> pluginToDelete : pluginsToDelete) {
                    // 1. Plugin data identifier
                    stmt.setString(1, pluginToDelete.getFirst());
                    // 2. Plugin ID
                    stmt.setString(2, pluginToDelete.getSecond());
                    // 3. Extension point
                    stmt.setString(3, pluginToDelete.getThird());
                    // 4. Parent ID
                    stmt.setInt(4, dataElement.getID());
                    // 5-6. Template ID
                    stmt.setLong(5, e.getID().getMostSignificantBits());
                    stmt.setLong(6, e.getID().getLeastSignificantBits());
                    // Add to batch
                    stmt.addBatch();
                }
                stmt.executeBatch();
                stmt = txMgr.close(stmt);

                txMgr.finishTransaction(stmt);
            } finally {
                txMgr.closeQuietly(stmt2);
                txMgr.closeTransaction(rs, stmt);
            }
        } catch (SQLException ex) {
            throw new DataSourceException("SQLException", ex);
        }
        logger.finer("SQLHelpWrite.insertOrUpdateDataElement() exit");
    }

    /**
     * Inserts or updates the given {@link Template} into the template store.
     * 
     * @param e
     *            The template which shall be inserted or updated.
     * @throws DataSourceException
     *             If an exception occurs at the database.
     */
    public void insertOrUpdateTemplate(Template e) throws DataSourceException {
        // Writes every column, including process type and version. The two-argument form can leave
        // those two unchanged when the template row already exists.
        insertOrUpdateTemplate(e, false);
    }

	
	/* ******* */
	/* METHODS */
	/* ******* */
		
	@SuppressWarnings("unchecked")
	public void insertOrUpdateTemplate(Template template, boolean skipTypeVersion) throws DataSourceException {
		// Writes the template row and then reconciles, in this order: user attributes, nodes, data
		// elements, data edges, control edges, template-level parameters of start and end node,
		// plug-ins, configuration and test configuration, and the configuration description with
		// its restrictions, user attributes and plug-ins. Nodes, data elements, data edges and
		// edges are written through the per-element methods, each in its own txMgr transaction.
		// Removed ones are deleted through deleteNode, deleteDataElement or batched deletes. Work
		// before the parameter section is committed via commitTransaction.
		logger.finer("SQLHelpWrite.insertOrUpdateTemplate() entry");

		ExtendedConnection con = null;
		PreparedStatement stmt = null, stmt2 = null;
		PreparedStatement selCdResStmt = null, insCdResStmt = null, delCdResStmt = null;
		PreparedStatement selCdUa = null, insCdUa = null, updCdUa = null, delCdUa = null;
		PreparedStatement selCdPd = null, insCdPd = null, updCdPd = null, delCdPd = null;
		PreparedStatement insParam = null, updParam = null;
		PreparedStatement selParamConf = null, insParamConf = null, updParamConf = null, delParamConf = null;
		PreparedStatement selParamPd = null, insParamPd = null, updParamPd = null, delParamPd = null;
		PreparedStatement selParamUa = null, insParamUa = null, updParamUa = null, delParamUa = null;
		ResultSet rs = null;

		try {
			// start transaction
			con = txMgr.startTransaction(false);
			
			try {
				/////////////
				// TEMPLATE
				boolean insert = !entryExists(con, sqlConstants.TABLE_TEMPLATE, SQLConstants.COL_TEMPLATE_PK,
						new ParameterList(new int[] { Types.BIGINT, Types.BIGINT },
								new Object[] { template.getID().getMostSignificantBits(),
										template.getID().getLeastSignificantBits() }));
				
				// skipTypeVersion only matters for an update; a new template row always gets all
				// columns.
				String[] cols = SQLConstants.COL_TEMPLATE_ALL;
				if (insert)
					stmt = con.prepareStatement(SimpleQueryGenerator.generateInsert(sqlConstants.TABLE_TEMPLATE, cols));
				else {
					// The column list loses the version and process type entries, and the setters
					// below skip the same two values, so the placeholders stay aligned with the
					// shortened list.
					if (skipTypeVersion) { // don't overwrite process type and version
						cols = ArrayTools.removeElement(cols, SQLConstants.IDX_TEMPLATE_ALL_VERSION);
						cols = ArrayTools.removeElement(cols, SQLConstants.IDX_TEMPLATE_ALL_PROCESS_TYPE);
						stmt = con.prepareStatement(SimpleQueryGenerator.generateUpdate(sqlConstants.TABLE_TEMPLATE, cols, SQLConstants.COL_TEMPLATE_PK));
					}
					else
						stmt = con.prepareStatement(SimpleQueryGenerator.generateUpdate(sqlConstants.TABLE_TEMPLATE, cols, SQLConstants.COL_TEMPLATE_PK));
				}

				// insert or update values
				int ind = 1;
				// ind counts the bound values: 14 without skipping, 12 with it. An update's key
				// therefore lands at 15 and 16, or at 13 and 14.
				stmt.setLong(ind++, template.getID().getMostSignificantBits());
				stmt.setLong(ind++, template.getID().getLeastSignificantBits());
				stmt.setString(ind++, template.getDescription());
				stmt.setString(ind++, template.getInstanceNameTemplate());
				stmt.setString(ind++, template.getName());
				if (!skipTypeVersion)
					stmt.setString(ind++, template.getProcessType());
				// The supervisor agent is spread over four columns: agent id, user name, org
				// position id and org position name.
				stmt.setLong(ind++, template.getSupervisorAgent().getAgentID());
				stmt.setString(ind++, template.getSupervisorAgent().getAgentUserName());
				stmt.setLong(ind++, template.getSupervisorAgent().getOrgPositionID());
				stmt.setString(ind++, template.getSupervisorAgent().getOrgPositionName());
				if (!skipTypeVersion)
					stmt.setString(ind++, template.getVersion());
				stmt.setInt(ind++, template.getStartNode().getID());
				stmt.setInt(ind++, template.getEndNode().getID());
				// The template UUID is also stored in text form as the last value column.
				stmt.setString(ind++, template.getID().toString());

				// PK in update
				if (!insert) {
					// PK
					stmt.setLong(ind++, template.getID().getMostSignificantBits());
					stmt.setLong(ind++, template.getID().getLeastSignificantBits());
				}

				// execute
				stmt.execute();
				// Zero affected rows is raised before any child table is touched.
				if (stmt.getUpdateCount() == 0) {
					String msg = String.format("%s of template %s failed.", insert ? "Insert" : "Update", template.getID());
					throw new DataSourceException(msg);
				}
				
				// close the statement
				stmt = txMgr.close(stmt);

				////////////////////////
				// USER ATTRIBUTES
				stmt = con.prepareStatement(SimpleQueryGenerator.generateSelect(
						sqlConstants.TABLE_TEMPLATE_UA, 
						SQLConstants.COL_TEMPLATEUSERATTRIBUTES_ID, 
						SQLConstants.COL_TEMPLATEUSERATTRIBUTES_PARENT_ID));
				// Stored template attribute keys, keyed by template halves only.
				stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_USER_ATTRIBUTE_KEYS);
				stmt.setLong(1, template.getID().getMostSignificantBits());
				stmt.setLong(2, template.getID().getLeastSignificantBits());
				rs = stmt.executeQuery();
				Set<String> userAttributesToDelete = new HashSet<>();
				while (rs.next())
					userAttributesToDelete.add(SQLTools.getString(rs, 1));
				rs = txMgr.close(rs); // closes ResultSet
				stmt = txMgr.close(stmt); // closes PreparedStatement
				
				stmt = con.prepareStatement(SimpleQueryGenerator.generateInsert(sqlConstants.TABLE_TEMPLATE_UA, SQLConstants.COL_TEMPLATEUSERATTRIBUTES_ALL));
				stmt2 = con.prepareStatement(SimpleQueryGenerator.generateUpdate(sqlConstants.TABLE_TEMPLATE_UA, SQLConstants.COL_TEMPLATEUSERATTRIBUTES_ALL, SQLConstants.COL_TEMPLATEUSERATTRIBUTES_PK));
				// Example: stored {a, b}, model {b, c}: b goes to stmt2 as update, c to stmt as
				// insert, a stays for deletion.
				for (Entry<String, String> ua : template.getUserAttributes().entrySet()) {
					// Note: Update UAs
					if (!userAttributesToDelete.remove(ua.getKey())) {
						stmt.setLong(1, template.getID().getMostSignificantBits());
						stmt.setLong(2, template.getID().getLeastSignificantBits());
						stmt.setString(3, ua.getKey());
						stmt.setString(4, ua.getValue());
						stmt.addBatch();
					}
					else {
						stmt2.setLong(1, template.getID().getMostSignificantBits());
						stmt2.setLong(2, template.getID().getLeastSignificantBits());
						stmt2.setString(3, ua.getKey());
						stmt2.setString(4, ua.getValue());
						stmt2.setLong(5, template.getID().getMostSignificantBits());
						stmt2.setLong(6, template.getID().getLeastSignificantBits());
						stmt2.setString(7, ua.getKey());
						stmt2.addBatch();
					}
				}
				stmt.executeBatch();
				stmt = txMgr.close(stmt);
				stmt2.executeBatch();
				stmt2 = txMgr.close(stmt2);
				stmt = con.prepareStatement(SimpleQueryGenerator.generateDelete(sqlConstants.TABLE_TEMPLATE_UA, SQLConstants.COL_TEMPLATEUSERATTRIBUTES_PK));
				for (String ua : userAttributesToDelete) {
					stmt.setLong(1, template.getID().getMostSignificantBits());
					stmt.setLong(2, template.getID().getLeastSignificantBits());
					stmt.setString(3, ua);
					stmt.addBatch();
				}
				stmt.executeBatch();
				stmt = txMgr.close(stmt);
				
				/////////
				// NODES
				// determine deleted nodes
				stmt = con.prepareStatement(SimpleQueryGenerator.generateSelect(sqlConstants.TABLE_NODE, SQLConstants.COL_NODE_ID, SQLConstants.COL_NODE_PARENT_ID));
				stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_TEMPLATE_ELEMENT_IDS);
				stmt.setLong(1, template.getID().getMostSignificantBits());
				stmt.setLong(2, template.getID().getLeastSignificantBits());
				// Stored node ids of the template. Each model node is removed from the set before
				// it is written, so only ids missing from the model reach deleteNode.
				rs = stmt.executeQuery();
				Set<Integer> nodesToDelete = new HashSet<>();
				while (rs.next())
					nodesToDelete.add(rs.getInt(1));
				
				rs = txMgr.close(rs); // closes ResultSet
				stmt = txMgr.close(stmt); // closes PreparedStatement

				// insert or update existing nodes
				for (Node n : template.getNodes()) {
					nodesToDelete.remove(n.getID());
					// Each node is written in its own txMgr transaction, including its parameters
					// and executable process.
					insertOrUpdateNode(template, n);
				}

				// delete non-existent/non-existing nodes
				for (Integer nodeID : nodesToDelete)
					deleteNode(template.getID(), nodeID);

				///////////////////
				// DATA ELEMENTS
				// determine deleted data elements
				Set<Integer> dataElementsToDelete = new HashSet<>();
				// Data elements follow the same pattern: stored ids are read, model elements
				// written and removed from the set, and the rest deleted through
				// deleteDataElement.
				stmt = con.prepareStatement(SimpleQueryGenerator.generateSelect(
						sqlConstants.TABLE_DATA_ELEMENT, 
						SQLConstants.COL_DATAELEMENT_ID,
						SQLConstants.COL_DATAELEMENT_PARENT_ID));
				stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_TEMPLATE_ELEMENT_IDS);
				stmt.setLong(1, template.getID().getMostSignificantBits());
				stmt.setLong(2, template.getID().getLeastSignificantBits());
				rs = stmt.executeQuery();
				while (rs.next())
					dataElementsToDelete.add(rs.getInt(1));
				rs = txMgr.close(rs); // closes ResultSet
				stmt = txMgr.close(stmt); // closes PreparedStatement
				
				// insert or update existing data elements
				for (DataElement de : template.getDataElements()) {
					// Ids are compared as boxed Integers; remove(Object) is used because the
					// argument is an int boxed by the compiler, not a list position.
					dataElementsToDelete.remove(de.getID());
					insertOrUpdateDataElement(template, de);
				}
								
				// delete non-existing data elements
				for (int de : dataElementsToDelete)
					deleteDataElement(template.getID(), de);

				////////////////
				// DATA EDGES
				// determine deleted data edges
				Set<Triple<Integer, Integer, Integer>> dataEdgeToDelete = new HashSet<>();
				// Stored data edges are identified by (node id, data element id, edge type code)
				// from columns 1 to 3, compared with model triples built in the same order.
				stmt = con.prepareStatement(SimpleQueryGenerator.generateSelect(
						sqlConstants.TABLE_DATA_EDGE, 
						SQLConstants.COL_DATAEDGE_ID,
						SQLConstants.COL_DATAEDGE_PARENT_ID));
				stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_TEMPLATE_DATA_EDGE_IDS);
				stmt.setLong(1, template.getID().getMostSignificantBits());
				stmt.setLong(2, template.getID().getLeastSignificantBits());
				rs = stmt.executeQuery();
				while (rs.next())
					dataEdgeToDelete.add(new Triple<Integer, Integer, Integer>(rs.getInt(1), rs.getInt(2), rs.getInt(3)));
				rs = txMgr.close(rs); // closes ResultSet
				stmt = txMgr.close(stmt); // closes PreparedStatement

				// insert or update existing data edges
				for (StructuredDataEdge edge : template.getDataEdgeStructure()) {
					Triple<Integer, Integer, Integer> p = new Triple<>(
							edge.getNodeID(), edge.getDataElementID(), edge.getDataEdgeType().getCode());
					// A model edge is marked as kept before it is written, so the delete batch
					// below only sees edges that vanished from the model.
					dataEdgeToDelete.remove(p);
					insertOrUpdateDataEdge(template, edge);
				}
				
				// delete non-existing data edges
				stmt = con.prepareStatement(SimpleQueryGenerator.generateDelete(sqlConstants.TABLE_DATA_EDGE, SQLConstants.COL_DATAEDGE_PK));
				// Removed data edges are deleted in one batch: template halves first, then the
				// three elements of the triple.
				for (Triple<Integer, Integer, Integer> edge : dataEdgeToDelete) {
					stmt.setLong(1, template.getID().getMostSignificantBits());
					stmt.setLong(2, template.getID().getLeastSignificantBits());
					stmt.setInt(3, edge.getFirst());
					stmt.setInt(4, edge.getSecond());
					stmt.setInt(5, edge.getThird());
					stmt.addBatch();
				}
				stmt.executeBatch();
				stmt = txMgr.close(stmt);
				
				////////////////
				// CONTROL FLOW
				// determine deleted edges
				Set<Pair<Integer, Integer>> edgesToDelete = new HashSet<>();
				// Control edges are identified by (source node id, destination node id). All edge
				// types are requested from the template, so no model edge is missing from the
				// comparison.
				stmt = con.prepareStatement(SimpleQueryGenerator.generateSelect(
						sqlConstants.TABLE_EDGE, 
						SQLConstants.COL_EDGE_ID,
						SQLConstants.COL_EDGE_PARENT_ID));
				stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_TEMPLATE_ELEMENT_IDS);
				stmt.setLong(1, template.getID().getMostSignificantBits());
				stmt.setLong(2, template.getID().getLeastSignificantBits());
				rs = stmt.executeQuery();
				while (rs.next())
					edgesToDelete.add(new Pair<Integer, Integer>(rs.getInt(1), rs.getInt(2)));
				rs = txMgr.close(rs); // closes ResultSet
				stmt = txMgr.close(stmt); // closes PreparedStatement

				// insert or update existing edges
				for (StructuredEdge edge : template.getEdgeStructure(EdgeType.values())) {
					Pair<Integer, Integer> p = new Pair<>(edge.getSourceNodeID(), edge.getDestinationNodeID());
					// Marks the pair as kept; two model edges between the same nodes share one key
					// and are both written to the same row.
					edgesToDelete.remove(p);
					insertOrUpdateEdge(template, edge);
				}
				
				// delete non-existing edges
				stmt = con.prepareStatement(SimpleQueryGenerator.generateDelete(sqlConstants.TABLE_EDGE, SQLConstants.COL_EDGE_PK));
				// Leftover pairs are deleted by template halves, source and destination node.
				for (Pair<Integer, Integer> edge : edgesToDelete) {
					stmt.setLong(1, template.getID().getMostSignificantBits());
					stmt.setLong(2, template.getID().getLeastSignificantBits());
					stmt.setInt(3, edge.getFirst());
					stmt.setInt(4, edge.getSecond());
					stmt.addBatch();
				}
				stmt.executeBatch();
				stmt = txMgr.close(stmt);

				////////////
				// PARAMETERS
				// determine deleted parameters
				Set<Triple<AccessType, Integer, String>> parametersToDelete = new HashSet<>();
				
				// Commits everything written above through txMgr before the parameter section
				// starts.
				txMgr.commitTransaction();
				
				// fetch existing parameters
				ComplexSelectGenerator.Table tabTemplate = new ComplexSelectGenerator.Table(
						sqlConstants.TABLE_TEMPLATE, new String[0], 
						ComplexSelectGenerator.generateWhereStatementEquals(SQLConstants.COL_TEMPLATE_PK));
				// Builds a join of the template row with the parameter table. Parameters must
				// share the template UUID halves and belong to the template's start or end node.
				// The template table's WHERE uses the template key, so placeholders 1 and 2 below
				// are the template UUID halves.
				ComplexSelectGenerator.Table tabParam = new ComplexSelectGenerator.Table(
						"INNER JOIN", sqlConstants.TABLE_PARAMETER, SQLConstants.COL_PROCESSMODELPARAMETER_PK);

				ComplexSelectGenerator.WhereStatement joinOnNodeID = new ComplexSelectGenerator.WhereStatement(
						tabTemplate, SQLConstants.COL_TEMPLATE_ALL[SQLConstants.IDX_TEMPLATE_ALL_START_NODE_ID],
						"=", tabParam, SQLConstants.COL_PROCESSMODELPARAMETER_PK[3]);
				joinOnNodeID.orWith(new ComplexSelectGenerator.WhereStatement(
						tabTemplate, SQLConstants.COL_TEMPLATE_ALL[SQLConstants.IDX_TEMPLATE_ALL_END_NODE_ID],
						"=", tabParam, SQLConstants.COL_PROCESSMODELPARAMETER_PK[3]));
				
				ComplexSelectGenerator.WhereStatement joinOnTemplateID = new ComplexSelectGenerator.WhereStatement(
						tabTemplate, SQLConstants.COL_TEMPLATE_ALL[SQLConstants.IDX_TEMPLATE_ALL_ID_HIGH],
						"=", tabParam, SQLConstants.COL_PROCESSMODELPARAMETER_PK[4]);
				joinOnTemplateID.andWith(new ComplexSelectGenerator.WhereStatement(
						tabTemplate, SQLConstants.COL_TEMPLATE_ALL[SQLConstants.IDX_TEMPLATE_ALL_ID_LOW],
						"=", tabParam, SQLConstants.COL_PROCESSMODELPARAMETER_PK[5]));
				
				// Combines the template id condition with the start-or-end node condition by AND
				// and attaches it to the parameter table.
				ComplexSelectGenerator.WhereStatement joinOn = new ComplexSelectGenerator.WhereStatement(joinOnTemplateID);
				joinOn.andWith(joinOnNodeID);
				
				tabParam.addWhereStatements(joinOn);
				
				ComplexSelectGenerator select = new ComplexSelectGenerator(tabTemplate, tabParam);
				stmt = con.prepareStatement(select.toString());
				stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_PARAMETER_NAMES);
				stmt.setLong(1, template.getID().getMostSignificantBits());
				stmt.setLong(2, template.getID().getLeastSignificantBits());
				rs = stmt.executeQuery();
				// Column 1 holds the access code, 2 the parameter name and 4 the node id. Only
				// activity-related access types become deletion candidates, keyed (access, node
				// id, name); the enum's equals can match at most one of them.
				while (rs.next()) {
					AccessType access = AccessType.valueOf(rs.getInt(1));
	
					// activity-related parameter
					for (AccessType activityRelatedAccess : AccessType.activityRelatedValues()) {
						if (access.equals(activityRelatedAccess)) { 
							Triple<AccessType, Integer, String> t = new Triple<>(access, rs.getInt(4), SQLTools.getString(rs, 2)); // access, node ID, parameter-name
							parametersToDelete.add(t);
						}
					}
				}
				rs = txMgr.close(rs);
				stmt = txMgr.close(stmt);
				
				// initialize or parameter stuff
				insParam = con.prepareStatement(SimpleQueryGenerator.generateInsert(sqlConstants.TABLE_PARAMETER, SQLConstants.COL_PROCESSMODELPARAMETER_ALL));
				// Fourteen shared statements for parameters and their child rows, filled by
				// insertOrUpdateParameter and executed after the loop.
				updParam = con.prepareStatement(SimpleQueryGenerator.generateUpdate(sqlConstants.TABLE_PARAMETER, SQLConstants.COL_PROCESSMODELPARAMETER_ALL, SQLConstants.COL_PROCESSMODELPARAMETER_PK));
				
				selParamConf = con.prepareStatement(SimpleQueryGenerator.generateSelect(
						sqlConstants.TABLE_PARAMETER_CONFIGURATION,
						SQLConstants.COL_PARAMETERCONFIGURATION_ID,
						SQLConstants.COL_PARAMETERCONFIGURATION_PARENT_ID));
				insParamConf = con.prepareStatement(SimpleQueryGenerator.generateInsert(
						sqlConstants.TABLE_PARAMETER_CONFIGURATION, 
						SQLConstants.COL_PARAMETERCONFIGURATION_ALL));
				updParamConf = con.prepareStatement(SimpleQueryGenerator.generateUpdate(
						sqlConstants.TABLE_PARAMETER_CONFIGURATION, 
						SQLConstants.COL_PARAMETERCONFIGURATION_ALL, 
						SQLConstants.COL_PARAMETERCONFIGURATION_PK));
				delParamConf = con.prepareStatement(SimpleQueryGenerator.generateDelete(
						sqlConstants.TABLE_PARAMETER_CONFIGURATION, 
						SQLConstants.COL_PARAMETERCONFIGURATION_PK));
				
				selParamPd = con.prepareStatement(SimpleQueryGenerator.generateSelect(
						sqlConstants.TABLE_PARAMETER_PLUGINS,
						SQLConstants.COL_PARAMETERPLUGINS_ID,
						SQLConstants.COL_PARAMETERPLUGINS_PARENT_ID));
				insParamPd = con.prepareStatement(SimpleQueryGenerator.generateInsert(
						sqlConstants.TABLE_PARAMETER_PLUGINS, 
						SQLConstants.COL_PARAMETERPLUGINS_ALL));
				updParamPd = con.prepareStatement(SimpleQueryGenerator.generateUpdate(
						sqlConstants.TABLE_PARAMETER_PLUGINS, 
						SQLConstants.COL_PARAMETERPLUGINS_ALL, 
						SQLConstants.COL_PARAMETERPLUGINS_PK));
				delParamPd = con.prepareStatement(SimpleQueryGenerator.generateDelete(
						sqlConstants.TABLE_PARAMETER_PLUGINS, 
						SQLConstants.COL_PARAMETERPLUGINS_PK));

				selParamUa = con.prepareStatement(SimpleQueryGenerator.generateSelect(
						sqlConstants.TABLE_PARAMETER_UA, 
						SQLConstants.COL_PARAMETERUA_PK,
						SQLConstants.COL_PARAMETERUA_PARENT_ID));
				insParamUa = con.prepareStatement(SimpleQueryGenerator.generateInsert(
						sqlConstants.TABLE_PARAMETER_UA, 
						SQLConstants.COL_PARAMETERUA_ALL));
				updParamUa = con.prepareStatement(SimpleQueryGenerator.generateUpdate(
						sqlConstants.TABLE_PARAMETER_UA, 
						SQLConstants.COL_PARAMETERUA_ALL, 
						SQLConstants.COL_PARAMETERUA_PK));
				delParamUa = con.prepareStatement(SimpleQueryGenerator.generateDelete(
						sqlConstants.TABLE_PARAMETER_UA,
						SQLConstants.COL_PARAMETERUA_PK));

				// insert or update existing parameters
				for (AccessType access : AccessType.activityRelatedValues()) {
					for (ProcessModelParameter param : template.getParameters(access)) {
						// determine node
						Node node;
						// READ parameters of the template belong to the start node, every other
						// activity-related access type to the end node; that node's id becomes
						// part of the parameter's key.
						if (access == AccessType.READ)
							node = template.getStartNode();
						else
							node = template.getEndNode();
						int nodeID = node.getID();
						
						// insert or update the parameter of the node
						insertOrUpdateParameter(param, access, false, false,
								template, node, con,
								insParam, updParam, selParamConf, insParamConf, updParamConf, delParamConf,
								selParamPd, insParamPd, updParamPd, delParamPd, selParamUa, insParamUa, updParamUa, delParamUa);

						// tag parameter as existing
						Triple<AccessType, Integer, String> t = new Triple<>(access, nodeID, param.getName());
						// Kept parameters are identified by the same (access, node id, name)
						// triple that filled the candidate set.
						parametersToDelete.remove(t);
					}					
				}
				// Parameter rows first, then configuration, plug-in and user attribute batches,
				// each executed once for all template parameters.
				insParam.executeBatch();
				insParam = txMgr.close(insParam);
				updParam.executeBatch();
				updParam = txMgr.close(updParam);
				
				selParamConf = txMgr.close(selParamConf);
				insParamConf.executeBatch();
				insParamConf = txMgr.close(insParamConf);
				updParamConf.executeBatch();
				updParamConf = txMgr.close(updParamConf);
				delParamConf.executeBatch();
				delParamConf = txMgr.close(delParamConf);
				
				selParamPd = txMgr.close(selParamPd);
				insParamPd.executeBatch();
				insParamPd = txMgr.close(insParamPd);
				updParamPd.executeBatch();
				updParamPd = txMgr.close(updParamPd);
				delParamPd.executeBatch();
				delParamPd = txMgr.close(delParamPd);
				
				selParamUa = txMgr.close(selParamUa);
				insParamUa.executeBatch();
				insParamUa = txMgr.close(insParamUa);
				updParamUa.executeBatch();
				updParamUa = txMgr.close(updParamUa);
				delParamUa.executeBatch();
				delParamUa = txMgr.close(delParamUa);

				// delete non-existing parameters
				stmt = con.prepareStatement(SimpleQueryGenerator.generateDelete(sqlConstants.TABLE_PARAMETER, SQLConstants.COL_PROCESSMODELPARAMETER_PK));
				// Leftover template parameters are deleted as non-indexed rows, matching the false
				// indexed flag used when they were written.
				for (Triple<AccessType, Integer, String> t : parametersToDelete) {
					stmt.setInt(1, t.getFirst().getCode());
					stmt.setString(2, t.getThird());
					stmt.setBoolean(3, false);
					stmt.setInt(4, t.getSecond());
					stmt.setLong(5, template.getID().getMostSignificantBits());
					stmt.setLong(6, template.getID().getLeastSignificantBits());
					stmt.addBatch();
				}
				stmt.executeBatch();
				stmt = txMgr.close(stmt);

				///////////
				// PLUGINS
				// fetch existing plugin entries
				stmt = con.prepareStatement(SimpleQueryGenerator.generateSelect(
						sqlConstants.TABLE_TEMPLATE_PLUGINS, 
						SQLConstants.COL_TEMPLATEPLUGINS_ID, 
						SQLConstants.COL_TEMPLATEPLUGINS_PARENT_ID));
				stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_PLUGIN_DATA);
				stmt.setLong(1, template.getID().getMostSignificantBits());
				stmt.setLong(2, template.getID().getLeastSignificantBits());
				rs = stmt.executeQuery();
				Set<Triple<String, String, String>> pluginsToDelete = new HashSet<>();
				// Template plug-in rows are keyed by data key, plug-in id, extension point and
				// template halves; stored triples are updated, others inserted.
				while (rs.next()) {
					Triple<String, String, String> t = new Triple<>(
							SQLTools.getString(rs, 1), SQLTools.getString(rs, 2), SQLTools.getString(rs, 3));
					pluginsToDelete.add(t);
				}
				rs = txMgr.close(rs);
				stmt = txMgr.close(stmt);
				
				// update and insert data
				stmt = con.prepareStatement(SimpleQueryGenerator.generateInsert(sqlConstants.TABLE_TEMPLATE_PLUGINS, SQLConstants.COL_TEMPLATEPLUGINS_ALL));
				stmt2 = con.prepareStatement(SimpleQueryGenerator.generateUpdate(sqlConstants.TABLE_TEMPLATE_PLUGINS, SQLConstants.COL_TEMPLATEPLUGINS_ALL, SQLConstants.COL_TEMPLATEPLUGINS_PK));
				
				for (Entry<String, Set<String>> pluginExtensionPoint : template.getSupportedPlugins().entrySet()) {
					for (String pluginID : pluginExtensionPoint.getValue()) {
						PluginData data = template.getPluginData(pluginID);
						Map<String, String> dataMap;
						
						if (data != null)
							dataMap = data.getPluginData();
						else {
							dataMap = new HashMap<>();
							dataMap.put(null, null);
						}
							
						for (Entry<String, String> dataRow : dataMap.entrySet()) {
							Triple<String, String, String> t = new Triple<>(
									dataRow.getKey(), pluginID, pluginExtensionPoint.getKey());
							// update?
							if (pluginsToDelete.remove(t)) {
								// An update binds data key, value, plug-in id, extension point and
								// template halves, then repeats the five key values at 7 to 11.
								stmt2.setString(1, dataRow.getKey());
								stmt2.setString(2, dataRow.getValue());
								stmt2.setString(3, pluginID);
								stmt2.setString(4, pluginExtensionPoint.getKey());
								stmt2.setLong(5, template.getID().getMostSignificantBits());
								stmt2.setLong(6, template.getID().getLeastSignificantBits());
								stmt2.setString(7, dataRow.getKey());
								stmt2.setString(8, pluginID);
								stmt2.setString(9, pluginExtensionPoint.getKey());
								stmt2.setLong(10, template.getID().getMostSignificantBits());
								stmt2.setLong(11, template.getID().getLeastSignificantBits());
								stmt2.addBatch();
							}
							// insert
							else {
								stmt.setString(1, dataRow.getKey());
								stmt.setString(2, dataRow.getValue());
								stmt.setString(3, pluginID);
								stmt.setString(4, pluginExtensionPoint.getKey());
								stmt.setLong(5, template.getID().getMostSignificantBits());
								stmt.setLong(6, template.getID().getLeastSignificantBits());
								stmt.addBatch();
							}
						}
					}
				}
				stmt.executeBatch();
				stmt = txMgr.close(stmt);
				stmt2.executeBatch();
				stmt2 = txMgr.close(stmt2);
				
				// delete obsolete plugin data
				stmt = con.prepareStatement(SimpleQueryGenerator.generateDelete(sqlConstants.TABLE_TEMPLATE_PLUGINS, SQLConstants.COL_TEMPLATEPLUGINS_PK));
				// Plug-in rows no longer in the model are deleted by their triple and the template
				// halves.
				for (Triple<String, String, String> t : pluginsToDelete) {
					stmt.setString(1, t.getFirst());
					stmt.setString(2, t.getSecond());
					stmt.setString(3, t.getThird());
					stmt.setLong(4, template.getID().getMostSignificantBits());
					stmt.setLong(5, template.getID().getLeastSignificantBits());
					stmt.addBatch();
				}
				stmt.executeBatch();
				stmt = txMgr.close(stmt);

				///////////////////
				// CONFIGURATION
				// fetch existing configuration entries
				Map<Integer, Set<String>> configurationsToDelete = new HashMap<>();
				
				// Stored configuration keys of the template, grouped by type code (column 1) with
				// the entry key in column 2.
				stmt = con.prepareStatement(SimpleQueryGenerator.generateSelect(sqlConstants.TABLE_TEMPLATE_CONFIGURATION, SQLConstants.COL_TEMPLATECONFIGURATION_ID, SQLConstants.COL_TEMPLATECONFIGURATION_PARENT_ID));
				stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_CONFIGURATION_ENTRY_NAMES);
				stmt.setLong(1, template.getID().getMostSignificantBits());
				stmt.setLong(2, template.getID().getLeastSignificantBits());
				rs = stmt.executeQuery();
				while (rs.next()) {
					if (!configurationsToDelete.containsKey(rs.getInt(1)))
						configurationsToDelete.put(rs.getInt(1), new HashSet<String>());
					configurationsToDelete.get(rs.getInt(1)).add(SQLTools.getString(rs, 2));
				}
				rs = txMgr.close(rs);
				stmt = txMgr.close(stmt);
				
				// prepare configuration data for storage
				Map<Integer, Map<String, String>> confValues = new HashMap<>();
				Map<Integer, Set<String>> fixedConfValues = new HashMap<>();

				// process configuration
				for (String entry : template.getConfiguration().getAllEntries()) {
					// Template configuration stores only literal values, one type code for the
					// normal configuration and one for the test configuration.
					String value = template.getConfiguration().getString(entry);
					int type = SQLConstants.CONFIGURATION_TYPE_CONFIGURATION_VALUE; // normal configuration
					if (!confValues.containsKey(type))
						confValues.put(type, new HashMap<String, String>());
					confValues.get(type).put(entry, value);
					if (!fixedConfValues.containsKey(type))
						fixedConfValues.put(type, new HashSet<String>());
					if (template.getConfiguration().isFixed(entry))
						fixedConfValues.get(type).add(entry);
				}

				// process test configuration
				for (String entry : template.getTestConfiguration().getAllEntries()) {
					String value = template.getTestConfiguration().getString(entry);
					int type = SQLConstants.CONFIGURATION_TYPE_TESTCONFIGURATION_VALUE; // test configuration
					if (!confValues.containsKey(type))
						confValues.put(type, new HashMap<String, String>());
					confValues.get(type).put(entry, value);
					if (!fixedConfValues.containsKey(type))
						fixedConfValues.put(type, new HashSet<String>());
					if (template.getTestConfiguration().isFixed(entry))
						fixedConfValues.get(type).add(entry);
				}

				// write data
				stmt = con.prepareStatement(SimpleQueryGenerator.generateInsert(sqlConstants.TABLE_TEMPLATE_CONFIGURATION, SQLConstants.COL_TEMPLATECONFIGURATION_ALL));
				stmt2 = con.prepareStatement(SimpleQueryGenerator.generateUpdate(sqlConstants.TABLE_TEMPLATE_CONFIGURATION, SQLConstants.COL_TEMPLATECONFIGURATION_ALL, SQLConstants.COL_TEMPLATECONFIGURATION_PK));
				// For each entry the stored key is protected from deletion, and a per-key
				// existence query on (template halves, type, key) chooses insert or update.
				for (Entry<Integer, Map<String, String>> entry : confValues.entrySet()) {
					for (Entry<String, String> data : entry.getValue().entrySet()) {
						// remove existing configuration entries from set
						if (configurationsToDelete.containsKey(entry.getKey()) && configurationsToDelete.get(entry.getKey()).contains(data.getKey()))
							configurationsToDelete.get(entry.getKey()).remove(data.getKey());

						// add data set
						boolean insertConf = !entryExists(con, sqlConstants.TABLE_TEMPLATE_CONFIGURATION, 
								SQLConstants.COL_TEMPLATECONFIGURATION_PK, 
								new ParameterList(new int[] { Types.BIGINT, Types.BIGINT, Types.INTEGER, Types.VARCHAR }, 
										new Object[] { template.getID().getMostSignificantBits(),
												template.getID().getLeastSignificantBits(), entry.getKey(), data.getKey() }));

						// insert-or-update-logic
						if (insertConf) {
							// Six values for an insert; an update binds the same six and repeats
							// the four key values at 7 to 10.
							stmt.setLong(1, template.getID().getMostSignificantBits());
							stmt.setLong(2, template.getID().getLeastSignificantBits());							
							stmt.setInt(3, entry.getKey());
							stmt.setString(4, data.getKey());
							stmt.setString(5, data.getValue());
							stmt.setBoolean(6, fixedConfValues.get(entry.getKey()).contains(data.getKey()));
							stmt.addBatch();
						}
						else {
							stmt2.setLong(1, template.getID().getMostSignificantBits());
							stmt2.setLong(2, template.getID().getLeastSignificantBits());							
							stmt2.setInt(3, entry.getKey());
							stmt2.setString(4, data.getKey());
							stmt2.setString(5, data.getValue());
							stmt2.setBoolean(6, fixedConfValues.get(entry.getKey()).contains(data.getKey()));
							// where ...
							stmt2.setLong(7, template.getID().getMostSignificantBits());
							stmt2.setLong(8, template.getID().getLeastSignificantBits());							
							stmt2.setInt(9, entry.getKey());
							stmt2.setString(10, data.getKey());
							stmt2.addBatch();
						}
					}
				}
				stmt.executeBatch();
				stmt = txMgr.close(stmt);
				stmt2.executeBatch();
				stmt2 = txMgr.close(stmt2);
				
				// delete obsolete configuration
				stmt = con.prepareStatement(SimpleQueryGenerator.generateDelete(sqlConstants.TABLE_TEMPLATE_CONFIGURATION, SQLConstants.COL_TEMPLATECONFIGURATION_PK));
				// Example: stored type T with {x, y}, model type T with {y}: (T, x) is deleted.
				for (Entry<Integer, Set<String>> entry : configurationsToDelete.entrySet()) {
					for (String dataKey : entry.getValue()) {
						stmt.setLong(1, template.getID().getMostSignificantBits());
						stmt.setLong(2, template.getID().getLeastSignificantBits());
						stmt.setInt(3, entry.getKey());
						stmt.setString(4, dataKey);
						stmt.addBatch();
					}
				}
				stmt.executeBatch();
				stmt = txMgr.close(stmt);

				///////////////////////////////
				// CONFIGURATION DESCRIPTION
				// fetch existing configuration description entries
				Set<String> confDescToDelete = new HashSet<>();
				// Stored configuration description entries of the template, identified by the
				// entry name in column 1.
				stmt = con.prepareStatement(SimpleQueryGenerator.generateSelect(sqlConstants.TABLE_TEMPLATE_CONFIGURATION_DESCRIPTION,
						SQLConstants.COL_TEMPLATECONFIGURATIONDESCRIPTION_ID,
						SQLConstants.COL_TEMPLATECONFIGURATIONDESCRIPTION_PARENT_ID));
				stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_CONFIGURATION_ENTRY_NAMES);
				stmt.setLong(1, template.getID().getMostSignificantBits());
				stmt.setLong(2, template.getID().getLeastSignificantBits());
				rs = stmt.executeQuery();
				while (rs.next())
					confDescToDelete.add(SQLTools.getString(rs, 1));
				rs = txMgr.close(rs);
				stmt = txMgr.close(stmt);
				
				// update/insert
				stmt = con.prepareStatement(SimpleQueryGenerator.generateInsert(sqlConstants.TABLE_TEMPLATE_CONFIGURATION_DESCRIPTION, SQLConstants.COL_TEMPLATECONFIGURATIONDESCRIPTION_ALL));
				stmt2 = con.prepareStatement(SimpleQueryGenerator.generateUpdate(sqlConstants.TABLE_TEMPLATE_CONFIGURATION_DESCRIPTION, SQLConstants.COL_TEMPLATECONFIGURATIONDESCRIPTION_ALL, SQLConstants.COL_TEMPLATECONFIGURATIONDESCRIPTION_PK));

				// Restriction, user attribute and plug-in statements for description entries are
				// prepared once and reused for every entry; their batches run after the loop.
				selCdResStmt = con.prepareStatement(SimpleQueryGenerator.generateSelect(sqlConstants.TABLE_TEMPLATE_CONFIGURATION_DESCRIPTION_RESTRICTION, SQLConstants.COL_TEMPLATECONFIGURATIONDESCRIPTIONRESTRICTION_ALL, SQLConstants.COL_TEMPLATECONFIGURATIONDESCRIPTIONRESTRICTION_PARENT_ID));
				selCdResStmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_CONFIGURATION_DESC_RESTRICTIONS);
				insCdResStmt = con.prepareStatement(SimpleQueryGenerator.generateInsert(sqlConstants.TABLE_TEMPLATE_CONFIGURATION_DESCRIPTION_RESTRICTION, SQLConstants.COL_TEMPLATECONFIGURATIONDESCRIPTIONRESTRICTION_ALL));
				delCdResStmt = con.prepareStatement(SimpleQueryGenerator.generateDelete(sqlConstants.TABLE_TEMPLATE_CONFIGURATION_DESCRIPTION_RESTRICTION, SQLConstants.COL_TEMPLATECONFIGURATIONDESCRIPTIONRESTRICTION_PK));
				
				selCdUa = con.prepareStatement(SimpleQueryGenerator.generateSelect(sqlConstants.TABLE_TEMPLATE_CONFIGURATION_DESCRIPTION_UA,
						SQLConstants.COL_TEMPLATECONFIGURATIONDESCRIPTIONUA_PK,
						SQLConstants.COL_TEMPLATECONFIGURATIONDESCRIPTIONUA_PARENT_ID));
				selCdUa.setFetchSize(SQLConstants.RS_FETCH_SIZE_USER_ATTRIBUTE_KEYS);
				insCdUa = con.prepareStatement(SimpleQueryGenerator.generateInsert(sqlConstants.TABLE_TEMPLATE_CONFIGURATION_DESCRIPTION_UA,
						SQLConstants.COL_TEMPLATECONFIGURATIONDESCRIPTIONUA_ALL));
				updCdUa = con.prepareStatement(SimpleQueryGenerator.generateUpdate(sqlConstants.TABLE_TEMPLATE_CONFIGURATION_DESCRIPTION_UA,
						SQLConstants.COL_TEMPLATECONFIGURATIONDESCRIPTIONUA_ALL,
						SQLConstants.COL_TEMPLATECONFIGURATIONDESCRIPTIONUA_PK));
				delCdUa = con.prepareStatement(SimpleQueryGenerator.generateDelete(sqlConstants.TABLE_TEMPLATE_CONFIGURATION_DESCRIPTION_UA,
						SQLConstants.COL_TEMPLATECONFIGURATIONDESCRIPTIONUA_PK));
				
				selCdPd = con.prepareStatement(SimpleQueryGenerator.generateSelect(sqlConstants.TABLE_TEMPLATE_CONFIGURATION_DESCRIPTION_PLUGINS,
						SQLConstants.COL_TEMPLATECONFIGURATIONDESCRIPTIONPLUGINS_PK,
						SQLConstants.COL_TEMPLATECONFIGURATIONDESCRIPTIONPLUGINS_PARENT_ID));
				selCdPd.setFetchSize(SQLConstants.RS_FETCH_SIZE_PLUGIN_DATA);
				insCdPd = con.prepareStatement(SimpleQueryGenerator.generateInsert(sqlConstants.TABLE_TEMPLATE_CONFIGURATION_DESCRIPTION_PLUGINS,
						SQLConstants.COL_TEMPLATECONFIGURATIONDESCRIPTIONPLUGINS_ALL));
				updCdPd = con.prepareStatement(SimpleQueryGenerator.generateUpdate(sqlConstants.TABLE_TEMPLATE_CONFIGURATION_DESCRIPTION_PLUGINS,
						SQLConstants.COL_TEMPLATECONFIGURATIONDESCRIPTIONPLUGINS_ALL,
						SQLConstants.COL_TEMPLATECONFIGURATIONDESCRIPTIONPLUGINS_PK));
				delCdPd = con.prepareStatement(SimpleQueryGenerator.generateDelete(sqlConstants.TABLE_TEMPLATE_CONFIGURATION_DESCRIPTION_PLUGINS,
						SQLConstants.COL_TEMPLATECONFIGURATIONDESCRIPTIONPLUGINS_PK));

				// update all configuration description entries
				for (Entry<String, ConfigurationDescription.ConfigurationEntry> confDescEntry : template.getConfigurationDescription().getEntries().entrySet()) {
					// A description entry is inserted when its map key was not stored. An update
					// identifies the row by template halves and the entry's name.
					boolean insertCD = !confDescToDelete.remove(confDescEntry.getKey());

					// insert or update
					// insert into conf-desc
					if (insertCD) {
						stmt.setLong(1, template.getID().getMostSignificantBits());
						stmt.setLong(2, template.getID().getLeastSignificantBits());
						stmt.setString(3, confDescEntry.getValue().getName());
						stmt.setString(4, confDescEntry.getValue().getDescription());
						stmt.setInt(5, confDescEntry.getValue().getDataType().getCode());
						stmt.setBoolean(6, confDescEntry.getValue().isOptional());
						stmt.addBatch();
					}
					// update conf-desc
					else {
						stmt2.setLong(1, template.getID().getMostSignificantBits());
						stmt2.setLong(2, template.getID().getLeastSignificantBits());
						stmt2.setString(3, confDescEntry.getValue().getName());
						stmt2.setString(4, confDescEntry.getValue().getDescription());
						stmt2.setInt(5, confDescEntry.getValue().getDataType().getCode());
						stmt2.setBoolean(6, confDescEntry.getValue().isOptional());
						// where ...
						stmt2.setLong(7, template.getID().getMostSignificantBits());
						stmt2.setLong(8, template.getID().getLeastSignificantBits());
						stmt2.setString(9, confDescEntry.getValue().getName());
						stmt2.addBatch();
					}

					// insert or update restrictions
					Set<String> restrictionsToDelete = new HashSet<>();
					// Stored restrictions are looked up only for an entry that already existed; a
					// new entry starts with none. The restriction text comes from column 4.
					// Restrictions are never updated: an unchanged text stays, a new one is
					// inserted, a vanished one deleted.
					if (!insertCD) {
						selCdResStmt.setLong(1, template.getID().getMostSignificantBits());
						selCdResStmt.setLong(2, template.getID().getLeastSignificantBits());
						rs = selCdResStmt.executeQuery();
						while (rs.next())
							restrictionsToDelete.add(SQLTools.getString(rs, 4));
						rs = txMgr.close(rs);
					}
					
					// Example: stored {r1, r2}, model {r2, r3}: r3 inserted, r1 deleted, r2
					// untouched.
					for (String restriction : confDescEntry.getValue().getRestrictions()) {
						if (!restrictionsToDelete.remove(restriction)) { // ... insert
							insCdResStmt.setLong(1, template.getID().getMostSignificantBits());
							insCdResStmt.setLong(2, template.getID().getLeastSignificantBits());
							insCdResStmt.setString(3, confDescEntry.getKey());
							insCdResStmt.setString(4, restriction);
							insCdResStmt.addBatch();
						}
						// else ... no changes here; nothing to do
					}
					
					// delete restrictions that do not exist anymore
					for (String restriction : restrictionsToDelete) {
						// The delete key is template halves, entry key and restriction text.
						delCdResStmt.setLong(1, template.getID().getMostSignificantBits());
						delCdResStmt.setLong(2, template.getID().getLeastSignificantBits());
						delCdResStmt.setString(3, confDescEntry.getKey());
						delCdResStmt.setString(4, restriction);
						delCdResStmt.addBatch();
					}

					////////////////////////////////////
					// USER ATTRIBUTES in CONF-DESC
					selCdUa.setLong(1, template.getID().getMostSignificantBits());
					selCdUa.setLong(2, template.getID().getLeastSignificantBits());
					selCdUa.setString(3, confDescEntry.getKey());
					// User attributes of each description entry are keyed by template halves,
					// entry key and attribute key; the attribute key comes from column 4 of the
					// select.
					rs = selCdUa.executeQuery();
					Set<String> userAttributesToDeleteConfDesc = new HashSet<>();
					while (rs.next())
						userAttributesToDeleteConfDesc.add(SQLTools.getString(rs, 4));
					rs = txMgr.close(rs); // closes ResultSet
					
					// update UAs in CONF-DESC
					for (Entry<String, String> ua : confDescEntry.getValue().getUserAttributes().entrySet()) {
						// Example: stored {a, b}, model {b, c}: b updated, c inserted, a deleted.
						if (!userAttributesToDeleteConfDesc.remove(ua.getKey())) {
							insCdUa.setLong(1, template.getID().getMostSignificantBits());
							insCdUa.setLong(2, template.getID().getLeastSignificantBits());
							insCdUa.setString(3, confDescEntry.getKey());
							insCdUa.setString(4, ua.getKey());
							insCdUa.setString(5, ua.getValue());
							insCdUa.addBatch();
						}
						else {
							updCdUa.setLong(1, template.getID().getMostSignificantBits());
							updCdUa.setLong(2, template.getID().getLeastSignificantBits());
							updCdUa.setString(3, confDescEntry.getKey());
							updCdUa.setString(4, ua.getKey());
							updCdUa.setString(5, ua.getValue());
							updCdUa.setLong(6, template.getID().getMostSignificantBits());
							updCdUa.setLong(7, template.getID().getLeastSignificantBits());
							updCdUa.setString(8, confDescEntry.getKey());
							updCdUa.setString(9, ua.getKey());
							updCdUa.addBatch();
						}
					}
					
					// delete UAs non-existing in structure
					for (String ua : userAttributesToDeleteConfDesc) {
						delCdUa.setLong(1, template.getID().getMostSignificantBits());
						delCdUa.setLong(2, template.getID().getLeastSignificantBits());
						delCdUa.setString(3, confDescEntry.getKey());
						delCdUa.setString(4, ua);
						delCdUa.addBatch();
					}

					////////////////////////////////////
					// PLUGINS in CONF-DESC
					selCdPd.setLong(1, template.getID().getMostSignificantBits());
					selCdPd.setLong(2, template.getID().getLeastSignificantBits());
					selCdPd.setString(3, confDescEntry.getKey());
					// Plug-ins of the entry use the (data key, plug-in id, extension point)
					// triple. The delete binds plug-in id, extension point and data key, in that
					// order, after the entry key.
					rs = selCdPd.executeQuery();
					Set<Triple<String, String, String>> pluginsToDeleteConfDesc = new HashSet<>();
					while (rs.next()) {
						Triple<String, String, String> t = new Triple<>(
								SQLTools.getString(rs, 1), SQLTools.getString(rs, 2), SQLTools.getString(rs, 3));
						pluginsToDeleteConfDesc.add(t);
					}
					rs = txMgr.close(rs); // closes ResultSet

					for (Entry<String, Set<String>> pluginExtensionPoint : confDescEntry.getValue().getSupportedPlugins().entrySet()) {
						for (String pluginID : pluginExtensionPoint.getValue()) {
							PluginData data = confDescEntry.getValue().getPluginData(pluginID);
							Map<String, String> dataMap;
							
							if (data != null)
								dataMap = data.getPluginData();
							else {
								dataMap = new HashMap<>();
								dataMap.put(null, null);
							}
							
							for (Entry<String, String> dataRow : dataMap.entrySet()) {
								Triple<String, String, String> t = new Triple<>(
										dataRow.getKey(), pluginID, pluginExtensionPoint.getKey());
								// Insert when the triple was not stored; an update repeats
								// template halves, entry key, plug-in id, extension point and data
								// key at 8 to 13.
								if (!pluginsToDeleteConfDesc.remove(t)) {
									insCdPd.setLong(1, template.getID().getMostSignificantBits());
									insCdPd.setLong(2, template.getID().getLeastSignificantBits());
									insCdPd.setString(3, confDescEntry.getKey());
									insCdPd.setString(4, pluginID);
									insCdPd.setString(5, pluginExtensionPoint.getKey());
									insCdPd.setString(6, dataRow.getKey());
									insCdPd.setString(7, dataRow.getValue());
									insCdPd.addBatch();
								}
								else {
									updCdPd.setLong(1, template.getID().getMostSignificantBits());
									updCdPd.setLong(2, template.getID().getLeastSignificantBits());
									updCdPd.setString(3, confDescEntry.getKey());
									updCdPd.setString(4, pluginID);
									updCdPd.setString(5, pluginExtensionPoint.getKey());
									updCdPd.setString(6, dataRow.getKey());
									updCdPd.setString(7, dataRow.getValue());
									updCdPd.setLong(8, template.getID().getMostSignificantBits());
									updCdPd.setLong(9, template.getID().getLeastSignificantBits());
									updCdPd.setString(10, confDescEntry.getKey());
									updCdPd.setString(11, pluginID);
									updCdPd.setString(12, pluginExtensionPoint.getKey());
									updCdPd.setString(13, dataRow.getKey());
									updCdPd.addBatch();
								}
							}
						}
					}
					
					// delete non-existing plugins
					for (Triple<String, String, String> pluginToDelete : pluginsToDeleteConfDesc) {
						delCdPd.setLong(1, template.getID().getMostSignificantBits());
						delCdPd.setLong(2, template.getID().getLeastSignificantBits());
						delCdPd.setString(3, confDescEntry.getKey());
						delCdPd.setString(4, pluginToDelete.getSecond());
						delCdPd.setString(5, pluginToDelete.getThird());
						delCdPd.setString(6, pluginToDelete.getFirst());
						delCdPd.addBatch();
					}
				}
				// Entry rows run before their restrictions, user attributes and plug-ins, so rows
				// for newly inserted entries exist when their child rows are written.
				stmt.executeBatch();
				stmt = txMgr.close(stmt);
				stmt2.executeBatch();
				stmt2 = txMgr.close(stmt2);
				
				selCdResStmt = txMgr.close(selCdResStmt);
				insCdResStmt.executeBatch();
				insCdResStmt = txMgr.close(insCdResStmt);
				delCdResStmt.executeBatch();
				delCdResStmt = txMgr.close(delCdResStmt);
				
				selCdUa = txMgr.close(selCdUa);
				insCdUa.executeBatch();
				insCdUa = txMgr.close(insCdUa);
				updCdUa.executeBatch();
				updCdUa = txMgr.close(updCdUa);
				delCdUa.executeBatch();
				delCdUa = txMgr.close(delCdUa);

				selCdPd = txMgr.close(selCdPd);
				insCdPd.executeBatch();
				insCdPd = txMgr.close(insCdPd);
				updCdPd.executeBatch();
				updCdPd = txMgr.close(updCdPd);
				delCdPd.executeBatch();
				delCdPd = txMgr.close(delCdPd);
				
				// delete non-existing conf-desc entries
				stmt = con.prepareStatement(SimpleQueryGenerator.generateDelete(sqlConstants.TABLE_TEMPLATE_CONFIGURATION_DESCRIPTION, SQLConstants.COL_TEMPLATECONFIGURATIONDESCRIPTION_PK));
				// Description entries absent from the model are deleted by template halves and
				// entry name.
				for (String confDesc : confDescToDelete) {
					stmt.setLong(1, template.getID().getMostSignificantBits());
					stmt.setLong(2, template.getID().getLeastSignificantBits());
					stmt.setString(3, confDesc);
					stmt.addBatch();
				}
				stmt.executeBatch();
				stmt = txMgr.close(stmt);
				
				// done
				txMgr.finishTransaction(stmt);
			}
			// close secondary statements here
			finally {
				// Closes every secondary statement, whether or not it was already closed on the
				// normal path; closeTransaction then handles rs and stmt.
				txMgr.closeQuietly(stmt2);
				txMgr.closeQuietly(insParam);
				txMgr.closeQuietly(updParam);
				txMgr.closeQuietly(selParamConf);
				txMgr.closeQuietly(insParamConf);
				txMgr.closeQuietly(updParamConf);
				txMgr.closeQuietly(delParamConf);
				txMgr.closeQuietly(selParamPd);
				txMgr.closeQuietly(insParamPd);
				txMgr.closeQuietly(updParamPd);
				txMgr.closeQuietly(delParamPd);
				txMgr.closeQuietly(selParamUa);
				txMgr.closeQuietly(insParamUa);
				txMgr.closeQuietly(updParamUa);
				txMgr.closeQuietly(delParamUa);
				txMgr.closeQuietly(selCdResStmt);
				txMgr.closeQuietly(insCdResStmt);
				txMgr.closeQuietly(delCdResStmt);
				txMgr.closeQuietly(selCdUa);
				txMgr.closeQuietly(insCdUa);
				txMgr.closeQuietly(updCdUa);
				txMgr.closeQuietly(delCdUa);
				txMgr.closeQuietly(selCdPd);
				txMgr.closeQuietly(insCdPd);
				txMgr.closeQuietly(updCdPd);
				txMgr.closeQuietly(delCdPd);
				
				// close primary statements here
				txMgr.closeTransaction(rs, stmt);
			}
		}
		catch (SQLException e) {
			throw new DataSourceException("SQLException", e);
		}

		logger.finer("SQLHelpWrite.insertOrUpdateTemplate() exit");
	}

   // Writes a template status row, inserting it when absent and updating it otherwise.
   public void insertOrUpdateTemplateStatus(TemplateStatus templateStatus) throws DataSourceException {
      // The status row is keyed by the template UUID halves; 24 values follow, and an update
      // appends the key at 25 and 26. Most flags and comments are written twice, once for the
      // false and once for the true argument of their getter, into neighbouring columns.
      logger.finer("SQLHelpWrite.insertOrUpdateTemplateStatus() entry");

      ExtendedConnection con = null;
      PreparedStatement stmt = null;
      try {
         con = txMgr.startTransaction(false);
         try {
            // Existence is checked on the template id alone, so each template has at most one
            // status row.
            boolean insert = !entryExists(con, sqlConstants.TABLE_TEMPLATESTATUS, SQLConstants.COL_TEMPLATESTATUS_PK, new SQLHelp.ParameterList(new int[] {Types.BIGINT, Types.BIGINT}, new Object[] {templateStatus.getTemplateID().getMostSignificantBits(), templateStatus.getTemplateID().getLeastSignificantBits()}));
            if (insert) {
               stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateInsert(sqlConstants.TABLE_TEMPLATESTATUS, SQLConstants.COL_TEMPLATESTATUS_ALL));
            }
            else {
               stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateUpdate(sqlConstants.TABLE_TEMPLATESTATUS, SQLConstants.COL_TEMPLATESTATUS_ALL, SQLConstants.COL_TEMPLATESTATUS_PK));
            }

            stmt.setLong(1, templateStatus.getTemplateID().getMostSignificantBits());
            stmt.setLong(2, templateStatus.getTemplateID().getLeastSignificantBits());
            // Build-time state and sub process usage are stored by their codes, bound as long
            // values.
            stmt.setLong(3, templateStatus.getBuildtimeState().getCode());
            stmt.setLong(4, templateStatus.getUsageAsSubprocess().getCode());
            stmt.setBoolean(5, templateStatus.isTopLevelUsable());
            stmt.setBoolean(6, templateStatus.isDerivable());
            stmt.setString(7, templateStatus.getDerivableComment());
            // Each outdated, instantiable, migratable and changeable flag is asked with false and
            // then with true. The four comment getters below follow the same pairing.
            stmt.setBoolean(8, templateStatus.isOutdated(false));
            stmt.setBoolean(9, templateStatus.isOutdated(true));
            stmt.setBoolean(10, templateStatus.isInstantiable(false));
            stmt.setBoolean(11, templateStatus.isInstantiable(true));
            stmt.setBoolean(12, templateStatus.areInstancesMigratableTo(false));
            stmt.setBoolean(13, templateStatus.areInstancesMigratableTo(true));
            stmt.setBoolean(14, templateStatus.areInstancesChangeable(false));
            stmt.setBoolean(15, templateStatus.areInstancesChangeable(true));
            stmt.setString(16, templateStatus.getOutdatedComment(false));
            stmt.setString(17, templateStatus.getOutdatedComment(true));
            stmt.setString(18, templateStatus.getInstantiableComment(false));
            stmt.setString(19, templateStatus.getInstantiableComment(true));
            stmt.setString(20, templateStatus.getInstancesMigratableToComment(false));
            stmt.setString(21, templateStatus.getInstancesMigratableToComment(true));
            stmt.setString(22, templateStatus.getInstancesChangeableComment(false));
            stmt.setString(23, templateStatus.getInstancesChangeableComment(true));
            stmt.setString(24, templateStatus.getStarterRule());

            // An update repeats the template id halves at 25 and 26.
            if (!insert) {
               stmt.setLong(25, templateStatus.getTemplateID().getMostSignificantBits());
               stmt.setLong(26, templateStatus.getTemplateID().getLeastSignificantBits());
            }

            stmt.execute();

            // Zero affected rows is raised as a failure.
            if (stmt.getUpdateCount() == 0) {
               String msg = String.format("%s of template status %s failed.", (insert ? "Insert" : "Update"), templateStatus.getTemplateID());
               throw new DataSourceException(msg);
            }
            txMgr.finishTransaction(stmt);
         }
         finally {
            txMgr.closeTransaction(stmt);
         }
      }
      catch (SQLException e) {
         throw new DataSourceException("SQLException", e);
      }
      logger.finer("SQLHelpWrite.insertOrUpdateTemplateStatus() exit");
   }


    // /////////////////////////////////////
    // insert instances
    // /////////////////////////////////////

    public void insertOrUpdateInstance(ExecutableInstance instance, TemplateStorage templateStorage, boolean storeTemplate) throws DataSourceException {
        // Writes an executable instance in one txMgr transaction. It may store the instance's
        // template first, then writes the basic row, user attributes, plug-ins, callback URIs,
        // parent process reference, node instance data, runtime manager URIs, enquiries and LWP
        // instance ids. Last, it moves status and lock rows to a changed instance id. With a
        // tracker, storeTemplate false and an already stored instance, only what the tracker
        // reports as changed is written, and the tracked changes are cleared afterwards. Instance
        // rows are keyed by the log id, while the instance id may change between calls.
        logger.finer("SQLHelpWrite.insertOrUpdateInstance() entry");

        ExtendedConnection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        PreparedStatement insertStmt = null;
        PreparedStatement updateStmt = null;
        PreparedStatement deleteStmt = null;
        try {
            con = txMgr.startTransaction(false);
            try {
                // store the template if necessary
                if (storeTemplate) {
                    // A template is written only for a modified instance. An id known under any of
                    // the four template kinds is updated through insertOrUpdateTemplate; an
                    // unknown one is created through the template storage.
                    if (instance.isModified()) {
                        // The four kind masks are combined by bitwise OR into one filter value.
                        Set<UUID> allTemplateIDs = templateStorage.getAllTemplateIDs(
                            TemplateManager.TemplateKind.NORMAL.getMask() | TemplateManager.TemplateKind.EMBEDDED.getMask() | TemplateManager.TemplateKind.INSTANCE_SPECIFIC.getMask()
                                | TemplateManager.TemplateKind.EMBEDDED_MODIFIED.getMask());
                        if (allTemplateIDs.contains(instance.getTemplate().getID())) {
                            // template exists, but has been updated
                            insertOrUpdateTemplate(instance.getTemplate());
                        } else {
                            // new template, needs to be inserted
                            templateStorage.createTemplate(instance.getTemplate(), null);
                        }
                    }
                }

                // Incremental writing through the tracker is only considered when the template is
                // not stored in the same call.
                boolean isBufferedInstanceManager = !storeTemplate && instance instanceof ExecutableInstancePropertyTracker;
                // The primary key is the log ID split into its two 64-bit halves, one BIGINT each.
                boolean isNewInstance = !entryExists(con, SQLConstants.TABLE_INSTANCE, SQLConstants.COL_INSTANCE_PK, new SQLHelp.ParameterList(new int[] {
                    Types.BIGINT, Types.BIGINT
                }, new Object[] {
                    instance.getLogID().getMostSignificantBits(), instance.getLogID().getLeastSignificantBits()
                }));

                UUID oldInstanceID = null;
                if (!isNewInstance) {
                    // Reads the stored row to learn the previous instance id from columns 3 and 4.
                    // That id decides at the end whether status and lock rows must be re-keyed.
                    stmt = con.prepareStatement(writeConstants.SQL_INST_FIND);
                    // 2, also potentially detect that there is more than one
                    stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_ENTITY_EXISTS);

                    stmt.setLong(1, instance.getLogID().getMostSignificantBits());
                    stmt.setLong(2, instance.getLogID().getLeastSignificantBits());
                    rs = stmt.executeQuery();

                    // The result of next() is not checked; entryExists has just confirmed the row.
                    rs.next();
                    oldInstanceID = new UUID(rs.getLong(3), rs.getLong(4));

                    rs = txMgr.close(rs);
                    stmt = txMgr.close(stmt);
                }

                // //////////////////////////////////////////////////////
                // Insert or update basic instance
                // //////////////////////////////////////////////////////
                ExecutableInstancePropertyTracker tracker = null;
                // only an existing instance is written incrementally via its tracker
                if (isBufferedInstanceManager && !isNewInstance) {
                    // A new instance is always written in full, even with a tracker, because
                    // incremental writing needs the existing rows.
                    tracker = (ExecutableInstancePropertyTracker) instance;
                }

                // With a tracker, only the name column is rewritten, and only if the name changed.
                // Otherwise the basic instance row is not touched at all.
                if (tracker != null
                    && tracker.getChangedProperties().contains(ExecutableInstancePropertyTracker.ExecutableInstanceProperty.INSTANCE_NAME)) {
                    stmt = con.prepareStatement(writeConstants.SQL_INST_NAME_UPDATE);
                    stmt.setString(1, instance.getName());
                    stmt.setLong(2, instance.getLogID().getMostSignificantBits());
                    stmt.setLong(3, instance.getLogID().getLeastSignificantBits());
                    stmt.execute();
                    if (stmt.getUpdateCount() == 0) {
                        String msg = String.format("%s of instance with id %s (logID %s) failed.", isNewInstance ? "Insert" : "Update", instance.getID(), instance.getLogID());
                        throw new DataSourceException(msg);
                    }
                    stmt = txMgr.close(stmt);
                } else if (tracker == null) {
                    // ein komplettes Insert

                    if (isNewInstance) {
                        // insert
                        stmt = con.prepareStatement(writeConstants.SQL_INST_INSERT);
                    } else {
                        // update
                        stmt = con.prepareStatement(writeConstants.SQL_INST_UPDATE);
                    }
                    // Full write of 22 values: log id and instance id halves, initiator agent with
                    // optional session id, modified flag, name, creation time, supervisor agent,
                    // optional base template id, template id, and the log and instance ids as
                    // text. An update appends the log id at 23 and 24.
                    stmt.setLong(1, instance.getLogID().getMostSignificantBits());
                    stmt.setLong(2, instance.getLogID().getLeastSignificantBits());
                    stmt.setLong(3, instance.getID().getMostSignificantBits());
                    stmt.setLong(4, instance.getID().getLeastSignificantBits());
                    stmt.setLong(5, instance.getInitiatorAgent().getAgentID());
                    stmt.setString(6, instance.getInitiatorAgent().getAgentUserName());
                    stmt.setLong(7, instance.getInitiatorAgent().getOrgPositionID());
                    stmt.setString(8, instance.getInitiatorAgent().getOrgPositionName());
                    // A missing session id is written as NULL VARCHAR.
                    if (null != instance.getInitiatorAgent().getUserSessionID()) {
                        stmt.setString(9, instance.getInitiatorAgent().getUserSessionID());
                    } else {
                        stmt.setNull(9, Types.VARCHAR);
                    }
                    stmt.setBoolean(10, instance.isModified());
                    stmt.setString(11, instance.getName());
                    stmt.setLong(12, instance.getCreationTime());
                    stmt.setLong(13, instance.getSupervisorAgent().getAgentID());
                    stmt.setString(14, instance.getSupervisorAgent().getAgentUserName());
                    stmt.setLong(15, instance.getSupervisorAgent().getOrgPositionID());
                    stmt.setString(16, instance.getSupervisorAgent().getOrgPositionName());

                    // A missing base template id is written as two NULL BIGINTs.
                    if (instance.getBaseTemplateID() == null) {
                        stmt.setNull(17, Types.BIGINT);
                        stmt.setNull(18, Types.BIGINT);
                    } else {
                        stmt.setLong(17, instance.getBaseTemplateID().getMostSignificantBits());
                        stmt.setLong(18, instance.getBaseTemplateID().getLeastSignificantBits());
                    }

                    stmt.setLong(19, instance.getTemplate().getID().getMostSignificantBits());
                    stmt.setLong(20, instance.getTemplate().getID().getLeastSignificantBits());
                    stmt.setString(21, instance.getLogID().toString());
                    stmt.setString(22, instance.getID().toString());

                    // arguments for the update
                    if (!isNewInstance) {
                        stmt.setLong(23, instance.getLogID().getMostSignificantBits());
                        stmt.setLong(24, instance.getLogID().getLeastSignificantBits());
                    }
                    stmt.execute();
                    // For the basic row a zero update count is only logged as severe and the
                    // method continues, unlike most other writes here, which throw.
                    if (stmt.getUpdateCount() == 0) {
                        String msg = String.format("%s of basic instance data with id %s (logID %s)" + "had an update count of 0. Trying to continue.", isNewInstance ? "Insert" : "Update", instance.getID(),
                            instance.getLogID());
                        logger.severe(msg);
                    }
                    stmt = txMgr.close(stmt);
                }

                // load present user attributes
                if (tracker == null || tracker.getChangedProperties().contains(ExecutableInstancePropertyTracker.ExecutableInstanceProperty.USER_ATTRIBUTES)) {
                    // User attributes are reconciled when there is no tracker or the tracker lists
                    // USER_ATTRIBUTES. Stored keys not in the model are deleted, and the delete
                    // statement is only prepared when something is left.
                    stmt = con.prepareStatement(writeConstants.SQL_INST_FIND_UA);
                    stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_USER_ATTRIBUTE_KEYS);
                    stmt.setLong(1, instance.getLogID().getMostSignificantBits());
                    stmt.setLong(2, instance.getLogID().getLeastSignificantBits());
                    rs = stmt.executeQuery();

                    Set<String> userAttributesToDelete = new HashSet<String>();
                    while (rs.next()) {
                        userAttributesToDelete.add(SQLTools.getString(rs, 1));
                    }
                    rs = txMgr.close(rs);
                    stmt = txMgr.close(stmt);

                    insertStmt = con.prepareStatement(writeConstants.SQL_INST_INSERT_UA);
                    updateStmt = con.prepareStatement(writeConstants.SQL_INST_UPDATE_UA);
                    // write, as in, the user attributes are not going to be necessary for later,
                    // we just write them now
                    for (Map.Entry<String, String> ua : instance.getUserAttributes().entrySet()) {
                        // Example: stored {a, b}, instance {b, c}: b updated, c inserted, a
                        // deleted.
                        if (!userAttributesToDelete.remove(ua.getKey())) {
                            insertStmt.setLong(1, instance.getLogID().getMostSignificantBits());
                            insertStmt.setLong(2, instance.getLogID().getLeastSignificantBits());
                            insertStmt.setString(3, ua.getKey());
                            insertStmt.setString(4, ua.getValue());
                            insertStmt.addBatch();
                        } else {
                            updateStmt.setLong(1, instance.getLogID().getMostSignificantBits());
                            updateStmt.setLong(2, instance.getLogID().getLeastSignificantBits());
                            updateStmt.setString(3, ua.getKey());
                            updateStmt.setString(4, ua.getValue());

                            updateStmt.setLong(5, instance.getLogID().getMostSignificantBits());
                            updateStmt.setLong(6, instance.getLogID().getLeastSignificantBits());
                            updateStmt.setString(7, ua.getKey());
                            updateStmt.addBatch();
                        }
                    }
                    insertStmt.executeBatch();
                    insertStmt = txMgr.close(insertStmt);

                    updateStmt.executeBatch();
                    updateStmt = txMgr.close(updateStmt);

                    if (!userAttributesToDelete.isEmpty()) {
                        deleteStmt = con.prepareStatement(writeConstants.SQL_INST_DELETE_UA);

                        for (String ua : userAttributesToDelete) {
                            deleteStmt.setLong(1, instance.getLogID().getMostSignificantBits());
                            deleteStmt.setLong(2, instance.getLogID().getLeastSignificantBits());
                            deleteStmt.setString(3, ua);
                            deleteStmt.addBatch();
                        }
                        deleteStmt.executeBatch();
                        deleteStmt = txMgr.close(deleteStmt);
                    }
                } // if

                // //////////////////////////////////////////////////////
                // Insert or update plugin data
                // //////////////////////////////////////////////////////
                if (tracker == null || tracker.getChangedProperties().contains(ExecutableInstancePropertyTracker.ExecutableInstanceProperty.PLUGIN_DATA)) {
                    // Plug-in data follows the same rule: always written without a tracker, and
                    // only if PLUGIN_DATA changed with one.
                    stmt = con.prepareStatement(writeConstants.SQL_INST_FIND_PLUGINS);
                    stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_PLUGIN_DATA);
                    stmt.setLong(1, instance.getLogID().getMostSignificantBits());
                    stmt.setLong(2, instance.getLogID().getLeastSignificantBits());
                    rs = stmt.executeQuery();

                    Set<Triple<String, String, String>> pluginsToDelete = new HashSet<Triple<String, String, String>>();
                    while (rs.next()) {
                        Triple<String, String, String> t = new Triple<String, String, String>(SQLTools.getString(rs, 1), SQLTools.getString(rs, 2), SQLTools.getString(rs, 3));
                        pluginsToDelete.add(t);
                    }

                    rs = txMgr.close(rs);
                    stmt = txMgr.close(stmt);

                    insertStmt = con.prepareStatement(writeConstants.SQL_INST_INSERT_PLUGINS);
                    updateStmt = con.prepareStatement(writeConstants.SQL_INST_UPDATE_PLUGINS);

                    // write, as in, the plugin data is not going to be necessary for later,
                    // we just write it now
                    for (Map.Entry<String, Set<String>> pluginExtensionPoint : instance.getSupportedPlugins().entrySet()) {
                        for (String pluginID : pluginExtensionPoint.getValue()) {
                            PluginData data = instance.getPluginData(pluginID);
                            Map<String, String> dataMap;
                            if (data != null) {
                                dataMap = data.getPluginData();
                            } else {
                                // put null entry only
                                dataMap = new HashMap<String, String>();
                                dataMap.put(null, null);
                            }

                            for (Map.Entry<String, String> dataRow : dataMap.entrySet()) {
                                Triple<String, String, String> t = new Triple<String, String, String>(dataRow.getKey(), pluginID, pluginExtensionPoint.getKey());

                                // Triples are (data key, plug-in id, extension point). A stored
                                // triple is updated by its key and the log id halves; any other is
                                // inserted.
                                if (!pluginsToDelete.remove(t)) {
                                    // build new entries
                                    insertStmt.setString(1, dataRow.getKey());
                                    insertStmt.setString(2, dataRow.getValue());
                                    insertStmt.setString(3, pluginID);
                                    insertStmt.setString(4, pluginExtensionPoint.getKey());
                                    insertStmt.setLong(5, instance.getLogID().getMostSignificantBits());
                                    insertStmt.setLong(6, instance.getLogID().getLeastSignificantBits());
                                    insertStmt.addBatch();
                                } else {
                                    updateStmt.setString(1, dataRow.getKey());
                                    updateStmt.setString(2, dataRow.getValue());
                                    updateStmt.setString(3, pluginID);
                                    updateStmt.setString(4, pluginExtensionPoint.getKey());
                                    updateStmt.setLong(5, instance.getLogID().getMostSignificantBits());
                                    updateStmt.setLong(6, instance.getLogID().getLeastSignificantBits());
                                    updateStmt.setString(7, dataRow.getKey());
                                    updateStmt.setString(8, pluginID);
                                    updateStmt.setString(9, pluginExtensionPoint.getKey());
                                    updateStmt.setLong(10, instance.getLogID().getMostSignificantBits());
                                    updateStmt.setLong(11, instance.getLogID().getLeastSignificantBits());
                                    updateStmt.addBatch();
                                }
                            }
                        }
                    }
                    insertStmt.executeBatch();
                    insertStmt = txMgr.close(insertStmt);

                    updateStmt.executeBatch();
                    updateStmt = txMgr.close(updateStmt);

                    // delete plugin data, that is not valid anymore
                    if (!pluginsToDelete.isEmpty()) {
                        // Stored plug-in rows the instance no longer has are deleted by triple and
                        // log id.
                        deleteStmt = con.prepareStatement(writeConstants.SQL_INST_DEL_PLUGINS);
                        for (Triple<String, String, String> pluginToDelete : pluginsToDelete) {
                            deleteStmt.setString(1, pluginToDelete.getFirst());
                            deleteStmt.setString(2, pluginToDelete.getSecond());
                            deleteStmt.setString(3, pluginToDelete.getThird());
                            deleteStmt.setLong(4, instance.getLogID().getMostSignificantBits());
                            deleteStmt.setLong(5, instance.getLogID().getLeastSignificantBits());
                            deleteStmt.addBatch();
                        }
                        deleteStmt.executeBatch();
                        deleteStmt = txMgr.close(deleteStmt);
                    }
                } // if

                // //////////////////////////////////////////////////////
                // Insert or update callback URIs
                // //////////////////////////////////////////////////////
                if (tracker == null || tracker.getChangedProperties().contains(ExecutableInstancePropertyTracker.ExecutableInstanceProperty.INSTANCE_STATE_LISTENER)) {

                    // Callback URIs are compared in string form. A URI is its own key, so there is
                    // nothing to update: stored ones are kept, new ones inserted, the rest
                    // deleted. Example: stored {u1, u2} with instance [u2, u3] inserts u3 and
                    // deletes u1. A null or empty array deletes every stored URI.
                    Set<String> urisToDelete = new HashSet<String>();
                    stmt = con.prepareStatement(writeConstants.SQL_INST_CALLBACK_URIS_FIND);
                    stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_URIS);
                    stmt.setLong(1, instance.getLogID().getMostSignificantBits());
                    stmt.setLong(2, instance.getLogID().getLeastSignificantBits());
                    rs = stmt.executeQuery();
                    while (rs.next()) {
                        urisToDelete.add(SQLTools.getString(rs, 1));
                    }

                    rs = txMgr.close(rs);
                    stmt = txMgr.close(stmt);

                    // insert the callback URIs
                    URI[] uris = instance.getInstanceStateListener();
                    // Without URIs no insert statement is prepared, but the delete step below
                    // still runs.
                    if (uris != null && uris.length > 0) {
                        stmt = con.prepareStatement(writeConstants.SQL_INST_CALLBACK_URIS_INSERT);
                        for (URI uri : uris) {
                            // URIs already stored are kept, only new ones are inserted
                            boolean insertURI = !urisToDelete.remove(uri.toString());

                            if (insertURI) {
                                stmt.setLong(1, instance.getLogID().getMostSignificantBits());
                                stmt.setLong(2, instance.getLogID().getLeastSignificantBits());
                                stmt.setString(3, uri.toString());
                                stmt.addBatch();
                            }
                        }

                        stmt.executeBatch();
                        stmt = txMgr.close(stmt);
                    }

                    // delete remaining and not used URIs from the database
                    if (!urisToDelete.isEmpty()) {
                        stmt = con.prepareStatement(writeConstants.SQL_INST_CALLBACK_URIS_DELETE);
                        for (String uri : urisToDelete) {
                            stmt.setLong(1, instance.getLogID().getMostSignificantBits());
                            stmt.setLong(2, instance.getLogID().getLeastSignificantBits());
                            stmt.setString(3, uri);
                            stmt.addBatch();
                        }
                        stmt.executeBatch();
                        stmt = txMgr.close(stmt);
                    }
                } // if

                // //////////////////////////////////////////////////////
                // Insert or update EBP global instance reference
                // //////////////////////////////////////////////////////
                if (tracker == null) {
                    // The parent process reference is written in full, in its own txMgr
                    // transaction, and only when no tracker is used.
                    insertOrUpdateEBPInstanceReference(instance);
                }

                // //////////////////////////////////////////////////////
                // Insert or update node instances
                // //////////////////////////////////////////////////////

                Set<Node> allNodes = instance.getTemplate().getNodes();

                if (tracker != null) {

                    // Incremental path: only the node instance rows of nodes the tracker lists as
                    // changed are fetched, through an IN list formatted into the SQL text. Node
                    // ids are integers, so nodes 3 and 7 give the list 3, 7. Rows are updated in
                    // place through the updatable ResultSet.
                    Set<Integer> nodes = tracker.getChangedNodes();
                    if (nodes.size() > 0) {
                        // Only reached with at least one changed node, so the IN list is never
                        // empty.
                        String query = String.format(writeConstants.SQL_INST_NODE_FIND_IN, StringTools.join(", ", nodes.toArray()));
                        stmt = con.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
                        stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_FILTERED_NODE_INSTANCES);
                        stmt.setLong(1, instance.getLogID().getMostSignificantBits());
                        stmt.setLong(2, instance.getLogID().getLeastSignificantBits());
                        rs = stmt.executeQuery();

                        while (rs.next()) {
                            int nodeID = rs.getInt(SQLConstants.COL_NODEINSTANCEDATA_PK[2]);

                            Set<ExecutableInstancePropertyTracker.ExecutableInstanceNodeProperty> changedProperties = tracker.getChangedNodeProperties(nodeID);
                            // A node without recorded properties is skipped. A row is written back
                            // only when writeNodeInstanceData reports a change.
                            if (changedProperties != null) {
                                if (writeNodeInstanceData(rs, false, instance, nodeID)) {
                                    rs.updateRow();
                                }
                            } // else, empty map (ok) or null, so we have no information acquired at all
                        }

                        rs = txMgr.close(rs);
                        stmt = txMgr.close(stmt);
                    }

                } else {
                    // take all nodes, as we do not have anything else
                    Set<Integer> nodes = new HashSet<Integer>();
                    // Full path: every template node id is expected. Rows of nodes no longer in
                    // the template are deleted through the ResultSet, the others updated, and ids
                    // without a row inserted afterwards.
                    for (Node node : allNodes) {
                        nodes.add(node.getID());
                    }

                    stmt = con.prepareStatement(writeConstants.SQL_INST_NODE_FIND, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
                    stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_NODE_INSTANCES);
                    stmt.setLong(1, instance.getLogID().getMostSignificantBits());
                    stmt.setLong(2, instance.getLogID().getLeastSignificantBits());
                    rs = stmt.executeQuery();

                    // check, which node instances exist
                    while (rs.next()) {
                        int nodeID = rs.getInt(SQLConstants.COL_NODEINSTANCEDATA_PK[2]);

                        // remove tests existence and marks the id as handled in one step, so after
                        // the loop nodes holds only ids that need a new row.
                        boolean nodeStillExists = nodes.remove(nodeID);
                        if (!nodeStillExists) {
                            rs.deleteRow();
                            continue;
                        }

                        // write, as in, the data is not going to be necessary for later,
                        // we just write it now
                        if (writeNodeInstanceData(rs, false, instance, nodeID)) {
                            rs.updateRow();
                        }
                    } // while

                    // if we have new entries, insert them
                    for (int nodeID : nodes) {
                        // On the insert row the key columns are set first, then
                        // writeNodeInstanceData with insert true fills every other column.
                        rs.moveToInsertRow();
                        rs.updateLong(SQLConstants.COL_NODEINSTANCEDATA_PK[0], instance.getLogID().getMostSignificantBits());
                        rs.updateLong(SQLConstants.COL_NODEINSTANCEDATA_PK[1], instance.getLogID().getLeastSignificantBits());
                        rs.updateInt(SQLConstants.COL_NODEINSTANCEDATA_PK[2], nodeID);
                        writeNodeInstanceData(rs, true, instance, nodeID);
                        rs.insertRow();
                    } // for

                    // restore cursor position of ResultSet
                    rs.moveToCurrentRow();

                    rs = txMgr.close(rs);
                    stmt = txMgr.close(stmt);
                } // else

                // //////////////////////////////////////////////////////
                // Insert or update runtime manager URIs
                // //////////////////////////////////////////////////////

                if (tracker != null) {

                    Set<Integer> nodes = new HashSet<Integer>();
                    // Only nodes whose changed properties include ASSIGNED_RUNTIME_MANAGER are
                    // reconciled.
                    for (Node node : allNodes) {
                        Set<ExecutableInstancePropertyTracker.ExecutableInstanceNodeProperty> props = tracker.getChangedNodeProperties(node.getID());
                        if (props != null && props.contains(ExecutableInstancePropertyTracker.ExecutableInstanceNodeProperty.ASSIGNED_RUNTIME_MANAGER)) {
                            nodes.add(node.getID());
                        }
                    }

                    if (nodes.size() > 0) {

                        String query = String.format(writeConstants.SQL_INST_NODE_RUNTIME_URIS_FIND_IN_NODES, StringTools.join(", ", nodes.toArray()));
                        stmt = con.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);

                        stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_URIS);
                        stmt.setLong(1, instance.getLogID().getMostSignificantBits());
                        stmt.setLong(2, instance.getLogID().getLeastSignificantBits());
                        rs = stmt.executeQuery();

                        // Whether the driver granted an updatable ResultSet decides how rows are
                        // changed: through deleteRow and insertRow on the ResultSet, or through
                        // the delete and insert batches.
                        boolean isUpdatable = rs.getConcurrency() == ResultSet.CONCUR_UPDATABLE;

                        boolean more = rs.next();

                        insertStmt = con.prepareStatement(writeConstants.SQL_INST_NODE_RUNTIME_URIS_INSERT);
                        deleteStmt = con.prepareStatement(writeConstants.SQL_INST_NODE_RUNTIME_URIS_DELETE);

                        // Rows are handled in groups of equal node id, which needs the query to
                        // return them sorted by node id. For each group the node's assigned URIs
                        // form a set: a stored URI found in it is kept, any other is deleted, and
                        // URIs left in the set are inserted. Example: stored (2, a), (2, b), (5,
                        // c) with node 2 assigned {b, d} and node 5 none deletes a and c, keeps b
                        // and inserts d.
                        while (more) {
                            int nodeID = rs.getInt(SQLConstants.COL_NODEINSTANCEDATARUNTIMEMANAGERURIS_ALL[2]);
                            nodes.remove(nodeID); // done

                            Set<URI> rtmUris = new HashSet<URI>();
                            URI[] uris = instance.getAssignedRuntimeManager(nodeID);
                            if (uris != null) {
                                for (URI uri : instance.getAssignedRuntimeManager(nodeID)) {
                                    rtmUris.add(uri);
                                }
                            }

                            // remove the URI from the set and mark it to be deleted, if it does not
                            // appear in the linked node
                            int nextNodeID = Integer.MIN_VALUE;
                            // Inner loop over the rows of one node. It ends when the next row
                            // belongs to another node or there is none. A smaller next node id
                            // also ends the outer loop, so rows out of ascending order are not
                            // processed.
                            while (true) {
                                boolean delete = false;

                                URI uri = URI.create(rs.getString(SQLConstants.COL_NODEINSTANCEDATARUNTIMEMANAGERURIS_ALL[3]));
                                if (!rtmUris.remove(uri)) {
                                    delete = true;
                                }

                                if (delete) {
                                    if (isUpdatable) {
                                        rs.deleteRow();
                                    } else {
                                        deleteStmt.setLong(1, instance.getLogID().getMostSignificantBits());
                                        deleteStmt.setLong(2, instance.getLogID().getLeastSignificantBits());
                                        deleteStmt.setInt(3, nodeID);
                                        deleteStmt.setString(4, rs.getString(SQLConstants.COL_NODEINSTANCEDATARUNTIMEMANAGERURIS_ALL[3]));
                                        deleteStmt.addBatch();
                                    }
                                }

                                more = rs.next();
                                // nextNodeID is only read when another row exists; otherwise it
                                // keeps the sentinel and the group ends.
                                if (more) {
                                    nextNodeID = rs.getInt(SQLConstants.COL_NODEINSTANCEDATARUNTIMEMANAGERURIS_ALL[2]);

                                    // prevent skipping and thus not terminating
                                    if (nextNodeID < nodeID) {
                                        // it is sorted
                                        more = false;
                                    }

                                }

                                if (!(more && nextNodeID == nodeID)) {
                                    break;
                                }
                            }

                            // Inserts the node's assigned URIs that no stored row matched.
                            insertRemainingRTMURIs(instance, rs, insertStmt, isUpdatable, nodeID, rtmUris);

                            if (isUpdatable) {
                                rs.moveToCurrentRow();
                            }
                        }

                        // delete remaining URIs
                        deleteStmt.executeBatch();
                        deleteStmt = txMgr.close(deleteStmt);

                        // now insert missing URIs
                        for (int nodeID : nodes) {
                            // Changed nodes that had no stored row get all their assigned URIs
                            // inserted.
                            Set<URI> rtmUris = new HashSet<URI>();
                            URI[] uris = instance.getAssignedRuntimeManager(nodeID);
                            if (uris != null) {
                                for (URI uri : instance.getAssignedRuntimeManager(nodeID)) {
                                    rtmUris.add(uri);
                                }
                            }
                            insertRemainingRTMURIs(instance, rs, insertStmt, isUpdatable, nodeID, rtmUris);
                        }

                        // finally insert all URIs
                        insertStmt.executeBatch();
                        insertStmt = txMgr.close(insertStmt);

                        rs = txMgr.close(rs);
                        stmt = txMgr.close(stmt);
                    } // if

                } else {
                    // no tracker: process the runtime manager URIs of all nodes

                    Set<Integer> nodes = new HashSet<Integer>();
                    for (Node node : allNodes) {
                        nodes.add(node.getID());
                    }

                    // Without a tracker every stored runtime manager URI of the instance is read.
                    // Rows of nodes that left the template are deleted whatever their URI.
                    stmt = con.prepareStatement(writeConstants.SQL_INST_NODE_RUNTIME_URIS_FIND, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
                    stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_URIS);
                    stmt.setLong(1, instance.getLogID().getMostSignificantBits());
                    stmt.setLong(2, instance.getLogID().getLeastSignificantBits());

                    rs = stmt.executeQuery();

                    boolean isUpdatable = rs.getConcurrency() == ResultSet.CONCUR_UPDATABLE;

                    boolean more = rs.next();

                    insertStmt = con.prepareStatement(writeConstants.SQL_INST_NODE_RUNTIME_URIS_INSERT);
                    deleteStmt = con.prepareStatement(writeConstants.SQL_INST_NODE_RUNTIME_URIS_DELETE);
                    while (more) {
                        int nodeID = rs.getInt(SQLConstants.COL_NODEINSTANCEDATARUNTIMEMANAGERURIS_ALL[2]);

                        Set<URI> rtmUris = new HashSet<URI>();
                        URI[] uris = instance.getAssignedRuntimeManager(nodeID);
                        if (uris != null) {
                            for (URI uri : instance.getAssignedRuntimeManager(nodeID)) {
                                rtmUris.add(uri);
                            }
                        }

                        // contains rather than remove: the id is removed only after the node's
                        // group is done, so the ids left at the end are nodes with no stored URI.
                        boolean nodeStillExists = nodes.contains(nodeID);

                        int nextNodeID = Integer.MIN_VALUE;

                        while (true) {

                            boolean delete = false;
                            // A node that left the template loses every URI row, without looking
                            // at the instance's assignments.
                            if (!nodeStillExists) {
                                delete = true;
                            } else {
                                URI uri = URI.create(rs.getString(SQLConstants.COL_NODEINSTANCEDATARUNTIMEMANAGERURIS_ALL[3]));

                                if (!rtmUris.remove(uri)) {
                                    delete = true;
                                }
                            }
                            if (delete) {
                                if (isUpdatable) {
                                    rs.deleteRow();
                                } else {
                                    deleteStmt.setLong(1, instance.getLogID().getMostSignificantBits());
                                    deleteStmt.setLong(2, instance.getLogID().getLeastSignificantBits());
                                    deleteStmt.setInt(3, nodeID);
                                    deleteStmt.setString(4, rs.getString(SQLConstants.COL_NODEINSTANCEDATARUNTIMEMANAGERURIS_ALL[3]));
                                    deleteStmt.addBatch();
                                }
                            }

                            more = rs.next();
                            if (more) {
                                nextNodeID = rs.getInt(SQLConstants.COL_NODEINSTANCEDATARUNTIMEMANAGERURIS_ALL[2]);

                                if (nextNodeID < nodeID) {
                                    // it is sorted
                                    more = false;
                                }
                            }

                            if (!(more && nextNodeID == nodeID)) {
                                break;
                            }
                        }

                        insertRemainingRTMURIs(instance, rs, insertStmt, isUpdatable, nodeID, rtmUris);

                        if (isUpdatable) {
                            rs.moveToCurrentRow();
                        }

                        nodes.remove(nodeID);
                    } // while

                    // delete remaining URIs
                    deleteStmt.executeBatch();
                    deleteStmt = txMgr.close(deleteStmt);

                    // now insert missing URIs
                    for (int nodeID : nodes) {
                        // Nodes without stored rows get every assigned URI inserted, inline rather
                        // than through insertRemainingRTMURIs.
                        URI[] uris = instance.getAssignedRuntimeManager(nodeID);
                        if (uris != null) {
                            for (URI uri : uris) {
                                if (isUpdatable) {
                                    rs.moveToInsertRow();
                                    rs.updateLong(SQLConstants.COL_NODEINSTANCEDATARUNTIMEMANAGERURIS_ALL[0], instance.getLogID().getMostSignificantBits());
                                    rs.updateLong(SQLConstants.COL_NODEINSTANCEDATARUNTIMEMANAGERURIS_ALL[1], instance.getLogID().getLeastSignificantBits());
                                    rs.updateInt(SQLConstants.COL_NODEINSTANCEDATARUNTIMEMANAGERURIS_ALL[2], nodeID);
                                    rs.updateString(SQLConstants.COL_NODEINSTANCEDATARUNTIMEMANAGERURIS_ALL[3], uri.toString());
                                    rs.insertRow();
                                } else {
                                    insertStmt.setLong(1, instance.getLogID().getMostSignificantBits());
                                    insertStmt.setLong(2, instance.getLogID().getLeastSignificantBits());
                                    insertStmt.setInt(3, nodeID);
                                    insertStmt.setString(4, uri.toString());
                                    insertStmt.addBatch();
                                }
                            }

                            if (isUpdatable) {
                                rs.moveToCurrentRow();
                            }
                        }
                    }

                    // finally insert all URIs
                    insertStmt.executeBatch();
                    insertStmt = txMgr.close(insertStmt);

                    rs = txMgr.close(rs);
                    stmt = txMgr.close(stmt);
                }

                // //////////////////////////////////////////////////////
                // Insert or update enquiry data
                // //////////////////////////////////////////////////////
                insertOrUpdateEnquiries(con, instance, tracker);

                // //////////////////////////////////////////////////////
                // Insert or update LWP instances
                // //////////////////////////////////////////////////////
                boolean lwpInstanceUpdateSkip = canSkipUpdateForNodeInstanceProperty(tracker, ExecutableInstancePropertyTracker.ExecutableInstanceNodeProperty.LWP_INSTANCE_ID);

                // With a tracker, LWP instance ids are rewritten only if some changed node lists
                // LWP_INSTANCE_ID; without a tracker they are always rewritten.
                if (!lwpInstanceUpdateSkip) {
                    // all LWP are stored in a nested map for fast access
                    // structure: Map: nodeID -> (Map: iteration -> (LWP Instance ID)(list index))
                    Map<Integer, Map<Integer, List<UUID>>> nodeLwpInstIds = new HashMap<Integer, Map<Integer, List<UUID>>>();

                    for (Node node : allNodes) {
                        int nodeId = node.getID();
                        // Iterations 0 up to the node's current iteration are collected, and empty
                        // or missing lists are left out, so they produce no rows. Example:
                        // iteration 2 collects the lists for 0, 1 and 2.
                        int iteration = instance.getNodeIteration(nodeId);

                        Map<Integer, List<UUID>> itMap = new HashMap<Integer, List<UUID>>();
                        nodeLwpInstIds.put(nodeId, itMap);
                        for (int i = 0; iteration >= i; ++i) {
                            List<UUID> currIter = instance.getNodeLWPInstanceID(nodeId, i);
                            if (null != currIter && 0 < currIter.size()) {
                                itMap.put(i, currIter);
                            } // if
                        } // for
                    } // for

                    // Rows are expected sorted by node id and grouped by iteration within a node.
                    // Each group is matched by position against the model list for that node and
                    // iteration.
                    stmt = con.prepareStatement(writeConstants.SQL_INST_LWP_FIND, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
                    stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_INSTANCE_LWP_IDS);
                    stmt.setLong(1, instance.getLogID().getMostSignificantBits());
                    stmt.setLong(2, instance.getLogID().getLeastSignificantBits());
                    rs = stmt.executeQuery();

                    boolean isUpdatable = rs.getConcurrency() == ResultSet.CONCUR_UPDATABLE;

                    boolean more = rs.next();

                    insertStmt = con.prepareStatement(writeConstants.SQL_INST_LWP_INSERT);
                    updateStmt = con.prepareStatement(writeConstants.SQL_INST_LWP_UPDATE);
                    deleteStmt = con.prepareStatement(writeConstants.SQL_INST_LWP_DELETE);

                    // loop over all LWP instances in the database
                    while (more) {
                        int nodeID = rs.getInt(SQLConstants.COL_LWPINSTANCE_ALL[SQLConstants.IDX_LWPINSTANCE_ALL_NODE_ID]);
                        int iteration = rs.getInt(SQLConstants.COL_LWPINSTANCE_ALL[SQLConstants.IDX_LWPINSTANCE_ALL_ITERATION]);
                        // listIndex is the position in the model list that the next stored row of
                        // the group is mapped to.
                        int listIndex = 0;

                        // current list of LWP instances by node and iteration
                        List<UUID> currIt = null;
                        // A node or iteration missing from the map leaves currIt null, which marks
                        // every stored row of the group for deletion.
                        if (nodeLwpInstIds.containsKey(nodeID) && nodeLwpInstIds.get(nodeID).containsKey(iteration)) {
                            currIt = nodeLwpInstIds.get(nodeID).get(iteration);
                        } // if

                        int nextNodeID = Integer.MIN_VALUE;
                        int nextIteration = Integer.MIN_VALUE;

                        // loop over all LWP instance of the current iteration/node
                        while (true) {
                            // No model list for this node and iteration: the stored row is
                            // deleted.
                            if (null == currIt) {
                                // delete LWP instance
                                if (isUpdatable) {
                                    rs.deleteRow();
                                } else {
                                    deleteStmt.setLong(1, instance.getLogID().getMostSignificantBits());
                                    deleteStmt.setLong(2, instance.getLogID().getLeastSignificantBits());
                                    deleteStmt.setInt(3, nodeID);
                                    deleteStmt.setInt(4, iteration);
                                    deleteStmt.setInt(5, rs.getInt(SQLConstants.COL_LWPINSTANCE_ALL[SQLConstants.IDX_LWPINSTANCE_ALL_LIST_INDEX]));
                                    deleteStmt.addBatch();
                                } // else
                            } else {
                                // more LWP in DB as in ExecutableInstance object
                                if (listIndex >= currIt.size()) {
                                    // delete remaining instance // delete LWP instance
                                    if (isUpdatable) {
                                        rs.deleteRow();
                                    } else {
                                        deleteStmt.setLong(1, instance.getLogID().getMostSignificantBits());
                                        deleteStmt.setLong(2, instance.getLogID().getLeastSignificantBits());
                                        deleteStmt.setInt(3, nodeID);
                                        deleteStmt.setInt(4, iteration);
                                        deleteStmt.setInt(5, rs.getInt(SQLConstants.COL_LWPINSTANCE_ALL[SQLConstants.IDX_LWPINSTANCE_ALL_LIST_INDEX]));
                                        deleteStmt.addBatch();
                                    } // else updatable
                                } else { // more in DB, update this one
                                    // Stored rows are mapped in stored order to consecutive list
                                    // positions; each mapped row gets the position as its new list
                                    // index and the list's UUID. This happens either in the
                                    // ResultSet or by a batch update that finds the row by its
                                    // stored index. Rows beyond the list length are deleted.
                                    // Example: list [u1, u2, u3] over stored indices 0 and 1
                                    // updates them to u1 and u2; u3 is inserted at 2 after the
                                    // group.
                                    if (isUpdatable) {
                                        if (writeLWPInstance(rs, false, instance, nodeID, iteration, listIndex, currIt.get(listIndex))) {
                                            rs.updateRow();
                                        }
                                    } else { // update LWP instance
                                        UUID lwpInstanceID = currIt.get(listIndex);
                                        updateStmt.setInt(1, listIndex);
                                        updateStmt.setLong(2, lwpInstanceID.getMostSignificantBits());
                                        updateStmt.setLong(3, lwpInstanceID.getLeastSignificantBits());
                                        updateStmt.setLong(4, instance.getLogID().getMostSignificantBits());
                                        updateStmt.setLong(5, instance.getLogID().getLeastSignificantBits());
                                        updateStmt.setInt(6, nodeID);
                                        updateStmt.setInt(7, iteration);
                                        updateStmt.setInt(8, rs.getInt(SQLConstants.COL_LWPINSTANCE_ALL[SQLConstants.IDX_LWPINSTANCE_ALL_LIST_INDEX]));
                                        updateStmt.addBatch();
                                    }

                                    // done with current LWP instance in instance object
                                    ++listIndex;
                                } // else more in DB
                            } // else no instance was returned from instance object

                            // Advances the cursor and ends the group when node or iteration
                            // changes. A smaller node id also ends the outer loop.
                            more = rs.next();
                            if (more) {
                                nextNodeID = rs.getInt(SQLConstants.COL_LWPINSTANCE_ALL[SQLConstants.IDX_LWPINSTANCE_ALL_NODE_ID]);
                                nextIteration = rs.getInt(SQLConstants.COL_LWPINSTANCE_ALL[SQLConstants.IDX_LWPINSTANCE_ALL_ITERATION]);

                                // prevent skipping and thus not terminating
                                if (nextNodeID < nodeID) {
                                    // it is sorted
                                    more = false;
                                } // if
                            } // if

                            // has more, but changed node?
                            if (!(more && nextNodeID == nodeID && nextIteration == iteration)) {
                                break;
                            } // if
                        } // while -- loop over all LWP instance of the current iteration/node

                        // insert remaining LWP instances
                        if (null != currIt) {
                            // List entries beyond the stored rows are appended with their
                            // positions. Then the node/iteration pair is removed from the map, so
                            // the final pass sees only pairs with no stored row.
                            for (; listIndex < currIt.size(); ++listIndex) {
                                if (isUpdatable) {
                                    rs.moveToInsertRow();
                                    rs.updateLong(SQLConstants.COL_LWPINSTANCE_ALL[SQLConstants.IDX_LWPINSTANCE_ALL_INSTANCE_LOG_ID_HIGH], instance.getLogID().getMostSignificantBits());
                                    rs.updateLong(SQLConstants.COL_LWPINSTANCE_ALL[SQLConstants.IDX_LWPINSTANCE_ALL_INSTANCE_LOG_ID_LOW], instance.getLogID().getLeastSignificantBits());
                                    rs.updateInt(SQLConstants.COL_LWPINSTANCE_ALL[SQLConstants.IDX_LWPINSTANCE_ALL_NODE_ID], nodeID);
                                    rs.updateInt(SQLConstants.COL_LWPINSTANCE_ALL[SQLConstants.IDX_LWPINSTANCE_ALL_ITERATION], iteration);
                                    writeLWPInstance(rs, true, instance, nodeID, iteration, listIndex, currIt.get(listIndex));
                                    rs.insertRow();
                                } else {
                                    UUID lwpInstId = currIt.get(listIndex);
                                    insertStmt.setLong(1, instance.getLogID().getMostSignificantBits());
                                    insertStmt.setLong(2, instance.getLogID().getLeastSignificantBits());
                                    insertStmt.setInt(3, nodeID);
                                    insertStmt.setInt(4, iteration);
                                    insertStmt.setInt(5, listIndex);
                                    insertStmt.setLong(6, lwpInstId.getMostSignificantBits());
                                    insertStmt.setLong(7, lwpInstId.getLeastSignificantBits());
                                    insertStmt.addBatch();
                                }
                            }

                            if (isUpdatable) {
                                rs.moveToCurrentRow();
                            }

                            // remove the iteration from the stored iterations and
                            // potentially remove the node as well
                            Map<Integer, List<UUID>> itMap = nodeLwpInstIds.get(nodeID);
                            // A node whose iterations have all been handled is dropped from the
                            // map altogether.
                            itMap.remove(iteration);
                            if (0 >= itMap.size()) {
                                nodeLwpInstIds.remove(nodeID);
                            }
                        } // if
                    } // while -- loop over all LWP instances in the database

                    // finally insert all other LWP instances,
                    // which are not mapped yet to a database entry

                    // update the batches
                    insertStmt.executeBatch();
                    insertStmt = txMgr.close(insertStmt);
                    updateStmt.executeBatch();
                    updateStmt = txMgr.close(updateStmt);
                    deleteStmt.executeBatch();
                    deleteStmt = txMgr.close(deleteStmt);

                    // A fresh insert statement replaces the one just closed, for the
                    // node/iteration pairs that had no stored row at all.
                    insertStmt = con.prepareStatement(writeConstants.SQL_INST_LWP_INSERT);

                    for (Map.Entry<Integer, Map<Integer, List<UUID>>> nodeEntry : nodeLwpInstIds.entrySet()) {
                        int nodeId = nodeEntry.getKey();

                        for (Map.Entry<Integer, List<UUID>> itEntry : nodeEntry.getValue().entrySet()) {
                            int iteration = itEntry.getKey();

                            List<UUID> currIt = itEntry.getValue();
                            for (int listIndex = 0; listIndex < currIt.size(); ++listIndex) {
                                if (isUpdatable) {
                                    rs.moveToInsertRow();
                                    rs.updateLong(SQLConstants.COL_LWPINSTANCE_ALL[SQLConstants.IDX_LWPINSTANCE_ALL_INSTANCE_LOG_ID_HIGH], instance.getLogID().getMostSignificantBits());
                                    rs.updateLong(SQLConstants.COL_LWPINSTANCE_ALL[SQLConstants.IDX_LWPINSTANCE_ALL_INSTANCE_LOG_ID_LOW], instance.getLogID().getLeastSignificantBits());
                                    rs.updateInt(SQLConstants.COL_LWPINSTANCE_ALL[SQLConstants.IDX_LWPINSTANCE_ALL_NODE_ID], nodeId);
                                    rs.updateInt(SQLConstants.COL_LWPINSTANCE_ALL[SQLConstants.IDX_LWPINSTANCE_ALL_ITERATION], iteration);
                                    writeLWPInstance(rs, true, instance, nodeId, iteration, listIndex, currIt.get(listIndex));
                                    rs.insertRow();
                                } else {
                                    UUID lwpInstanceID = currIt.get(listIndex);
                                    insertStmt.setLong(1, instance.getLogID().getMostSignificantBits());
                                    insertStmt.setLong(2, instance.getLogID().getLeastSignificantBits());
                                    insertStmt.setLong(3, nodeId);
                                    insertStmt.setLong(4, iteration);
                                    insertStmt.setLong(5, listIndex);
                                    insertStmt.setLong(6, lwpInstanceID.getMostSignificantBits());
                                    insertStmt.setLong(7, lwpInstanceID.getLeastSignificantBits());
                                    insertStmt.addBatch();
                                }
                            } // for listIndex

                            if (isUpdatable) {
                                rs.moveToCurrentRow();
                            }
                        } // for iterations
                    } // for nodes

                    insertStmt.executeBatch();
                    insertStmt = txMgr.close(insertStmt);
                    rs = txMgr.close(rs);
                    stmt = txMgr.close(stmt);
                } // if

                // When the instance id changed since the last write, status and lock rows are
                // moved from the old id to the new one, because both are keyed by instance id, not
                // log id.
                if (!isNewInstance) {
                    if (!oldInstanceID.equals(instance.getID())) {
                        stmt = con.prepareStatement(writeConstants.SQL_INST_STATUS_UPDATE);
                        stmt.setLong(1, instance.getID().getMostSignificantBits());
                        stmt.setLong(2, instance.getID().getLeastSignificantBits());
                        stmt.setLong(3, oldInstanceID.getMostSignificantBits());
                        stmt.setLong(4, oldInstanceID.getLeastSignificantBits());
                        stmt.execute();
                        stmt = txMgr.close(stmt);

                        stmt = con.prepareStatement(writeConstants.SQL_INST_LOCK_UPDATE);
                        stmt.setLong(1, instance.getID().getMostSignificantBits());
                        stmt.setLong(2, instance.getID().getLeastSignificantBits());
                        stmt.setLong(3, oldInstanceID.getMostSignificantBits());
                        stmt.setLong(4, oldInstanceID.getLeastSignificantBits());
                        stmt.execute();
                        stmt = txMgr.close(stmt);
                    }
                }

                if (null != tracker) {
                    // Cleared only after every write above has run. An exception in any of them
                    // skips this line and leaves the changes recorded.
                    tracker.clearChangedProperties();
                }

                txMgr.finishTransaction();
            } finally {
                // Statements that may still be open after an exception are closed quietly before
                // the transaction is closed.
                txMgr.closeQuietly(insertStmt);
                txMgr.closeQuietly(updateStmt);
                txMgr.closeQuietly(deleteStmt);

                txMgr.closeTransaction(rs, stmt);
            }
        } catch (SQLException e) {
            throw new DataSourceException("SQLException", e);
        }

        logger.finer("SQLHelpWrite.insertOrUpdateInstance() exit");
    }

    /** Write node instance attributes to a ResultSet. If the row is being inserted into the
     * DB, all fields are written (the return value is meaningless since we can't detect if
     * a field has not been filled yet). Otherwise only changed fields are updated (the
     * return value is true if any fields were updated, false otherwise). */
    private boolean writeNodeInstanceData(ResultSet rs, boolean insert, ExecutableInstance inst, int nodeID) throws SQLException {
        // Compares each column with the instance's value and rewrites only those that differ,
        // unless insert is true. An unknown iteration or state (IllegalArgumentException from the
        // instance) is written as NULL, and so is a missing execution mode or performing agent.
        // These cases always count as a change, even when the column already holds NULL, so such
        // rows are always written back.
        logger.finest("SQLHelpWrite.writeNodeInstanceData() entry");

        boolean changed = false;

        // iteration
        try {
            // An IllegalArgumentException from the instance marks the iteration as unknown and
            // leads to NULL below.
            int iteration = inst.getNodeIteration(nodeID);
            if (insert || rs.getInt(SQLConstants.COL_NODEINSTANCEDATA_ALL[SQLConstants.IDX_NODEINSTANCEDATA_ALL_ITERATION]) != iteration) {
                rs.updateInt(SQLConstants.COL_NODEINSTANCEDATA_ALL[SQLConstants.IDX_NODEINSTANCEDATA_ALL_ITERATION], iteration);
                changed = true;
            }
        } catch (IllegalArgumentException iae) {
            rs.updateNull(SQLConstants.COL_NODEINSTANCEDATA_ALL[SQLConstants.IDX_NODEINSTANCEDATA_ALL_ITERATION]);
            changed = true;
        }

        // execution mode
        ProcessConstants.ExecutionMode em = inst.getExecutionMode(nodeID);
        // The execution mode is compared by its code.
        if (em != null) {
            if (insert || rs.getInt(SQLConstants.COL_NODEINSTANCEDATA_ALL[SQLConstants.IDX_NODEINSTANCEDATA_ALL_EXECUTION_MODE]) != em.getCode()) {
                rs.updateInt(SQLConstants.COL_NODEINSTANCEDATA_ALL[SQLConstants.IDX_NODEINSTANCEDATA_ALL_EXECUTION_MODE], em.getCode());
                changed = true;
            }
        } else {
            if (inst.getNodeState(nodeID) == ProcessConstants.NodeState.NS_COMPLETED) {
                logger.warning("Setting execution mode to null even though node completed!");
            }
            rs.updateNull(SQLConstants.COL_NODEINSTANCEDATA_ALL[SQLConstants.IDX_NODEINSTANCEDATA_ALL_EXECUTION_MODE]);
            changed = true;
        }

        // state
        try {
            // The state is compared by its code; an unknown state becomes NULL.
            ProcessConstants.NodeState state = inst.getNodeState(nodeID);
            if (insert || rs.getInt(SQLConstants.COL_NODEINSTANCEDATA_ALL[SQLConstants.IDX_NODEINSTANCEDATA_ALL_STATE]) != state.getCode()) {
                rs.updateInt(SQLConstants.COL_NODEINSTANCEDATA_ALL[SQLConstants.IDX_NODEINSTANCEDATA_ALL_STATE], state.getCode());
                changed = true;
            }
        } catch (IllegalArgumentException iae) {
            rs.updateNull(SQLConstants.COL_NODEINSTANCEDATA_ALL[SQLConstants.IDX_NODEINSTANCEDATA_ALL_STATE]);
            changed = true;
        }

        // performing agent
        QualifiedAgent qa;
        // Failure to get the performing agent is treated as having none.
        try {
            qa = inst.getPerformingAgent(nodeID);
        } catch (IllegalArgumentException iae) {
            qa = null;
        }
        // The agent is spread over five columns, each compared separately; names and session id
        // are compared as strings through StringTools.equal.
        if (qa != null) {
            if (insert || rs.getLong(SQLConstants.COL_NODEINSTANCEDATA_ALL[SQLConstants.IDX_NODEINSTANCEDATA_ALL_AGENT_ID]) != qa.getAgentID()) {
                rs.updateLong(SQLConstants.COL_NODEINSTANCEDATA_ALL[SQLConstants.IDX_NODEINSTANCEDATA_ALL_AGENT_ID], qa.getAgentID());
                changed = true;
            }
            if (insert || !StringTools.equal(SQLTools.getString(rs, SQLConstants.COL_NODEINSTANCEDATA_ALL[SQLConstants.IDX_NODEINSTANCEDATA_ALL_AGENT_NAME]), qa.getAgentUserName())) {
                rs.updateString(SQLConstants.COL_NODEINSTANCEDATA_ALL[SQLConstants.IDX_NODEINSTANCEDATA_ALL_AGENT_NAME], qa.getAgentUserName());
                changed = true;
            }
            if (insert || rs.getLong(SQLConstants.COL_NODEINSTANCEDATA_ALL[SQLConstants.IDX_NODEINSTANCEDATA_ALL_ORG_POS_ID]) != qa.getOrgPositionID()) {
                rs.updateLong(SQLConstants.COL_NODEINSTANCEDATA_ALL[SQLConstants.IDX_NODEINSTANCEDATA_ALL_ORG_POS_ID], qa.getOrgPositionID());
                changed = true;
            }
            if (insert || !StringTools.equal(SQLTools.getString(rs, SQLConstants.COL_NODEINSTANCEDATA_ALL[SQLConstants.IDX_NODEINSTANCEDATA_ALL_ORG_POS_NAME]), qa.getOrgPositionName())) {
                rs.updateString(SQLConstants.COL_NODEINSTANCEDATA_ALL[SQLConstants.IDX_NODEINSTANCEDATA_ALL_ORG_POS_NAME], qa.getOrgPositionName());
                changed = true;
            }
            if (insert || !StringTools.equal(SQLTools.getString(rs, SQLConstants.COL_NODEINSTANCEDATA_ALL[SQLConstants.IDX_NODEINSTANCEDATA_ALL_USER_SESSION_ID], null), qa.getUserSessionID())) {
                rs.updateString(SQLConstants.COL_NODEINSTANCEDATA_ALL[SQLConstants.IDX_NODEINSTANCEDATA_ALL_USER_SESSION_ID], qa.getUserSessionID());
                changed = true;
            }
        } else {
            // Without an agent all five agent columns are set to NULL. A completed node only adds
            // a warning; the NULLs are still written.
            if (inst.getNodeState(nodeID) == ProcessConstants.NodeState.NS_COMPLETED) {
                logger.warning("Setting agent to null even though node completed!");
            }
            rs.updateNull(SQLConstants.COL_NODEINSTANCEDATA_ALL[SQLConstants.IDX_NODEINSTANCEDATA_ALL_AGENT_ID]);
            rs.updateNull(SQLConstants.COL_NODEINSTANCEDATA_ALL[SQLConstants.IDX_NODEINSTANCEDATA_ALL_AGENT_NAME]);
            rs.updateNull(SQLConstants.COL_NODEINSTANCEDATA_ALL[SQLConstants.IDX_NODEINSTANCEDATA_ALL_ORG_POS_ID]);
            rs.updateNull(SQLConstants.COL_NODEINSTANCEDATA_ALL[SQLConstants.IDX_NODEINSTANCEDATA_ALL_ORG_POS_NAME]);
            rs.updateNull(SQLConstants.COL_NODEINSTANCEDATA_ALL[SQLConstants.IDX_NODEINSTANCEDATA_ALL_USER_SESSION_ID]);
            changed = true;
        }

        logger.finest("SQLHelpWrite.writeNodeInstanceData() exit");
        return changed;
    }

    // insert the RTMs into the database which do not appear in the given list of skippable URIs
    private void insertRemainingRTMURIs(ExecutableInstance inst, ResultSet rs, PreparedStatement stmt, boolean modifiableRS, int nodeID, Set<URI> runtimeURIs) throws SQLException {
        // Adds one row per URI in runtimeURIs for the node, either through the insert row of an
        // updatable ResultSet or as a batch entry of stmt; nothing is executed here. After
        // insertRow the cursor stays on the insert row, so callers move back with
        // moveToCurrentRow.
        logger.finest("SQLHelpWrite.insertRemainingRTMURIs() entry");

        for (URI uri : runtimeURIs) {
            if (modifiableRS) {
                rs.moveToInsertRow();
                rs.updateLong(SQLConstants.COL_NODEINSTANCEDATARUNTIMEMANAGERURIS_ALL[0], inst.getLogID().getMostSignificantBits());
                rs.updateLong(SQLConstants.COL_NODEINSTANCEDATARUNTIMEMANAGERURIS_ALL[1], inst.getLogID().getLeastSignificantBits());
                rs.updateInt(SQLConstants.COL_NODEINSTANCEDATARUNTIMEMANAGERURIS_ALL[2], nodeID);
                rs.updateString(SQLConstants.COL_NODEINSTANCEDATARUNTIMEMANAGERURIS_ALL[3], uri.toString());
                rs.insertRow();
            } else {
                stmt.setLong(1, inst.getLogID().getMostSignificantBits());
                stmt.setLong(2, inst.getLogID().getLeastSignificantBits());
                stmt.setInt(3, nodeID);
                stmt.setString(4, uri.toString());
                stmt.addBatch();
            }
        }

        logger.finest("SQLHelpWrite.insertRemainingRTMURIs() exit");
    }

    // the update can be skipped if no changed node of the tracker has the given property changed
    private boolean canSkipUpdateForNodeInstanceProperty(ExecutableInstancePropertyTracker tracker,
            ExecutableInstancePropertyTracker.ExecutableInstanceNodeProperty prop) {
        // Without a tracker nothing is known about changes, so the update is never skipped. With a
        // tracker the update is skipped unless at least one changed node lists prop among its
        // changed properties, so an empty set of changed nodes skips it.
        logger.finest("SQLHelpWrite.canSkipUpdateForNodeInstanceProperty() entry");

        boolean skipUpdate = false;
        if (tracker != null) {
            skipUpdate = true;
            Iterator<?> it = tracker.getChangedNodes().iterator();
            while (it.hasNext()) {
                int nodeID = (Integer) it.next();
                Set<ExecutableInstancePropertyTracker.ExecutableInstanceNodeProperty> nodeProperties = tracker.getChangedNodeProperties(nodeID);
                if (nodeProperties != null && nodeProperties.contains(prop)) {
                    skipUpdate = false;
                    break;
                }
            }
        }

        logger.finest("SQLHelpWrite.canSkipUpdateForNodeInstanceProperty() exit");
        return skipUpdate;
    }

    /** LWP instance attributes */
    private boolean writeLWPInstance(ResultSet rs, boolean insert, ExecutableInstance instance, int nodeID, int iteration, int index, UUID processVarID) throws SQLException {
        // Sets the list index and the two halves of the child instance id. On an update a column
        // is rewritten when it differs or was NULL. The return value tells the caller whether
        // updateRow is needed.
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("SQLHelpWrite.writeLWPInstance() entry");
        }

        boolean changed = false;

        // index
        if (insert || rs.getInt(SQLConstants.COL_LWPINSTANCE_ALL[SQLConstants.IDX_LWPINSTANCE_ALL_LIST_INDEX]) != index || rs.wasNull()) {
            // wasNull is evaluated only after the getInt of the same condition and tells whether
            // that column was NULL. A NULL reads as 0 and would otherwise match index 0.
            rs.updateInt(SQLConstants.COL_LWPINSTANCE_ALL[SQLConstants.IDX_LWPINSTANCE_ALL_LIST_INDEX], index);
            changed = true;
        }

        // Process Variable ID
        if (    insert
                || rs.getLong(SQLConstants.COL_LWPINSTANCE_ALL[SQLConstants.IDX_LWPINSTANCE_ALL_INSTANCE_CHILD_INST_ID_HIGH]) != processVarID.getMostSignificantBits()
                || rs.wasNull()) {
            rs.updateLong(SQLConstants.COL_LWPINSTANCE_ALL[SQLConstants.IDX_LWPINSTANCE_ALL_INSTANCE_CHILD_INST_ID_HIGH], processVarID.getMostSignificantBits());
            changed = true;
        }

        // The low half is checked the same way; the high and low halves are compared and written
        // separately.
        if (    insert
                || rs.getLong(SQLConstants.COL_LWPINSTANCE_ALL[SQLConstants.IDX_LWPINSTANCE_ALL_INSTANCE_CHILD_INST_ID_LOW]) != processVarID.getLeastSignificantBits()
                || rs.wasNull()) {
            rs.updateLong(SQLConstants.COL_LWPINSTANCE_ALL[SQLConstants.IDX_LWPINSTANCE_ALL_INSTANCE_CHILD_INST_ID_LOW], processVarID.getLeastSignificantBits());
            changed = true;
        }

        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("SQLHelpWrite.writeLWPInstance() exit");
        }
        return changed;    
    }
    
    /**
     * Writes all relevant parent EBP instance reference data of the provided
     * instance to the database.  
     * @param instance The instance whose parent EBP instance reference is written.
     * @throws DataSourceException If accessing the database fails.
     */
    public void insertOrUpdateEBPInstanceReference(ExecutableInstance instance) throws DataSourceException { 
        // Keeps the parent process reference row of an instance, keyed by the log id halves, and
        // its two URI lists in line with getParentEBPReference. A missing reference deletes the
        // row and returns at once. Otherwise the row is inserted or updated, and the runtime
        // manager and execution manager URIs are reconciled as string sets: new ones inserted,
        // stale ones deleted, unchanged ones left alone.
        logger.finer("SQLHelpWrite.insertOrUpdateEBPInstanceReference() entry");
        
        ExtendedConnection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            con = txMgr.startTransaction(false);
            try {                         
                
                EBPInstanceReference ref = instance.getParentEBPReference();
                
                // The delete's update count is not checked, so an instance without a stored
                // reference passes silently.
                if (ref == null) {
                    stmt = con.prepareStatement(writeConstants.SQL_INST_PARENT_EBP_DELETE);
                    stmt.setLong(1, instance.getLogID().getMostSignificantBits());
                    stmt.setLong(2, instance.getLogID().getLeastSignificantBits());
                    stmt.execute();
                    txMgr.finishTransaction(stmt);
                    return;
                }
                
                // Existence is checked on the log id alone, so an instance has at most one
                // reference row.
                boolean parentEBPInstanceRefExists = entryExists(con, SQLConstants.TABLE_PARENT_EBP_INSTANCE_REFERENCE, SQLConstants.COL_PARENTEBPINSTANCEREFERENCE_PK, 
                                                                 new SQLHelp.ParameterList(new int[]{Types.BIGINT, Types.BIGINT}, 
                                                                                    new Object[]{instance.getLogID().getMostSignificantBits(), instance.getLogID().getLeastSignificantBits()}));
                
                if (parentEBPInstanceRefExists) {
                    stmt = con.prepareStatement(writeConstants.SQL_INST_PARENT_EBP_UPDATE);
                } else {
                    stmt = con.prepareStatement(writeConstants.SQL_INST_PARENT_EBP_INSERT);
                }
                // Seven values: log id halves, reference type code, node iteration, node id and
                // parent instance id halves. An update appends the log id at 8 and 9.
                stmt.setLong(1, instance.getLogID().getMostSignificantBits());
                stmt.setLong(2, instance.getLogID().getLeastSignificantBits());
                stmt.setInt(3, ref.getType().getCode());
                stmt.setInt(4, ref.getNodeIteration());
                stmt.setInt(5, ref.getNodeID());
                stmt.setLong(6, ref.getInstanceID().getMostSignificantBits());
                stmt.setLong(7, ref.getInstanceID().getLeastSignificantBits());
                if (parentEBPInstanceRefExists) {
                    stmt.setLong(8, instance.getLogID().getMostSignificantBits());
                    stmt.setLong(9, instance.getLogID().getLeastSignificantBits());
                }
                stmt.execute();
                
                // Zero affected rows is logged and raised before any URI row is touched.
                if (stmt.getUpdateCount() == 0) {
                    String msg = String.format("%s of EBPInstanceReference of Instance %s (LogID %s) failed.", parentEBPInstanceRefExists ? "Update" : "Insert", instance.getID(), instance.getLogID());
                    logger.severe(msg);
                    throw new DataSourceException(msg);
                }
                stmt = txMgr.close(stmt);
                
                
                // write parent EBP instances runtime managers
                Set<String> rtmURIs = new HashSet<>();

                stmt = con.prepareStatement(writeConstants.SQL_INST_EBP_INST_REF_RUNTIME_URIS_FIND);
                stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_URIS);
                stmt.setLong(1, instance.getLogID().getMostSignificantBits());
                stmt.setLong(2, instance.getLogID().getLeastSignificantBits());
                rs = stmt.executeQuery();

                while (rs.next()) {
                    rtmURIs.add(SQLTools.getString(rs, 1));
                }

                rs = txMgr.close(rs);
                stmt = txMgr.close(stmt);

                // add new runtime manager references if any exist
                stmt = con.prepareStatement(writeConstants.SQL_INST_EBP_INST_REF_RUNTIME_URIS_INSERT);
                // Comparison is on uri.toString(). Example: stored {r1, r2} and reference [r2, r3]
                // insert r3 and delete r1.
                for (URI uri : ref.getRuntimeManagerURIs()) {                    
                    if (!rtmURIs.remove(uri.toString())) {
                        stmt.setLong(1, instance.getLogID().getMostSignificantBits());
                        stmt.setLong(2, instance.getLogID().getLeastSignificantBits());
                        stmt.setString(3, uri.toString());
                        stmt.addBatch();
                    }
                }
                stmt.executeBatch();
                stmt = txMgr.close(stmt);

                // delete any runtime manager references that existed in database but not in the object
                stmt = con.prepareStatement(writeConstants.SQL_INST_EBP_INST_REF_RUNTIME_URIS_DELETE);
                // Runtime manager URIs left in the set were stored but no longer belong to the
                // reference.
                for (String uri : rtmURIs) {
                    stmt.setLong(1, instance.getLogID().getMostSignificantBits());
                    stmt.setLong(2, instance.getLogID().getLeastSignificantBits());
                    stmt.setString(3, uri);
                    stmt.addBatch();
                }
                stmt.executeBatch();
                stmt = txMgr.close(stmt);
                

                // write parent EBP instances execution managers
                Set<String> execMgrURIs = new HashSet<>();

                // Execution manager URIs go through the same string-based reconciliation, in their
                // own table.
                stmt = con.prepareStatement(writeConstants.SQL_INST_EBP_INST_REF_EXECMAN_URIS_FIND);
                stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_URIS);
                stmt.setLong(1, instance.getLogID().getMostSignificantBits());
                stmt.setLong(2, instance.getLogID().getLeastSignificantBits());
                rs = stmt.executeQuery();

                while (rs.next()) {
                    execMgrURIs.add(SQLTools.getString(rs, 1));
                }

                rs = txMgr.close(rs);
                stmt = txMgr.close(stmt);

                // add new Execution Manager if any exist
                stmt = con.prepareStatement(writeConstants.SQL_INST_EBP_INST_REF_EXECMAN_URIS_INSERT);
                // Only URIs not already stored are queued for insert.
                for (URI uri : ref.getExecutionManagerURIs()) {
                    
                    if (!execMgrURIs.remove(uri.toString())) {
                        stmt.setLong(1, instance.getLogID().getMostSignificantBits());
                        stmt.setLong(2, instance.getLogID().getLeastSignificantBits());
                        stmt.setString(3, uri.toString());
                        stmt.addBatch();
                    }
                }
                stmt.executeBatch();
                stmt = txMgr.close(stmt);

                // delete any execution manager references that existed in database but not in the object
                stmt = con.prepareStatement(writeConstants.SQL_INST_EBP_INST_REF_EXECMAN_URIS_DELETE);
                for (String uri : execMgrURIs) {
                    stmt.setLong(1, instance.getLogID().getMostSignificantBits());
                    stmt.setLong(2, instance.getLogID().getLeastSignificantBits());
                    stmt.setString(3, uri);
                    stmt.addBatch();
                }
                stmt.executeBatch();
                stmt = txMgr.close(stmt);
                                    
                txMgr.finishTransaction(stmt);
            } finally {
                txMgr.closeTransaction(rs, stmt);
            }
        } catch (SQLException exc) {
            throw new DataSourceException("SQLException", exc);
        }
        logger.finer("SQLHelpWrite.insertOrUpdateEBPInstanceReference() exit");
    }

	/**
	 * Inserts missing enquiries, updates existing ones and deletes current enquiries, if no
	 * longer contained in the given <code>instance</code> object. The participants of each
	 * enquiry are inserted, updated or deleted accordingly; a changed participant is handled
	 * by deleting the old one and inserting the new one.
	 */
	private void insertOrUpdateEnquiries(ExtendedConnection conSQL, ExecutableInstance instance,
	        ExecutableInstancePropertyTracker tracker) throws DataSourceException
	{
		// Works on the caller's connection and transaction; it neither starts nor finishes one.
		// Enquiries are identified per node by position: current enquiries first, in list order,
		// then the replied enquiry, if any. Only the replied one gets its reply stored; the others
		// get a NULL CLOB. Participants are keyed by agent id, org position id and role code.
		logger.finest("SQLHelpWrite.insertOrUpdateEnquiries() entry");

		boolean enquiryUpdateSkip = canSkipUpdateForNodeInstanceProperty(tracker,
		        ExecutableInstancePropertyTracker.ExecutableInstanceNodeProperty.ENQUIRIES);

		// Skipped when a tracker is present and no changed node lists ENQUIRIES.
		if (enquiryUpdateSkip) {
			return;
		}

		PreparedStatement stmt = null, updEnq = null, selEnqQa = null, insEnqQa = null, updEnqQa = null, delEnqQa = null;
		ResultSet rs = null;
		try {
			// identify existing enquiries to delete
			Map<Integer, Set<Integer>> enquiriesToDelete = new HashMap<Integer, Set<Integer>>();
			stmt = conSQL.prepareStatement(writeConstants.SQL_INST_ENQUIRIES_FIND);
			stmt.setLong(1, instance.getLogID().getMostSignificantBits());
			stmt.setLong(2, instance.getLogID().getLeastSignificantBits());
			rs = stmt.executeQuery();
			// Stored enquiry indices grouped per node id, read from the third and fourth key
			// columns.
			while (rs.next()) {
				int nodeID = rs.getInt(SQLConstants.COL_ENQUIRY_PK[2]);
				int index = rs.getInt(SQLConstants.COL_ENQUIRY_PK[3]);
				Set<Integer> indices = enquiriesToDelete.get(nodeID);
				if (indices == null) {
					indices = new HashSet<Integer>();
					enquiriesToDelete.put(nodeID, indices);
				}
				indices.add(index);
			}
			rs = txMgr.close(rs);
			stmt = txMgr.close(stmt);

			stmt = conSQL.prepareStatement(writeConstants.SQL_INST_ENQUIRIES_INSERT);
			updEnq = conSQL.prepareStatement(writeConstants.SQL_INST_ENQURIRIES_UPDATE);
			selEnqQa = conSQL.prepareStatement(writeConstants.SQL_INST_ENQUIRY_QUAS_FIND);
			insEnqQa = conSQL.prepareStatement(writeConstants.SQL_INST_ENQUIRY_QUAS_INSERT);
			updEnqQa = conSQL.prepareStatement(writeConstants.SQL_INST_ENQUIRY_QUAS_UPDATE);
			delEnqQa = conSQL.prepareStatement(writeConstants.SQL_INST_ENQUIRY_QUAS_DELETE);
			// iterate over all nodes and enquiries
			for (Node node : instance.getTemplate().getNodes()) {
				int nodeID = node.getID();
				Set<Integer> enqIndicesToDelete = enquiriesToDelete.get(nodeID);
				// Collections.emptySet().remove returns false without throwing, so every enquiry
				// of a node without stored rows goes to the insert batch.
				if (enqIndicesToDelete == null) {
					enqIndicesToDelete = Collections.<Integer> emptySet();
				}
				List<Enquiry> enquiries = new ArrayList<Enquiry>();
				enquiries.addAll(instance.getCurrentEnquiries(nodeID));
				// Example: two current enquiries and a replied one give indices 0, 1 and 2 with
				// repliedIdx 2. If indices 0 to 3 were stored, 0 to 2 are updated and 3 is
				// deleted.
				int repliedIdx = -1;
				if (instance.getRepliedEnquiry(nodeID) != null) {
					enquiries.add(instance.getRepliedEnquiry(nodeID));
					repliedIdx = enquiries.size() - 1;
				}
				for (int enquiryIndex = 0; enquiryIndex < enquiries.size(); ++enquiryIndex) {
					Enquiry enquiry = enquiries.get(enquiryIndex);
					// Insert when the index was not stored; an update repeats log id halves, node
					// and index at 7 to 10.
					if (!enqIndicesToDelete.remove(enquiryIndex)) {
						stmt.setLong(1, instance.getLogID().getMostSignificantBits());
						stmt.setLong(2, instance.getLogID().getLeastSignificantBits());
						stmt.setInt(3, nodeID);
						stmt.setInt(4, enquiryIndex);
						stmt.setString(5, enquiry.getQuestion());
						// Only the enquiry at the replied position carries a reply; a CLOB NULL is
						// written for all others.
						if (repliedIdx == enquiryIndex) {
							stmt.setString(6, enquiry.getReply());
						} else {
							stmt.setNull(6, Types.CLOB);
						}
						stmt.addBatch();
					} else {
						updEnq.setLong(1, instance.getLogID().getMostSignificantBits());
						updEnq.setLong(2, instance.getLogID().getLeastSignificantBits());
						updEnq.setInt(3, nodeID);
						updEnq.setInt(4, enquiryIndex);
						updEnq.setString(5, enquiry.getQuestion());
						if (repliedIdx == enquiryIndex) {
							updEnq.setString(6, enquiry.getReply());
						} else {
							updEnq.setNull(6, Types.CLOB);
						}
						updEnq.setLong(7, instance.getLogID().getMostSignificantBits());
						updEnq.setLong(8, instance.getLogID().getLeastSignificantBits());
						updEnq.setInt(9, nodeID);
						updEnq.setInt(10, enquiryIndex);
						updEnq.addBatch();
					}
					// delete non-existing QAs, insert additional QAs, update the others
					Set<Triple<Long, Long, Integer>> enquiryQAsToDelete = new HashSet<Triple<Long, Long, Integer>>();
					selEnqQa.setLong(1, instance.getLogID().getMostSignificantBits());
					selEnqQa.setLong(2, instance.getLogID().getLeastSignificantBits());
					selEnqQa.setInt(3, nodeID);
					selEnqQa.setInt(4, enquiryIndex);
					// Participants of this enquiry are read at once, while enquiry rows are still
					// only batched. For a new enquiry none are found, so all its participants are
					// inserted.
					rs = selEnqQa.executeQuery();
					while (rs.next()) {
						enquiryQAsToDelete.add(new Triple<Long, Long, Integer>(rs.getLong(1), rs.getLong(2), rs.getInt(3)));
					}
					rs = txMgr.close(rs);

					// participant role codes: 1 originator, 2 recipient, 3 replier
					List<Pair<Integer, QualifiedAgent>> qasToInsert = new ArrayList<Pair<Integer, QualifiedAgent>>();
					// The originator always, the replier only when set, then each recipient. The
					// role code is part of the key, so the same agent can appear once per role.
					qasToInsert.add(new Pair<Integer, QualifiedAgent>(Integer.valueOf(SQLConstants.ENQUIRY_QA_TYPE_ORIGINATOR), enquiry.getOriginator()));
					if (enquiry.getReplier() != null)
						qasToInsert.add(new Pair<Integer, QualifiedAgent>(Integer.valueOf(SQLConstants.ENQUIRY_QA_TYPE_REPLIER), enquiry.getReplier()));
					for (QualifiedAgent qa : enquiry.getRecipients()) {
						qasToInsert.add(new Pair<Integer, QualifiedAgent>(Integer.valueOf(SQLConstants.ENQUIRY_QA_TYPE_RECIPIENT), qa));
					}
					// Participant rows matching (agent id, org position id, role) are updated with
					// current names, unmatched ones inserted, and leftovers deleted. A replaced
					// agent therefore appears as a delete of the old row and an insert of the new
					// one.
					for (Pair<Integer, QualifiedAgent> qa : qasToInsert) {
						boolean insertQA = !enquiryQAsToDelete.remove(new Triple<Long, Long, Integer>(qa.getSecond().getAgentID(), qa
						        .getSecond().getOrgPositionID(), qa.getFirst()));
						if (insertQA) {
							insEnqQa.setLong(1, instance.getLogID().getMostSignificantBits());
							insEnqQa.setLong(2, instance.getLogID().getLeastSignificantBits());
							insEnqQa.setInt(3, nodeID);
							insEnqQa.setInt(4, enquiryIndex);
							insEnqQa.setLong(5, qa.getSecond().getAgentID());
							insEnqQa.setLong(6, qa.getSecond().getOrgPositionID());
							insEnqQa.setInt(7, qa.getFirst());
							insEnqQa.setString(8, qa.getSecond().getAgentUserName());
							insEnqQa.setString(9, qa.getSecond().getOrgPositionName());
							insEnqQa.addBatch();
						} else {
							updEnqQa.setLong(1, instance.getLogID().getMostSignificantBits());
							updEnqQa.setLong(2, instance.getLogID().getLeastSignificantBits());
							updEnqQa.setInt(3, nodeID);
							updEnqQa.setInt(4, enquiryIndex);
							updEnqQa.setLong(5, qa.getSecond().getAgentID());
							updEnqQa.setLong(6, qa.getSecond().getOrgPositionID());
							updEnqQa.setInt(7, qa.getFirst());
							updEnqQa.setString(8, qa.getSecond().getAgentUserName());
							updEnqQa.setString(9, qa.getSecond().getOrgPositionName());
							updEnqQa.setLong(10, instance.getLogID().getMostSignificantBits());
							updEnqQa.setLong(11, instance.getLogID().getLeastSignificantBits());
							updEnqQa.setInt(12, nodeID);
							updEnqQa.setInt(13, enquiryIndex);
							updEnqQa.setLong(14, qa.getSecond().getAgentID());
							updEnqQa.setLong(15, qa.getSecond().getOrgPositionID());
							updEnqQa.setInt(16, qa.getFirst());
							updEnqQa.addBatch();
						}
					}
					// Remaining participant keys were stored but are no longer part of the
					// enquiry.
					for (Triple<Long, Long, Integer> qa : enquiryQAsToDelete) {
						delEnqQa.setLong(1, instance.getLogID().getMostSignificantBits());
						delEnqQa.setLong(2, instance.getLogID().getLeastSignificantBits());
						delEnqQa.setInt(3, nodeID);
						delEnqQa.setInt(4, enquiryIndex);
						delEnqQa.setLong(5, qa.getFirst());
						delEnqQa.setLong(6, qa.getSecond());
						delEnqQa.setInt(7, qa.getThird());
						delEnqQa.addBatch();
					}
				}
			}
			// Enquiry inserts run before participant inserts, so new enquiries have their row
			// before their participants are added.
			stmt.executeBatch();
			stmt = txMgr.close(stmt);
			updEnq.executeBatch();
			updEnq = txMgr.close(updEnq);
			selEnqQa = txMgr.close(selEnqQa);
			insEnqQa.executeBatch();
			insEnqQa = txMgr.close(insEnqQa);
			updEnqQa.executeBatch();
			updEnqQa = txMgr.close(updEnqQa);
			delEnqQa.executeBatch();
			delEnqQa = txMgr.close(delEnqQa);

			// delete non-existing enquiries
			stmt = conSQL.prepareStatement(writeConstants.SQL_INST_ENQUIRY_DELETE);
			// Leftover indices are deleted per node, including those of nodes no longer in the
			// template, because the node loop above never touched their sets.
			for (Map.Entry<Integer, Set<Integer>> indices : enquiriesToDelete.entrySet()) {
				for (int enquiryIndex : indices.getValue()) {
					stmt.setLong(1, instance.getLogID().getMostSignificantBits());
					stmt.setLong(2, instance.getLogID().getLeastSignificantBits());
					stmt.setInt(3, indices.getKey());
					stmt.setInt(4, enquiryIndex);
					stmt.addBatch();
				}
			}
			stmt.executeBatch();
			stmt = txMgr.close(stmt);
		} catch (SQLException e) {
			throw new DataSourceException("SQLException", e);
		} finally {
			// Statements are closed here even on failure. The method never commits or rolls back;
			// insertOrUpdateInstance does that for it.
			txMgr.closeQuietly(updEnq);
			txMgr.closeQuietly(selEnqQa);
			txMgr.closeQuietly(insEnqQa);
			txMgr.closeQuietly(updEnqQa);
			txMgr.closeQuietly(delEnqQa);
			txMgr.closeQuietly(rs, stmt);
		}
		logger.finest("SQLHelpWrite.insertOrUpdateEnquiries() exit");
	}

	/**
	 * Writes the status row keyed by instance id halves, not by log id. The values are migration
	 * status code, date and comment, then execution status code, date and comment. An update
	 * appends the key at 9 and 10. Zero affected rows is logged and raised.
	 */
	public void insertOrUpdateInstanceStatus(InstanceStatus instanceStatus) throws DataSourceException
	{
		logger.finer("SQLHelpWrite.insertOrUpdateInstanceStatus() entry");

		ExtendedConnection con = null;
		PreparedStatement stmt = null;

		try {
			con = txMgr.startTransaction(false);
			try {
				boolean insert = !entryExists(con, SQLConstants.TABLE_INSTANCE_STATUS, SQLConstants.COL_INSTANCESTATUS_PK,
				        new SQLHelp.ParameterList(new int[] { Types.BIGINT, Types.BIGINT },
				                new Object[] { instanceStatus.getInstanceID().getMostSignificantBits(),
				                        instanceStatus.getInstanceID().getLeastSignificantBits() }));

				if (insert) {
					stmt = con.prepareStatement(writeConstants.SQL_INSTANCE_STATUS_INSERT);
				} else {
					stmt = con.prepareStatement(writeConstants.SQL_INSTANCE_STATUS_UPDATE);
				}

				// Dates are bound as long values, as returned by the status object.
				stmt.setLong(1, instanceStatus.getInstanceID().getMostSignificantBits());
				stmt.setLong(2, instanceStatus.getInstanceID().getLeastSignificantBits());
				stmt.setInt(3, instanceStatus.getMigrationStatus().getCode());
				stmt.setLong(4, instanceStatus.getMigrationStatusDate());
				stmt.setString(5, instanceStatus.getMigrationStatusComment());
				stmt.setInt(6, instanceStatus.getExecutionStatus().getCode());
				stmt.setLong(7, instanceStatus.getExecutionStatusDate());
				stmt.setString(8, instanceStatus.getExecutionStatusComment());

				if (!insert) {
					stmt.setLong(9, instanceStatus.getInstanceID().getMostSignificantBits());
					stmt.setLong(10, instanceStatus.getInstanceID().getLeastSignificantBits());
				}

				stmt.execute();

				// Zero affected rows is logged as severe and then raised.
				if (stmt.getUpdateCount() == 0) {
					String msg = String.format("%s of InstanceStatus of instance %s failed.", insert ? "Insert" : "Update", //$NON-NLS-1$ //$NON-NLS-2$
					        instanceStatus.getInstanceID());
					logger.severe(msg);
					throw new DataSourceException(msg);
				}
				txMgr.finishTransaction(stmt);
			} finally {
				txMgr.closeTransaction(stmt);
			}
		} catch (SQLException e) {
			throw new DataSourceException("SQLException", e); //$NON-NLS-1$
		}
		logger.finer("SQLHelpWrite.insertOrUpdateInstanceStatus() exit");
	}

	/**
	 * Deletes, in one txMgr transaction, the template's data edges, control edges and parameters
	 * by template id, then the template row itself. The three child deletes may affect no rows,
	 * but the template delete must remove one, otherwise the call fails.
	 */
	public void deleteTemplate(UUID templateID) throws DataSourceException
	{
		logger.finer("SQLHelpWrite.deleteTemplate() entry");

		ExtendedConnection con = null;
		PreparedStatement stmt = null;

		try {
			con = txMgr.startTransaction(false);
			try {
				// delete data edges, (control) edges, parameters, and template
				stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateDelete(sqlConstants.TABLE_DATA_EDGE,
				        SQLConstants.COL_DATAEDGE_PARENT_ID));
				// Only the template UUID halves are bound, so every data edge of the template is
				// removed.
				stmt.setLong(1, templateID.getMostSignificantBits());
				stmt.setLong(2, templateID.getLeastSignificantBits());
				stmt.execute();
				stmt = txMgr.close(stmt);

				stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateDelete(sqlConstants.TABLE_EDGE,
				        SQLConstants.COL_EDGE_PARENT_ID));
				stmt.setLong(1, templateID.getMostSignificantBits());
				stmt.setLong(2, templateID.getLeastSignificantBits());
				stmt.execute();
				stmt = txMgr.close(stmt);

				stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateDelete(sqlConstants.TABLE_PARAMETER,
				        SQLConstants.COL_PROCESSMODELPARAMETER_TEMPLATE_ID));
				stmt.setLong(1, templateID.getMostSignificantBits());
				stmt.setLong(2, templateID.getLeastSignificantBits());
				stmt.execute();
				stmt = txMgr.close(stmt);

				stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateDelete(sqlConstants.TABLE_TEMPLATE,
				        SQLConstants.COL_TEMPLATE_PK));
				stmt.setLong(1, templateID.getMostSignificantBits());
				stmt.setLong(2, templateID.getLeastSignificantBits());
				stmt.execute();
				// Zero affected rows means the template was not stored; this is logged and raised.
				if (stmt.getUpdateCount() == 0) {
					String msg = String.format("Deletion of template %s failed.", templateID); //$NON-NLS-1$
					logger.severe(msg);
					throw new DataSourceException(msg);
				}

				txMgr.finishTransaction(stmt);
			} finally {
				txMgr.closeTransaction(stmt);
			}
		} catch (SQLException e) {
			throw new DataSourceException("SQLException", e); //$NON-NLS-1$
		}
		logger.finer("SQLHelpWrite.deleteTemplate() exit");
	}

	/**
	 * Looks up the log id from the instance id, deletes the instance row by log id and the status
	 * row by instance id. An unknown instance id is not an error: the transaction is finished and
	 * the method returns.
	 */
	public void deleteInstance(UUID instanceID) throws DataSourceException
	{
		logger.finer("SQLHelpWrite.deleteInstance() entry");

		ExtendedConnection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			con = txMgr.startTransaction(false);
			try {
				// obtain Log-ID
				stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateSelect(SQLConstants.TABLE_INSTANCE,
				        SQLConstants.COL_INSTANCE_PK, SQLConstants.COL_INSTANCE_ID));
				stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_ENTITY_EXISTS);
				stmt.setLong(1, instanceID.getMostSignificantBits());
				stmt.setLong(2, instanceID.getLeastSignificantBits());
				rs = stmt.executeQuery();
				// No row means nothing to delete; the resources are closed and the transaction
				// finished before returning.
				if (!rs.next()) {
					// instance does not exist, nothing to delete
					rs = txMgr.close(rs);
					stmt = txMgr.close(stmt);
					txMgr.finishTransaction();
					return;
				}
				// The select returns the log id key columns, read back as one UUID from the high
				// and low halves.
				UUID instanceLogID = new UUID(rs.getLong(1), rs.getLong(2));
				rs = txMgr.close(rs);
				stmt = txMgr.close(stmt);

				// delete instance
				stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateDelete(SQLConstants.TABLE_INSTANCE,
				        SQLConstants.COL_INSTANCE_PK));
				stmt.setLong(1, instanceLogID.getMostSignificantBits());
				stmt.setLong(2, instanceLogID.getLeastSignificantBits());
				stmt.execute();
				if (stmt.getUpdateCount() == 0) {
					String msg = String.format("Deletion of instance %s (LogID %s) failed.", instanceID, instanceLogID);
					logger.severe(msg);
					throw new DataSourceException(msg);
				}

				stmt = txMgr.close(stmt);

				// delete InstanceStatus
				stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateDelete(SQLConstants.TABLE_INSTANCE_STATUS,
				        SQLConstants.COL_INSTANCESTATUS_PK));
				// The status row uses the instance id, not the log id, and its update count is not
				// checked.
				stmt.setLong(1, instanceID.getMostSignificantBits());
				stmt.setLong(2, instanceID.getLeastSignificantBits());
				stmt.execute();
				// no check of rows updated
				txMgr.finishTransaction(stmt);
			} finally {
				txMgr.closeTransaction(rs, stmt);
			}
		} catch (SQLException e) {
			throw new DataSourceException("SQLException", e); //$NON-NLS-1$
		}

		logger.finer("SQLHelpWrite.deleteInstance() exit");
	}


    /**
     * Deletes, in its own txMgr transaction, the node's data edges, the control edges leaving and
     * entering it, its parameters and finally the node row, which must exist.
     * insertOrUpdateTemplate calls it for node ids that are stored but no longer in the template.
     */
    public void deleteNode(final UUID templateID, final int nodeID) throws DataSourceException {
        logger.finer("SQLHelpWrite.deleteNode() entry");
        ExtendedConnection con = null;
        PreparedStatement stmt = null;
        try {
            con = txMgr.startTransaction(false);
            try {
                stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateDelete(sqlConstants.TABLE_DATA_EDGE,
                        SQLConstants.COL_DATAEDGE_NODE_ID));
                // Node id first, then template halves, following the order of the data edge
                // node-id column list.
                stmt.setInt(1, nodeID);
                stmt.setLong(2, templateID.getMostSignificantBits());
                stmt.setLong(3, templateID.getLeastSignificantBits());
                stmt.execute();
                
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
                // Placeholder order follows each generated column list. For the end-node column
                // list the template halves come first and the node id last, the reverse of the
                // source-node delete above.
                stmt.setLong(1, templateID.getMostSignificantBits());
                stmt.setLong(2, templateID.getLeastSignificantBits());
                stmt.setInt(3, nodeID);
                stmt.execute();

                stmt = txMgr.close(stmt);
                stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateDelete(sqlConstants.TABLE_PARAMETER,
                        SQLConstants.COL_PROCESSMODELPARAMETER_PARENT_ID));
                // Parameters of the node are removed by node id and template halves, whatever
                // their access type or indexed flag.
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
                
                // Zero affected rows for the node row itself is logged and raised.
                if (stmt.getUpdateCount() == 0) {
                    String msg = String.format("Deletion of node %s (template: '%s') failed.", nodeID, templateID);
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
        logger.finer("SQLHelpWrite.deleteNode() exit");
    }


    /**
     * Removes every data edge that references the data element, using the fourth data edge key
     * column together with the template id columns, then deletes the data element row, which must
     * exist.
     */
    public void deleteDataElement(final UUID templateID, final int dataElementID) throws DataSourceException {
        logger.finer("SQLHelpWrite.deleteDataElement() entry");
        ExtendedConnection con = null;
        PreparedStatement stmt = null;
        try {
            con = txMgr.startTransaction(false);
            try {
                stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateDelete(sqlConstants.TABLE_DATA_EDGE,
                        new String[] { SQLConstants.COL_DATAEDGE_PK[3], SQLConstants.COL_DATAEDGE_PARENT_ID[0],
                                SQLConstants.COL_DATAEDGE_PARENT_ID[1] }));
                // Bound in the order of the ad hoc column list: data element id, then template
                // high and low halves.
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

                // Zero affected rows for the data element row is logged and raised.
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
