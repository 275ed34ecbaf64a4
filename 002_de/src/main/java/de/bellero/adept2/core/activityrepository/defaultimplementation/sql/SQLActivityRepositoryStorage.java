/*
 * Sets up the SQL backend of the activity repository storage: the constructor gets a JDBC data
 * source and its transaction manager from the registry, opens a writable transaction and brings
 * the AR schema to the current version through a TxDbUpdateManager. Three updates are registered:
 * a base step from -1, a 7→8 step that turns flag columns into real BOOLEAN columns on Derby and
 * DB2, and an 8→9 step that gives six tables a sequence-backed ID_ primary key. The base step
 * either runs the create script, when AR_Resources is missing, or takes the existing tables as
 * version 7. Only after the transaction has been finished are the per-entity sub-storages created,
 * each with this object and the iterator alive time. The remaining methods hand out those
 * sub-storages or pass connection and iterator calls to the shared transaction manager.
 */
package de.bellero.adept2.core.activityrepository.defaultimplementation.sql;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.dbaccess.DatabaseName;
import de.bellero.adept2.base.dbaccess.DbUpdateTools;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.dbaccess.JDBCTools;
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
import de.bellero.adept2.core.activityrepository.ActivityRepository;
import de.bellero.adept2.core.activityrepository.defaultimplementation.storage.ActivityRepositoryStorage;
import de.bellero.adept2.core.activityrepository.defaultimplementation.storage.IconStorage;
import de.bellero.adept2.core.activityrepository.defaultimplementation.storage.IdentifierStorage;
import de.bellero.adept2.core.activityrepository.defaultimplementation.storage.ResourceStorage;
import de.bellero.adept2.core.transactionmanager.GlobalTransactionManager;
import de.bellero.adept2.core.transactionmanager.TxDbUpdateManager;
import de.bellero.adept2.core.transactionmanager.TxManager;
import de.bellero.adept2.util.StringTools;

import java.io.IOException;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration2.Configuration;

/**
 * SQL-based implementations of the ActivityRepositoryStorage service.
 */
public class SQLActivityRepositoryStorage extends ActivityRepositoryStorage {

    /**
     * Message used when the connection and iterator methods below wrap an SQLException into an
     * InternalServiceException.
     */
    public final static String DATA_SOURCE_EXCEPTION_MSG = "An error occurred while accessing the database in the activity repository!";

    /**
     * Read once from the "IteratorAliveTime" key and passed unchanged to every sub-storage
     * constructor.
     */
    protected final long           ITERATOR_ALIVE_TIME;

    private final JDBCDataSource   dataSource;

    /**
     * Transaction manager for the AR storage.
     */
    protected final TxManager<SessionToken> txManager;

    /**
     * This field and the other storage fields below are assigned only at the end of the
     * constructor, after the schema update has succeeded.
     */
    private SQLRevisionStorage     revisonStorage;

    private SQLIdentifierStorage   identifierStorage;

    private SQLECDStorage          ecdStorage;

    private SQLOpStorage           opStorage;

    private SQLCSStorage           csStorage;

    private SQLATDStorage          atdStorage;

    private SQLResourceStorage     resourceStorage;

    private SQLIconStorage         iconStorage;


    /**
     * Constructor for the SQL implementation of the activity repository storage
     * service. It creates and upgrades the database schema, if required.
     * 
     * @param config
     *            The configuration for this service.
     * @param dependencyRegistry
     *            The used service registry.
     * @param initSession
     *            The session for the startup process.
     * @param logService
     *            Information logging.
     * @throws AbortServiceException
     *             If the database structure cannot be verified, created or updated.
     */
    public SQLActivityRepositoryStorage(Configuration config, Registry dependencyRegistry, SessionToken initSession, LogService logService) throws AbortServiceException {
        super(config, dependencyRegistry, initSession, logService);
        // Read as a primitive long, so the configuration has to supply this key.
        ITERATOR_ALIVE_TIME = config.getLong("IteratorAliveTime");

        dataSource = dependencyRegistry.getServiceOfType(initSession, "JDBCDataSource", JDBCDataSource.class);
        GlobalTransactionManager gtm = dependencyRegistry.getServiceOfType(initSession, "GlobalTransactionManager", GlobalTransactionManager.class);
        // The transaction manager is looked up for exactly this data source, so schema updates and
        // later delegated calls go through the same manager.
        txManager = gtm.getTxManager(dataSource);

        /*
         * Upgrade the database schema.
         */
        ExtendedConnection con;
        try {
            // The false flag asks for a writable transaction, which the schema changes below need;
            // failing to open it aborts the service.
            con = txManager.startTransaction(initSession, false);
        } catch (SQLException sqle) {
            String msg = "Could not start a (writable) transaction for updating the AR database. Aborting.";
            throw new AbortServiceException(msg, sqle);
        }
        try {
            // Collects the updates registered below, keyed by ActivityRepository.class; none of
            // them runs before performUpdates is called on the connection.
            TxDbUpdateManager<SessionToken> um = new TxDbUpdateManager<SessionToken>(ActivityRepository.class, txManager, logService);
            // Runs only on Derby and DB2 and does nothing on other databases. It turns numeric
            // flag columns into BOOLEAN columns by copying each value into a new column and
            // swapping the columns.
            um.registerUpdate(new DbUpdateManager.Update(7, 8) {

                @Override
                public void performUpdate(ExtendedConnection eCon) throws SQLException {

                    if (DatabaseName.DERBY == eCon.getDatabaseName() || DatabaseName.DB2 == eCon.getDatabaseName()) {
                        // tables and cols are parallel arrays, so index i pairs tables[i] with
                        // cols[i]. For example, i = 2 is AR_Parameters.isOptional. A table name
                        // repeats because each entry names a different column.
                        String[] tables = new String[] { "AR_ATDs", "AR_ATDs", "AR_Parameters", "AR_Parameters", "AR_Parameters", "AR_ParameterTemplates", "AR_ParameterTemplates",
                                "AR_ParameterTemplates" };
                        String[] cols = new String[] { "supportsViewOnly", "supportsTestExecution", "isOptional", "isVirtual", "isFailure", "isOptional", "isVirtual", "isFailure" };
                        String type = eCon.getCorrespondingDBType(Types.BOOLEAN);
                        // Maps old value 0 to false and any nonzero value to true. A row whose old
                        // value is NULL matches neither statement.
                        String updFalse = "UPDATE %1$s SET new_%2$s = false WHERE %2$s = 0";
                        String updTrue = "UPDATE %1$s SET new_%2$s = true WHERE %2$s <> 0";
                        Statement stmt = null;
                        try {
                            stmt = eCon.createStatement();
                            for (int i = 0; tables.length > i; i++) {
                                // Columns that already report BOOLEAN are skipped, so running this
                                // step on a partly converted table is harmless.
                                if (Types.BOOLEAN != eCon.getColumnType(cols[i], tables[i])) {
                                    // Adds new_X, fills it, drops X and renames new_X to X, so the
                                    // column keeps its name under the new type.
                                    eCon.addColumn(tables[i], "new_" + cols[i], type);
                                    stmt.executeUpdate(String.format(updFalse, tables[i], cols[i]));
                                    stmt.executeUpdate(String.format(updTrue, tables[i], cols[i]));
                                    eCon.dropColumn(tables[i], cols[i]);
                                    eCon.renameColumn(tables[i], "new_" + cols[i], cols[i]);
                                }
                            }
                            // These columns are recreated as NOT NULL. The temporary DEFAULT false
                            // lets the ADD succeed on tables that already hold rows, and the
                            // default is dropped once the values are copied.
                            tables = new String[] { "AR_Operations", "AR_Operations", "AR_Parameters", "AR_ParameterTemplates" };
                            cols = new String[] { "supportsViewOnly", "supportsTestExecution", "removed", "removed" };
                            String add = "ALTER TABLE %s ADD COLUMN new_%s %s DEFAULT false NOT NULL";
                            String dropDef = "ALTER TABLE %s ALTER COLUMN new_%s DROP DEFAULT";
                            for (int i = 0; tables.length > i; i++) {
                                if (Types.BOOLEAN != eCon.getColumnType(cols[i], tables[i])) {
                                    stmt.executeUpdate(String.format(add, tables[i], cols[i], type));
                                    stmt.executeUpdate(String.format(updFalse, tables[i], cols[i]));
                                    stmt.executeUpdate(String.format(updTrue, tables[i], cols[i]));
                                    stmt.executeUpdate(String.format(dropDef, tables[i], cols[i]));
                                    eCon.dropColumn(tables[i], cols[i]);
                                    eCon.renameColumn(tables[i], "new_" + cols[i], cols[i]);
                                }
                            }
                            // Closes on the normal path and stores the result back. closeQuietly
                            // in the finally block covers the case where an exception skipped this
                            // line.
                            stmt = txManager.close(stmt);
                        } finally {
                            txManager.closeQuietly(stmt);
                        }
                    }
                }
            });
            // For each of six tables, gives the table a BIGINT ID_ column, fills it, makes it NOT
            // NULL, creates a sequence that continues after the highest ID and makes the column
            // the primary key.
            um.registerUpdate(new DbUpdateManager.Update(8, 9) {

                @Override
                public void performUpdate(ExtendedConnection eCon) throws SQLException, UpdateException {

                    DatabaseName db = eCon.getDatabaseName();
                    DatabaseMetaData metaData = eCon.getMetaData();
                    // The four arrays are parallel by index. For example, i = 0 gives table
                    // AR_Identifiers, key AR_Ids_PK, sequence AR_IdID and the columns id_hi,
                    // id_lo, revision and branch. Those columns are used to address single rows
                    // when IDs are assigned from scratch.
                    String[] tableNames = new String[] { "AR_Identifiers", "AR_CSs_Entries", "AR_Parameters", "AR_ParameterTemplates", "AR_Icons_Data", "AR_Resources" };
                    String[] pkNames = new String[] { "AR_Ids_PK", "AR_CSsEntr_PK", "AR_Param_PK", "AR_ParTemp_PK", "AR_IcDa_PK", "AR_Res_PK" };
                    String[] seqNames = new String[] { "AR_IdID", "AR_CSEntrID", "AR_ParamID", "AR_ParTempID", "AR_IcDaID", "AR_ResID" };
                    String[][] uniqueColsPerTable = new String[][] { new String[] { "id_hi", "id_lo", "revision", "branch" }, new String[] { "csID", "ecName", "opName" },
                            new String[] { "opID", "atdID", "accessType", "name" }, new String[] { "ecdID", "opID", "csID", "csECName", "csOpName", "atdID", "templateName" },
                            new String[] { "iconID", "width", "height" }, new String[] { "id_hi", "id_lo", "revision", "branch" } };
                    String newIdCol = "ID_";
                    // The old column name is adjusted to the identifier case taken from the
                    // metadata, so it can be compared with column names read from constraint
                    // metadata below.
                    String oldIdCol = MetaDataTools.adjustIdentifierCase(metaData, newIdCol);

                    for (int i = 0; tableNames.length > i; i++) {
                        String tableName = tableNames[i];
                        String pkName = pkNames[i];
                        String seqName = seqNames[i];
                        String[] uniqueCols = uniqueColsPerTable[i];

                        // If an ID column already exists, its values go into a temporary column
                        // that later replaces it. Otherwise the new column is created directly
                        // under its final name.
                        boolean colExists = eCon.columnExists(oldIdCol, tableName);
                        String tmpIdCol;
                        if (!colExists) {
                            tmpIdCol = newIdCol;
                        } else {
                            tmpIdCol = "ID_BPM_3142"; // temporary column holding the IDs until the old column is replaced
                        }

                        eCon.addColumn(tableName, tmpIdCol, eCon.getCorrespondingDBType(Types.BIGINT));
                        Statement stmt = null;
                        try {
                            stmt = eCon.createStatement();

                            // Fresh numbering starts at 1. When IDs are copied, the sequence
                            // starts one past the current maximum.
                            long seqStart = 1;
                            if (colExists) {
                                stmt.execute(String.format("UPDATE %s SET %s = %s", tableName, tmpIdCol, oldIdCol));
                                ResultSet rs = null;
                                try {
                                    rs = stmt.executeQuery(String.format("SELECT MAX(%s) FROM %s", oldIdCol, tableName));
                                    // MAX over an empty table returns one row holding NULL, and
                                    // getLong reads that as 0, so seqStart becomes 1. A maximum of
                                    // 41 gives 42. The error branch is reached only if the query
                                    // returns no row at all.
                                    if (rs.next()) {
                                        seqStart = rs.getLong(1) + 1;

                                        rs = JDBCTools.close(rs);
                                    } else {
                                        String msg = "Cannot determine the maximum ID in the column '%s' in table '%s'. 'SELECT MAX' is not working. This is required for creating the "
                                                + "corresponding sequence '%s'.";
                                        msg = String.format(msg, oldIdCol, tableName, seqName);
                                        throw new UpdateException(msg);
                                    }
                                } finally {
                                    JDBCTools.closeQuietly(rs);
                                }
                            } else {
                                // Builds "SELECT a, b FROM t". The delete removes only the last
                                // comma and keeps its trailing space, so "a, b, " becomes "a, b "
                                // before "FROM" is appended.
                                StringBuilder query = new StringBuilder("SELECT ");
                                for (int j = 0; uniqueCols.length > j; j++) {
                                    query.append(uniqueCols[j]).append(", ");
                                }
                                query.delete(query.length() - 2, query.length() - 1);
                                query.append("FROM ").append(tableName);

                                // Template with the new ID as the first placeholder and one
                                // condition placeholder per unique column, joined with " AND " and
                                // filled from selection below.
                                StringBuilder update = new StringBuilder("UPDATE ");
                                update.append(tableName).append(" SET ").append(tmpIdCol).append(" = %s WHERE ");
                                update.append(StringTools.repeat("%s", " AND ", uniqueCols.length));

                                Statement updtStmt = null;
                                try {
                                    updtStmt = eCon.createStatement();
                                    String[] selection;
                                    ResultSet rs = null;
                                    try {
                                        rs = stmt.executeQuery(query.toString());
                                        int colType;
                                        while (rs.next()) {
                                            // selection[0] holds the new ID and selection[1..n]
                                            // the WHERE conditions. IDs follow the order in which
                                            // the unordered SELECT returns rows, so after three
                                            // rows seqStart is 4 and the sequence continues there.
                                            selection = new String[uniqueCols.length + 1];
                                            selection[0] = Long.toString(seqStart++);
                                            // j runs from 1 to n because it is both the JDBC
                                            // column index and the selection index; uniqueCols[j -
                                            // 1] names the matching column.
                                            for (int j = 1; uniqueCols.length >= j; j++) {
                                                colType = rs.getMetaData().getColumnType(j);
                                                String sValue = null;
                                                // On Oracle these columns come back as NUMERIC. A
                                                // precision of 1 is treated as a boolean flag and
                                                // any other precision as BIGINT, so each column
                                                // takes the matching branch of the switch.
                                                if (DatabaseName.ORACLE == db) {
                                                    int prec = rs.getMetaData().getPrecision(j);
                                                    if (Types.NUMERIC == colType) {
                                                        if (1 == prec) {
                                                            colType = Types.BIT;
                                                        } else {
                                                            colType = Types.BIGINT;
                                                        }
                                                    }
                                                }
                                                // NULL values become "IS NULL" conditions because "=
                                                // NULL" matches no row. Values of any type not
                                                // listed are read as booleans and written as 1 or 0.
                                                switch (colType) {
                                                    case Types.CHAR :
                                                    case Types.VARCHAR :
                                                    case Types.LONGVARCHAR :
                                                    case Types.NCHAR :
                                                    case Types.NVARCHAR :
                                                    case Types.LONGNVARCHAR :
                                                        sValue = rs.getString(j);
                                                        if (rs.wasNull()) {
                                                            selection[j] = String.format("%s IS NULL", uniqueCols[j - 1]);
                                                        } else {
                                                            // Single quotes are doubled inside the literal, so
                                                            // O'Neil becomes 'O''Neil'.
                                                            selection[j] = String.format("%s = '%s'", uniqueCols[j - 1], sValue.replace("'", "''"));
                                                        }
                                                        break;

                                                    case Types.BIGINT :
                                                        long lValue = rs.getLong(j);
                                                        if (rs.wasNull()) {
                                                            selection[j] = String.format("%s IS NULL", uniqueCols[j - 1]);
                                                        } else {
                                                            selection[j] = String.format("%s = %d", uniqueCols[j - 1], lValue);
                                                        }
                                                        break;

                                                    default :
                                                        boolean bValue = rs.getBoolean(j);
                                                        if (rs.wasNull()) {
                                                            selection[j] = String.format("%s IS NULL", uniqueCols[j - 1]);
                                                        } else {
                                                            selection[j] = String.format("%s = %s", uniqueCols[j - 1], bValue ? "1" : "0");
                                                        }
                                                        break;
                                                }
                                            }
                                            // Each row adds one UPDATE to the batch. The batch
                                            // runs only after the result set it was built from has
                                            // been closed.
                                            updtStmt.addBatch(String.format(update.toString(), (Object[]) selection));
                                        }
                                        rs = txManager.close(rs);
                                    } finally {
                                        txManager.closeQuietly(rs);
                                    }
                                    updtStmt.executeBatch();
                                    updtStmt = txManager.close(updtStmt);
                                } finally {
                                    txManager.closeQuietly(updtStmt);
                                }
                            }

                            // Making the column NOT NULL requires that every row received an ID
                            // above; a row that none of the batched updates matched would make
                            // this step fail.
                            eCon.updateColumnsNullable(tableName, false, tmpIdCol);
                            // A sequence that already exists is kept with its current state, and
                            // seqStart is not applied to it.
                            if (!eCon.sequenceExists(seqName)) {
                                eCon.createSequence(seqName, seqStart, 1L);
                            }

                            // changePk is filled by DbUpdateTools.updateConstraints and then
                            // passed to SQLTools.executeSQLStatements, so it carries the
                            // statements that rework the constraints.
                            List<String> changePk = new ArrayList<String>();
                            PrimaryKey pk = MetaDataTools.readPrimaryKey(metaData, eCon.getCatalog(), eCon.getSchema(), tableName);
                            // A table without a primary key gets a new one named pkName. An
                            // existing key keeps its name but now covers only the new ID column.
                            if (null == pk) {
                                pk = new PrimaryKey(pkName, tableName, tmpIdCol);
                            } else {
                                pk.setColumns(new String[] { tmpIdCol });
                            }

                            // Unique constraints that include the old ID column are pointed at the
                            // new column. Every constraint, changed or not, is put into newUcs
                            // under its name.
                            UniqueConstraint[] ucs = MetaDataTools.readUniqueConstraints(db, metaData, eCon.getCatalog(), eCon.getSchema(), tableName);
                            Map<String, String[]> newUcs = new HashMap<String, String[]>(ucs.length + 1);
                            for (int j = 0; ucs.length > j; j++) {
                                if (ucs[j].containsColumn(oldIdCol)) {
                                    String[] cols = ucs[j].getColumns();
                                    for (int k = 0; cols.length > k; k++) {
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

                            // The old column can only be dropped after the constraints have been
                            // moved off it. The temporary column then takes the final name ID_.
                            if (colExists) {
                                eCon.dropColumn(tableName, oldIdCol);
                                eCon.renameColumn(tableName, tmpIdCol, newIdCol);
                            }

                            stmt = JDBCTools.close(stmt);
                        } finally {
                            JDBCTools.closeQuietly(stmt);
                        }
                    }
                }
            });

            /*
             * If the database does not contain the AR tables yet, create them directly at the latest version.
             * Otherwise the existing structure is taken as version 7 so that the subsequent updates are performed.
             */
            if (!con.tableExists("AR_Resources")) {
                // The target version is at least 1, whatever getLatestVersion returns.
                int latestVersion = Math.max(um.getLatestVersion(), 1);
                um.registerUpdate(new DbUpdateManager.Update(-1, latestVersion) {

                    @Override
                    public void performUpdate(ExtendedConnection eCon) throws SQLException, IOException {

                        getLogger().warning("Creating and initialising database structure for ActivityRepository.");
                        // The create script is loaded as a classpath resource relative to this
                        // class's package.
                        SQLTools.runSQLScript(eCon, SQLActivityRepositoryStorage.class.getResourceAsStream("sqlscripts/ar-create.sql"));
                    }
                });
            } else {
                um.registerUpdate(new DbUpdateManager.Update(-1, 7) {

                    @Override
                    public void performUpdate(ExtendedConnection eCon) throws SQLException, IOException {

                        // nothing to do, the existing structure corresponds to version 7
                    }
                });
            }
            // Runs the registered updates on the connection opened above. The transaction is
            // finished only if all of them succeed.
            um.performUpdates(initSession, con);

            // Any exception, including a failed finish, is rethrown as AbortServiceException.
            // closeTransaction in the finally block runs in every case.
            txManager.finishTransaction(initSession);
        } catch (Exception ex) {
            String msg = "An error occured while trying to verify/create the database structure.";
            throw new AbortServiceException(msg, ex);
        } finally {
            txManager.closeTransaction(initSession);
        }

        // The sub-storages are created only once the schema is current; each receives this object
        // and the same alive time.
        this.revisonStorage = new SQLRevisionStorage(this, ITERATOR_ALIVE_TIME);
        this.identifierStorage = new SQLIdentifierStorage(this, ITERATOR_ALIVE_TIME);
        this.ecdStorage = new SQLECDStorage(this, ITERATOR_ALIVE_TIME);
        this.opStorage = new SQLOpStorage(this, ITERATOR_ALIVE_TIME);
        this.csStorage = new SQLCSStorage(this, ITERATOR_ALIVE_TIME);
        this.atdStorage = new SQLATDStorage(this, ITERATOR_ALIVE_TIME);
        this.resourceStorage = new SQLResourceStorage(this, ITERATOR_ALIVE_TIME);
        this.iconStorage = new SQLIconStorage(this, ITERATOR_ALIVE_TIME);
    }

    /**
     * Some getters declare the SQL subtype and others only the storage type; every one returns a
     * field set in the constructor.
     */
    @Override
    public SQLRevisionStorage getRevisionStorage() {

        return revisonStorage;
    }


    @Override
    public IdentifierStorage getIdentifierStorage() {

        return identifierStorage;
    }


    @Override
    public SQLECDStorage getECDStorage() {

        return ecdStorage;
    }


    @Override
    public SQLOpStorage getOpStorage() {

        return opStorage;
    }


    @Override
    public SQLCSStorage getCSStorage() {

        return csStorage;
    }


    @Override
    public SQLATDStorage getATDStorage() {

        return atdStorage;
    }


    @Override
    public ResourceStorage getResourceStorage() {

        return resourceStorage;
    }


    @Override
    public IconStorage getIconStorage() {

        return iconStorage;
    }


    /**
     * The call is passed to the transaction manager, and an SQLException becomes an unchecked
     * InternalServiceException with DATA_SOURCE_EXCEPTION_MSG. unreserveConnection and
     * startIteratorTransaction follow the same pattern.
     */
    @Override
    public void reserveConnection(SessionToken session, boolean readOnly) {

        try {
            txManager.reserveConnection(session, readOnly);
        } catch (SQLException sqle) {
            throw new InternalServiceException(DATA_SOURCE_EXCEPTION_MSG, sqle);
        }
    }


    @Override
    public void unreserveConnection(SessionToken session) {

        try {
            txManager.unreserveConnection(session);
        } catch (SQLException sqle) {
            throw new InternalServiceException(DATA_SOURCE_EXCEPTION_MSG, sqle);
        }
    }


    @Override
    public void startIteratorTransaction(SessionToken session) {

        try {
            txManager.startIteratorTransaction(session);
        } catch (SQLException sqle) {
            throw new InternalServiceException(DATA_SOURCE_EXCEPTION_MSG, sqle);
        }
    }


    /**
     * Unlike the methods above, this call is passed on without wrapping, so whatever the manager
     * throws reaches the caller unchanged.
     */
    @Override
    public void closeIteratorTransaction(SessionToken session) {

        txManager.closeIteratorTransaction(session);
    }


    /**
     * Returns the transaction manager bound to this storage's data source, the same one the schema
     * update and the delegating methods use.
     */
    public TxManager<SessionToken> getTxManager() {

        return txManager;
    }
}
