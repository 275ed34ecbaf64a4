/*
 * Stores process templates, their status, deployment URIs, template locks and process types in SQL
 * tables described by an SQLConstants built with the prefix PR_, and brings those tables up to
 * date when the object is built. The constructor looks up the JDBC data source and the transaction
 * manager through the registry, then runs the registered schema updates in one transaction. Only
 * after that does it create the read and write helpers that every later method delegates to. Most
 * data methods fetch a ProcessModelFactory where model objects must be built, log entry and exit,
 * and turn SQLException into DataSourceException or InternalServiceException. Multi-step writes
 * are wrapped in start, finish and close calls on the one shared ThreadTxManager.
 */
package de.bellero.adept2.core.processrepository.storage.atomic;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.dbaccess.DatabaseName;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.dbaccess.MetaDataTools;
import de.bellero.adept2.base.dbaccess.SQLTools;
import de.bellero.adept2.base.dbaccess.StatementBuilder;
import de.bellero.adept2.base.dbaccess.model.ForeignKey;
import de.bellero.adept2.base.dbaccess.model.PrimaryKey;
import de.bellero.adept2.base.dbaccess.updatemanager.DbUpdateManager;
import de.bellero.adept2.base.dbaccess.updatemanager.UpdateException;
import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic.SQLConstants;
import de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic.SQLReadConstants;
import de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic.SQLWriteConstants;
import de.bellero.adept2.core.processrepository.ProcessRepository;
import de.bellero.adept2.core.processrepository.abstractimplementation.RepositoryTemplateWrapper;
import de.bellero.adept2.core.processrepository.storage.ProcessRepositoryStorage;
import de.bellero.adept2.core.processrepository.storage.ProcessTemplateStorage;
import de.bellero.adept2.core.processrepository.storage.ProcessTypeStorage;
import de.bellero.adept2.core.transactionmanager.GlobalTransactionManager;
import de.bellero.adept2.core.transactionmanager.TxDbUpdateManager;
import de.bellero.adept2.core.transactionmanager.defaultimplementation.DefaultGlobalTransactionManager;
import de.bellero.adept2.core.transactionmanager.defaultimplementation.ThreadTxManager;
import de.bellero.adept2.model.common.collection.MemoryBasedCopyingRemoteIterator;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessType;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateDeltaLayer;
import de.bellero.adept2.model.processmodel.TemplateProxy;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.util.DataSourceException;

import java.io.IOException;
import java.net.URI;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.w3c.dom.Document;

/**
 * One instance serves as repository, template and type storage at once; the logger and the
 * logMethodEntry and logMethodExit calls come from the repository service passed to the
 * superclass.
 */
public class SqlStorage extends AbstractSubService<AbstractADEPT2Service>
                        implements ProcessRepositoryStorage, ProcessTemplateStorage, ProcessTypeStorage {

    /*
     * Constants
     */
    public static final String            DATA_SOURCE_EXCEPTION_MSG = "An error occurred while accessing the database in the process repository!";

    /*
     * Attributes
     */

    protected final SQLConstants          sqlConstants;
    /**
     * Both are built from sqlConstants in the constructor, so read and write statements use the
     * same PR_ configuration as the update code.
     */
    protected final SQLReadConstants      readConstants;
    protected final SQLWriteConstants     writeConstants;

    /**
     * Kept after construction because the template and type reads look up the ProcessModelFactory
     * through it on every call rather than caching one.
     */
    protected final Registry              registry;
    /**
     * The two helpers are assigned at the very end of the constructor, after the schema updates
     * succeeded; every read or write below goes through them, and both are given the same txMgr.
     */
    protected final SqlHelpReadPr         helpRead;
    protected final SqlHelpWritePr        helpWrite;

    /**
     * The constructor, the transaction methods and both helpers use this one instance, so a
     * transaction opened through startTransaction is handled by the same manager the helpers work
     * with.
     */
    protected final ThreadTxManager       txMgr;

    /**
     * Needs the JDBCDataSource and GlobalTransactionManager services to be registered; if the
     * schema updates fail with SQLException or UpdateException, construction ends with
     * AbortServiceException and no helpers exist. maxStatementLength is handed on only to the read
     * helper.
     */
    public SqlStorage(SessionToken initSession, Registry registry, AbstractADEPT2Service pr, int maxStatementLength)
            throws AbortServiceException {
        super(pr);
        this.registry = registry;

        this.sqlConstants = new SQLConstants("PR_");
        this.readConstants = new SQLReadConstants(this.sqlConstants);
        this.writeConstants = new SQLWriteConstants(this.sqlConstants);

        JDBCDataSource ds = registry.getServiceOfType(initSession, "JDBCDataSource", JDBCDataSource.class);
        GlobalTransactionManager gtm = registry.getServiceOfType(initSession, "GlobalTransactionManager",
                                                                 GlobalTransactionManager.class);

        // The casts require the registered GlobalTransactionManager to be a
        // DefaultGlobalTransactionManager and its manager for this data source to be a
        // ThreadTxManager; anything else ends construction with ClassCastException.
        this.txMgr = (ThreadTxManager) ((DefaultGlobalTransactionManager) gtm).getThreadTxManager(ds);

        ExtendedConnection con = null;
        try {
            // A write transaction (readOnly false) surrounds all updates; finishTransaction is
            // reached only when every update succeeded, while the closeTransaction in the finally
            // runs on every path, including failures.
            con = this.txMgr.startTransaction(false);
            try {
                // The update manager is keyed to ProcessRepository and works with the same txMgr;
                // performUpdates is later called with the current thread and this transaction's
                // connection.
                TxDbUpdateManager<Thread> um = new TxDbUpdateManager<>(ProcessRepository.class, this.txMgr, pr);

                // Update of own tables
                um.registerUpdate(new DbUpdateManager.Update(1, 2) {

                    // Registered with the versions 1 and 2, this step turns integer flag columns
                    // into real BOOLEAN columns, but only on Derby and DB2; on any other database
                    // the body does nothing.
                    @Override
                    public void performUpdate(ExtendedConnection eCon) throws SQLException {
                        // checks if the database is affected by the update (on some databases
                        // alter column including conversion is supported, on others we do it ourselves)
                        if (DatabaseName.DERBY == eCon.getDatabaseName() || DatabaseName.DB2 == eCon.getDatabaseName()) {
                            // BOOLEAN COLUMNS
                            String[] tables = new String[] {

                                    SqlStorage.this.sqlConstants.TABLE_NODE,
                                    SqlStorage.this.sqlConstants.TABLE_PARAMETER,
                                    SqlStorage.this.sqlConstants.TABLE_PARAMETER,
                                    SqlStorage.this.sqlConstants.TABLE_PARAMETER,
                                    SqlStorage.this.sqlConstants.TABLE_PARAMETER,
                                    SqlStorage.this.sqlConstants.TABLE_PARAMETER,
                                    SqlStorage.this.sqlConstants.TABLE_PARAMETER_CONFIGURATION,

                                    SqlStorage.this.sqlConstants.TABLE_TEMPLATESTATUS,
                                    SqlStorage.this.sqlConstants.TABLE_TEMPLATESTATUS,
                                    SqlStorage.this.sqlConstants.TABLE_TEMPLATESTATUS,
                                    SqlStorage.this.sqlConstants.TABLE_TEMPLATESTATUS,
                                    SqlStorage.this.sqlConstants.TABLE_TEMPLATESTATUS,
                                    SqlStorage.this.sqlConstants.TABLE_TEMPLATESTATUS,
                                    SqlStorage.this.sqlConstants.TABLE_TEMPLATESTATUS,
                                    SqlStorage.this.sqlConstants.TABLE_TEMPLATESTATUS,
                                    SqlStorage.this.sqlConstants.TABLE_TEMPLATESTATUS,
                                    SqlStorage.this.sqlConstants.TABLE_TEMPLATESTATUS,
                                    SqlStorage.this.sqlConstants.TABLE_TEMPLATE_CONFIGURATION,
                                    SqlStorage.this.sqlConstants.TABLE_TEMPLATE_CONFIGURATION_DESCRIPTION,

                                    SqlStorage.this.sqlConstants.TABLE_DATA_ELEMENT,
                                    SqlStorage.this.sqlConstants.TABLE_DATA_ELEMENT,
                                    SqlStorage.this.sqlConstants.TABLE_DATA_EDGE,
                                    SqlStorage.this.sqlConstants.TABLE_DATA_EDGE,
                                    SqlStorage.this.sqlConstants.TABLE_DATA_EDGE,

                                    SqlStorage.this.sqlConstants.TABLE_EBP,
                                    SqlStorage.this.sqlConstants.TABLE_EBP,
                                    SqlStorage.this.sqlConstants.TABLE_EBP,
                                    SqlStorage.this.sqlConstants.TABLE_EBP_CONFIGURATION,
                                    SqlStorage.this.sqlConstants.TABLE_SUBPROCESS,

                                    SqlStorage.this.sqlConstants.TABLE_ACTIVITY,
                                    SqlStorage.this.sqlConstants.TABLE_ACTIVITY,
                                    SqlStorage.this.sqlConstants.TABLE_ACTIVITY
                            };
                            // cols lines up with tables by index, so cols[i] is a column of
                            // tables[i]; a table name repeats once for each of its columns. Both
                            // arrays must keep the same length, since the loop walks tables.length
                            // and indexes cols with the same i.
                            String[] cols = new String[] {

                                    SQLConstants.COL_NODE_ALL[SQLConstants.IDX_NODE_ALL_IS_AUTO_START],
                                    SQLConstants.COL_PROCESSMODELPARAMETER_ALL[SQLConstants.IDX_PMP_ALL_CONNECTOR_DISABLED],
                                    SQLConstants.COL_PROCESSMODELPARAMETER_ALL[SQLConstants.IDX_PMP_ALL_IS_DECISION_PARAMETER],
                                    SQLConstants.COL_PROCESSMODELPARAMETER_ALL[SQLConstants.IDX_PMP_ALL_IS_FAILURE],
                                    SQLConstants.COL_PROCESSMODELPARAMETER_ALL[SQLConstants.IDX_PMP_ALL_IS_OPTIONAL],
                                    SQLConstants.COL_PROCESSMODELPARAMETER_ALL[SQLConstants.IDX_PMP_ALL_IS_VIRTUAL],
                                    SQLConstants.COL_PARAMETERCONFIGURATION_ALL[SQLConstants.IDX_PMP_CONF_ALL_IS_FIXED],

                                    SQLConstants.COL_TEMPLATESTATUS_ALL[SQLConstants.IDX_TEMPLATESTATUS_ALL_TOP_LEVEL_USAGE],
                                    SQLConstants.COL_TEMPLATESTATUS_ALL[SQLConstants.IDX_TEMPLATESTATUS_ALL_IS_DERIVABLE],
                                    SQLConstants.COL_TEMPLATESTATUS_ALL[SQLConstants.IDX_TEMPLATESTATUS_ALL_TL_OUTDATED],
                                    SQLConstants.COL_TEMPLATESTATUS_ALL[SQLConstants.IDX_TEMPLATESTATUS_ALL_SP_OUTDATED],
                                    SQLConstants.COL_TEMPLATESTATUS_ALL[SQLConstants.IDX_TEMPLATESTATUS_ALL_TL_INSTANTIABLE],
                                    SQLConstants.COL_TEMPLATESTATUS_ALL[SQLConstants.IDX_TEMPLATESTATUS_ALL_SP_INSTANTIABLE],
                                    SQLConstants.COL_TEMPLATESTATUS_ALL[SQLConstants.IDX_TEMPLATESTATUS_ALL_TL_INSTANCES_MIGRATABLE],
                                    SQLConstants.COL_TEMPLATESTATUS_ALL[SQLConstants.IDX_TEMPLATESTATUS_ALL_SP_INSTANCES_MIGRATABLE],
                                    SQLConstants.COL_TEMPLATESTATUS_ALL[SQLConstants.IDX_TEMPLATESTATUS_ALL_TL_INSTANCES_CHANGEABLE],
                                    SQLConstants.COL_TEMPLATESTATUS_ALL[SQLConstants.IDX_TEMPLATESTATUS_ALL_SP_INSTANCES_CHANGEABLE],
                                    SQLConstants.COL_TEMPLATECONFIGURATION_ALL[SQLConstants.IDX_TEMPLATE_CONF_ALL_IS_FIXED],
                                    SQLConstants.COL_TEMPLATECONFIGURATIONDESCRIPTION_ALL[SQLConstants.IDX_TEMPLATE_CONF_DESC_ALL_IS_OPTIONAL],

                                    SQLConstants.COL_DATAELEMENT_ALL[SQLConstants.IDX_DATAELEMENT_ALL_IS_PUBLIC],
                                    SQLConstants.COL_DATAELEMENT_ALL[SQLConstants.IDX_DATAELEMENT_ALL_IS_VIRTUAL],
                                    SQLConstants.COL_DATAEDGE_ALL[SQLConstants.IDX_DATAEDGE_ALL_PARAMETER_IS_INDEXED],
                                    SQLConstants.COL_DATAEDGE_ALL[SQLConstants.IDX_DATAEDGE_ALL_CONNECTOR_DISABLED],
                                    SQLConstants.COL_DATAEDGE_ALL[SQLConstants.IDX_DATAEDGE_ALL_IS_OPTIONAL],

                                    SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[SQLConstants.IDX_EXECUTABLEBUSINESSPROCESS_ALL_IS_CLOSEABLE],
                                    SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[SQLConstants.IDX_EXECUTABLEBUSINESSPROCESS_ALL_IS_SUSPENDABLE],
                                    SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[SQLConstants.IDX_EXECUTABLEBUSINESSPROCESS_ALL_IS_RESETTABLE],
                                    SQLConstants.COL_EBPCONFIGURATION_ALL[SQLConstants.IDX_EBP_CONF_ALL_IS_FIXED],
                                    SQLConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_IS_VAR_PAR],

                                    SQLConstants.COL_ACTIVITY_ALL[SQLConstants.IDX_ACTIVITY_ALL_IS_DECISION_ACTIVITY],
                                    SQLConstants.COL_ACTIVITY_ALL[SQLConstants.IDX_ACTIVITY_ALL_SUPPORTS_TEST_EXECUTION],
                                    SQLConstants.COL_ACTIVITY_ALL[SQLConstants.IDX_ACTIVITY_ALL_SUPPORTS_VIEW_ONLY]
                            };

                            // BOOLEAN COLUMNS THAT ARE NOT NULL
                            String[] nnTables = new String[] {

                                    SqlStorage.this.sqlConstants.TABLE_PARAMETER,
                                    SqlStorage.this.sqlConstants.TABLE_PARAMETER_UA,
                                    SqlStorage.this.sqlConstants.TABLE_PARAMETER_CONFIGURATION,

                                    SqlStorage.this.sqlConstants.TABLE_EBP_UA,
                                    SqlStorage.this.sqlConstants.TABLE_EBP_PLUGINS,
                                    SqlStorage.this.sqlConstants.TABLE_PARAMETER_PLUGINS
                            };

                            // nnCols pairs with nnTables by index in the same way; these NOT NULL
                            // columns get a separate loop because they are added with a default
                            // and their tables' primary keys are dropped and re-added around the
                            // change.
                            String[] nnCols = new String[] {

                                    SQLConstants.COL_PROCESSMODELPARAMETER_ALL[SQLConstants.IDX_PMP_ALL_IS_INDEXED],
                                    SQLConstants.COL_PARAMETERUA_ALL[SQLConstants.IDX_PMP_UA_ALL_IS_INDEXED],
                                    SQLConstants.COL_PARAMETERCONFIGURATION_ALL[SQLConstants.IDX_PMP_CONF_ALL_IS_INDEXED],

                                    SQLConstants.COL_EBPUSERATTRIBUTES_ALL[SQLConstants.IDX_EBP_UA_ALL_IS_LWP],
                                    SQLConstants.COL_EBPPLUGINS_ALL[SQLConstants.IDX_EBP_PLUGINS_ALL_IS_INDEXED],
                                    SQLConstants.COL_PARAMETERPLUGINS_ALL[SQLConstants.IDX_PMP_PLUGINS_ALL_PARAM_IS_INDEXED]
                            };

                            // Metadata, catalog and schema are read once and reused for all key
                            // lookups and for building the DROP and ADD constraint statements
                            // below.
                            DatabaseMetaData md = eCon.getMetaData();
                            String catalog = eCon.getCatalog();
                            String schema = eCon.getSchema();

                            // stmt starts as null so the outer finally can hand it to closeQuietly
                            // even when createStatement itself throws.
                            Statement stmt = null;
                            try {
                                stmt = eCon.createStatement();

                                // DROP ALL FOREIGN KEYS REFERENCING THE PARAMETER TABLE
                                ForeignKey[] fks = MetaDataTools.readExportedKeys(md, catalog, schema,
                                                                                  SqlStorage.this.sqlConstants.TABLE_PARAMETER);
                                // Every foreign key that references the parameter table is dropped
                                // first, because the loops below drop columns and the primary key
                                // of that table, changes that a referencing foreign key can block.
                                for (ForeignKey fk : fks) {
                                    String sql = StatementBuilder.dropForeignKey(md, true, fk);
                                    stmt.executeUpdate(sql);
                                }

                                // The inner finally re-adds the foreign keys saved in fks whether
                                // or not the conversion loops throw, so a failed conversion does
                                // not leave the references removed; if re-adding throws, that
                                // exception replaces the original one.
                                try {
                                    // ADD TEMPORARY COLUMN, COPY VALUES, REMOVE OLD COLUMN, RENAME
                                    String dbType = eCon.getCorrespondingDBType(Types.BOOLEAN);
                                    // For a table T and column C the two templates give UPDATE T
                                    // SET new_C = false WHERE C = 0 and UPDATE T SET new_C = true
                                    // WHERE C <> 0, so 0 becomes false and any other value, such
                                    // as 1 or -5, becomes true. A NULL in C matches neither
                                    // statement and new_C keeps its starting value.
                                    String updFalse = "UPDATE %1$s SET new_%2$s = false WHERE %2$s = 0";
                                    String updTrue = "UPDATE %1$s SET new_%2$s = true WHERE %2$s <> 0";
                                    // Per pair: add new_C of the database's boolean type, copy the
                                    // values with the two UPDATEs, drop C, then rename new_C to C.
                                    for (int i = 0; tables.length > i; ++i) {
                                        // if the type of column is already boolean, it is an indicator that this update was
                                        // performed already
                                        if (Types.BOOLEAN != eCon.getColumnType(cols[i], tables[i])) {
                                            eCon.addColumn(tables[i], "new_" + cols[i], dbType);
                                            stmt.executeUpdate(String.format(updFalse, tables[i], cols[i]));
                                            stmt.executeUpdate(String.format(updTrue, tables[i], cols[i]));
                                            // The old column must be dropped before the rename,
                                            // otherwise the name C would still be taken.
                                            eCon.dropColumn(tables[i], cols[i]);
                                            eCon.renameColumn(tables[i], "new_" + cols[i], cols[i]);

                                        }
                                    }

                                    // NOT NULL COLUMNS
                                    // Add with default to automatically supply missing values
                                    String add = "ALTER TABLE %s ADD COLUMN new_%s %s DEFAULT false NOT NULL";
                                    // The default false only supplies values for existing rows
                                    // while the NOT NULL column is added; after the two UPDATEs
                                    // have set the real values, dropDef removes the default, so
                                    // the converted column ends NOT NULL with no default.
                                    String dropDef = "ALTER TABLE %s ALTER COLUMN new_%s DROP DEFAULT";
                                    // Same BOOLEAN test as in the first loop: pairs that already
                                    // have that type are skipped, so a rerun after a partial
                                    // failure converts only the columns still left.
                                    for (int i = 0; nnTables.length > i; ++i) {
                                        if (Types.BOOLEAN != eCon.getColumnType(nnCols[i], nnTables[i])) {
                                            stmt.executeUpdate(String.format(add, nnTables[i], nnCols[i], dbType));
                                            stmt.executeUpdate(String.format(updFalse, nnTables[i], nnCols[i]));
                                            stmt.executeUpdate(String.format(updTrue, nnTables[i], nnCols[i]));
                                            stmt.executeUpdate(String.format(dropDef, nnTables[i], nnCols[i]));
                                            // drop pk, rename, add pk
                                            PrimaryKey pk = MetaDataTools.readPrimaryKey(md, catalog, schema, nnTables[i]);
                                            // The primary key is read before it is dropped, and
                                            // that same description re-adds it after the rename,
                                            // so a key listing C refers to the renamed BOOLEAN
                                            // column; dropping it first lets the old column be
                                            // dropped when it belongs to the key.
                                            String sql = StatementBuilder.dropPrimaryKey(md, true, pk);
                                            stmt.executeUpdate(sql);
                                            eCon.dropColumn(nnTables[i], nnCols[i]);
                                            eCon.renameColumn(nnTables[i], "new_" + nnCols[i], nnCols[i]);
                                            sql = StatementBuilder.addPrimaryKey(md, true, pk);
                                            stmt.executeUpdate(sql);
                                        }
                                    }
                                } finally {
                                    // RE-CREATE FOREIGN KEYS
                                    for (String upd : StatementBuilder.addForeignKeys(eCon, true, fks)) {
                                        stmt.executeUpdate(upd);
                                    }
                                }
                                // The value returned by close is stored back in stmt, and that
                                // value is what the finally passes to closeQuietly; if anything
                                // throws before this line, closeQuietly receives the statement
                                // that is still open.
                                stmt = SqlStorage.this.txMgr.close(stmt);
                            } finally {
                                SqlStorage.this.txMgr.closeQuietly(stmt);
                            }
                        }
                    }
                });

                // Creation of own tables (if required) Has to be last update.
                if (!con.tableExists(this.sqlConstants.TABLE_TEMPLATE)) {
                    // Only when the template table is missing is the full creation script
                    // registered, from -1 up to latestVersion, which is getLatestVersion() raised
                    // to at least 1: a reported 2 stays 2, a reported 0 becomes 1.
                    int latestVersion = Math.max(um.getLatestVersion(), 1);
                    um.registerUpdate(new DbUpdateManager.Update(-1, latestVersion) {

                        @Override
                        public void performUpdate(ExtendedConnection eCon) throws SQLException, IOException {
                            // The script pr-create.sql is read as a resource relative to this
                            // class's package and run on the connection the update manager passes
                            // in.
                            getLogger().warning("Creating and initialising database structure for ProcessRepository.");
                            SQLTools.runSQLScript(eCon,
                                                  SqlStorage.class.getResourceAsStream("sqlscripts/pr-create.sql"));
                        }
                    });
                } else {
                    // The tables already exist here, so the step from -1 to 1 is registered with
                    // an empty body and has nothing to build, unlike the creation step above.
                    um.registerUpdate(new DbUpdateManager.Update(-1, 1) {

                        @Override
                        public void performUpdate(ExtendedConnection eCon) {
                            // Didn't exist before
                        }
                    });
                }

                // Do all updates.
                um.performUpdates(Thread.currentThread(), con);

                // Reached only when performUpdates returns normally; an exception skips it and
                // goes straight to closeTransaction.
                this.txMgr.finishTransaction();
            } finally {
                this.txMgr.closeTransaction();
            }
        } catch (SQLException e) {
            // Both failure kinds abort the service with the same message and keep the cause.
            throw new AbortServiceException("Could not create or update tables for process repository storage.", e);
        } catch (UpdateException e) {
            throw new AbortServiceException("Could not create or update tables for process repository storage.", e);
        }

        // The helpers are created only after the update transaction has been closed, so they are
        // built only once the schema updates have run.
        this.helpRead = new SqlHelpReadPr(this.sqlConstants, this.readConstants, this.txMgr, pr, maxStatementLength);
        this.helpWrite = new SqlHelpWritePr(this.sqlConstants, this.writeConstants, this.txMgr, pr);
    }

    /*
     * Methods
     */

    @Override
    public ProcessTemplateStorage getProcessTemplateStorage() {
        // This object implements all three storage interfaces, so both accessors return the same
        // instance.
        return this;
    }

    @Override
    public ProcessTypeStorage getProcessTypeStorage() {
        return this;
    }

    @Override
    public void startTransaction(boolean readOnly) {
        // Lets callers open a transaction on the shared manager; an SQLException is wrapped in
        // InternalServiceException with DATA_SOURCE_EXCEPTION_MSG, so this method declares no
        // SQLException.
        try {
            this.txMgr.startTransaction(readOnly);
        } catch (SQLException sqle) {
            throw new InternalServiceException(DATA_SOURCE_EXCEPTION_MSG, sqle);
        }
    }

    @Override
    public void finishTransaction() {
        // Meant to be called between startTransaction and closeTransaction, and only on success,
        // like the pattern the write methods below use internally.
        try {
            this.txMgr.finishTransaction();
        } catch (SQLException sqle) {
            throw new InternalServiceException(DATA_SOURCE_EXCEPTION_MSG, sqle);
        }
    }

    @Override
    public void closeTransaction() {
        // Belongs in a finally after startTransaction so it runs on every path, whether or not
        // finishTransaction was reached.
        this.txMgr.closeTransaction();
    }

    @Override
    public Template getTemplate(UUID templateId) throws DataSourceException {
        // Looks up the model factory, sets it to build non-changeable objects, and lets helpRead
        // read the template with it; logMethodExit runs in the finally even when the lookup or the
        // read throws.
        service.logMethodEntry("SqlStorage.getTemplate()", null, "method entry", templateId, null, null, null, null);

        try {
            // get process model factory
            ProcessModelFactory pmf = null;
            try {
                pmf = this.registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
                pmf.setCreateChangeable(false);
            } catch (ServiceNotKnownException snke) {
                String msg = "Could not retrieve process model factory for "
                             + "creating template '%s'. Aborting template retrieval.";
                msg = String.format(msg, templateId);
                throw new InternalServiceException(msg, snke);
            }

            return this.helpRead.getTemplate(templateId, pmf);
        } finally {
            service.logMethodExit("method exit");
        }
    }

    @Override
    public ChangeableTemplate getChangeableTemplate(UUID templateId, boolean forChanges) throws DataSourceException {
        // Same flow as getTemplate but with the factory set to build changeable objects; the cast
        // to ChangeableTemplate depends on that setting and throws ClassCastException if the read
        // returns another Template type.
        service.logMethodEntry("SqlStorage.getChangeableTemplate()", null, "method entry", templateId, null, null, null,
                       null);

        try {
            // get process model factory
            ProcessModelFactory pmf = null;
            try {
                pmf = this.registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
                // Each method sets the flag itself right before the read instead of relying on an
                // earlier setting, so every call gets the kind of object it needs.
                pmf.setCreateChangeable(true);
            } catch (ServiceNotKnownException snke) {
                String msg = "Could not retrieve process model factory for "
                             + "creating changeable template '%s'. Aborting template retrieval.";
                msg = String.format(msg, templateId);
                throw new InternalServiceException(msg, snke);
            }

            return (ChangeableTemplate) this.helpRead.getTemplate(templateId, pmf);
        } finally {
            service.logMethodExit("method exit");
        }
    }

    @Override
    public TemplateProxy getTemplateProxy(UUID templateId) throws DataSourceException {
        // Reads a TemplateProxy through helpRead instead of a full template, with the factory set
        // to non-changeable as in getTemplate.
        service.logMethodEntry("SqlStorage.getTemplateProxy()", null, "method entry", templateId, null, null, null, null);

        try {
            // get process model factory
            ProcessModelFactory pmf = null;
            try {
                pmf = this.registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
                pmf.setCreateChangeable(false);
            } catch (ServiceNotKnownException snke) {
                String msg = "Could not retrieve process model factory for "
                             + "creating template proxy '%s'. Aborting template proxy retrieval.";
                msg = String.format(msg, templateId);
                throw new InternalServiceException(msg, snke);
            }

            return this.helpRead.getTemplateProxy(templateId, pmf);
        } finally {
            service.logMethodExit("method exit");
        }
    }

    @Override
    public void createTemplate(Template template, TemplateStatus templateStatus, UUID parentTemplateId,
                               String processType, String internalVersion) throws DataSourceException {
        // Writes the template, its status and its type record in one write transaction, so
        // finishTransaction is reached only when all three writes succeeded.
        service.logMethodEntry("SqlStorage.createTemplate()", null, "method entry", template.getID(), null, null, null,
                       null);

        try {
            this.txMgr.startTransaction(false);
            try {
                // insert template
                template = new RepositoryTemplateWrapper(template, internalVersion, processType);
                // The template is first wrapped with internalVersion and processType, and the
                // wrapper is what gets written; its id is then linked to parentTemplateId and the
                // process type by insertTemplateInType.
                this.helpWrite.insertOrUpdateTemplate(template);

                // insert template status
                this.helpWrite.insertOrUpdateTemplateStatus(templateStatus);

                // insert type info
                this.helpWrite.insertTemplateInType(template.getID(), parentTemplateId, processType, internalVersion);

                this.txMgr.finishTransaction();
            } finally {
                this.txMgr.closeTransaction();
            }
        } catch (SQLException sqle) {
            // SQLException from the transaction calls or the helpers becomes DataSourceException;
            // logMethodExit still runs in the finally.
            throw new DataSourceException(sqle);
        } finally {
            service.logMethodExit("method exit");
        }
    }

    @Override
    public void createEmbeddedTemplate(Template template, UUID containingTemplateId)
            throws DataSourceException {
        // Writes only the template itself in its own write transaction; unlike createTemplate, no
        // wrapper, status or type record is stored.
        service.logMethodEntry("SqlStorage.createEmbeddedTemplate()", null, "method entry", template.getID(), null, null,
                       null, null);

        try {
            this.txMgr.startTransaction(false);
            try {
                // insert template
                this.helpWrite.insertOrUpdateTemplate(template);
                this.txMgr.finishTransaction();
            } finally {
                this.txMgr.closeTransaction();
            }
        } catch (SQLException sqle) {
            throw new DataSourceException(sqle);
        } finally {
            service.logMethodExit("method exit");
        }
    }

    @Override
    public void updateTemplate(Template newProcessTemplate, Document history, TemplateDeltaLayer structuralChanges,
                               ProcessConstants.TemplateBuildtimeState newState) throws DataSourceException {
        // Within one write transaction: rewrite the template with the flag true, read its current
        // status back, apply newState to that status, then update the modification time.
        service.logMethodEntry("SqlStorage.updateTemplate()", null, "method entry", newProcessTemplate.getID(), null, null,
                       null, null);

        try {
            this.txMgr.startTransaction(false);
            try {
                // get process model factory
                ProcessModelFactory pmf = null;
                // The factory is needed here only to build the TemplateStatus read back below; a
                // missing factory throws InternalServiceException before any write, and
                // closeTransaction still runs.
                try {
                    pmf = this.registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
                    pmf.setCreateChangeable(false);
                } catch (ServiceNotKnownException snke) {
                    String msg = "Could not retrieve process model factory for "
                                 + "updating template status '%s'.  Aborting template update.";
                    msg = String.format(msg, newProcessTemplate.getID());
                    throw new InternalServiceException(msg, snke);
                }

                // update template
                this.helpWrite.insertOrUpdateTemplate(newProcessTemplate, true);

                // update status
                TemplateStatus tStatus = this.helpRead.getTemplateStatus(newProcessTemplate.getID(), pmf);

                this.helpWrite.updateTemplateStatus(tStatus, newState);

                // update last modification time
                this.helpWrite.updateTemplateModification(newProcessTemplate.getID());

                this.txMgr.finishTransaction();
            } finally {
                this.txMgr.closeTransaction();
            }
        } catch (SQLException sqle) {
            throw new DataSourceException(sqle);
        } finally {
            service.logMethodExit("method exit");
        }
    }

    @Override
    public Collection<UUID> deleteEmbeddedTemplatesOfExcept(UUID containingTemplId, Collection<UUID> embeddedTempls)
            throws DataSourceException {

        // Reads all templates embedded in containingTemplId and deletes each one whose id is not
        // in embeddedTempls. The returned collection is the one read before deleting, so it still
        // contains the removed ids. For example, stored A, B and C with embeddedTempls holding A
        // deletes B and C and returns A, B and C; an empty embeddedTempls deletes all three.
        service.logMethodEntry("SqlStorage.deleteEmbeddedTemplatesOfExcept()", null, "method entry", containingTemplId, null,
                       null, null, null);

        try {
            this.txMgr.startTransaction(false);
            try {
                // delete others
                Collection<UUID> ret = this.helpRead.getEmbeddedTemplatesOf(containingTemplId);
                for (UUID embdId : ret) {
                    if (!embeddedTempls.contains(embdId)) {
                        this.helpWrite.deleteTemplate(embdId);
                    }
                }

                this.txMgr.finishTransaction();
                return ret;
            } finally {
                this.txMgr.closeTransaction();
            }
        } catch (SQLException sqle) {
            throw new DataSourceException(sqle);
        } finally {
            service.logMethodExit("method exit");
        }

    }

    @Override
    public TemplateStatus getTemplateStatus(UUID templateId, boolean forChanges)
            throws DataSourceException {
        // Reads the status through helpRead with a factory set to non-changeable objects; no
        // transaction is opened here, and a missing factory becomes InternalServiceException.
        service.logMethodEntry("SqlStorage.getTemplateStatus()", null, "method entry", templateId, null, null, null, null);

        try {
            // get process model factory
            ProcessModelFactory pmf = null;
            try {
                pmf = this.registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
                pmf.setCreateChangeable(false);
            } catch (ServiceNotKnownException snke) {
                String msg = "Could not retrieve process model factory for "
                             + "creating changeable template '%s'. Aborting template retrieval.";
                msg = String.format(msg, templateId);
                throw new InternalServiceException(msg, snke);
            }

            return this.helpRead.getTemplateStatus(templateId, pmf);
        } finally {
            service.logMethodExit("method exit");
        }
    }

    @Override
    public void updateTemplateStatus(TemplateStatus templateStatus)
            throws DataSourceException {
        // Opens no transaction of its own; the status goes straight to
        // insertOrUpdateTemplateStatus, and logMethodExit runs even if that write throws.
        service.logMethodEntry("SqlStorage.updateTemplateStatus()", null, "method entry", templateStatus.getTemplateID(),
                       null, null, null, null);

        try {
            this.helpWrite.insertOrUpdateTemplateStatus(templateStatus);
        } finally {
            service.logMethodExit("method exit");
        }
    }

    @Override
    public Set<URI[]> getDeploymentProcessManagerURIs(UUID templateId) throws DataSourceException {

        // The URIs come back as a Set of URI arrays; arrays use identity equality, so the set
        // never merges two arrays that hold equal URIs.
        service.logMethodEntry("SqlStorage.getDeploymentProcessManagerURIs()", null, "method entry", templateId, null, null,
                       null, null);

        try {
            return this.helpRead.getDeployedUris(templateId);
        } finally {
            service.logMethodExit("method exit");
        }
    }

    @Override
    public void setDeploymentProcessManagerURIs(UUID templateId, Set<URI[]> serviceUris) throws DataSourceException {

        service.logMethodEntry("SqlStorage.setDeploymentProcessManagerURIs()", null, "method entry", templateId, null, null,
                       null, null);

        try {
            // The whole set goes to insertOrUpdateDeployedUris for templateId in one call, without
            // a transaction opened here.
            this.helpWrite.insertOrUpdateDeployedUris(templateId, serviceUris);
        } finally {
            service.logMethodExit("method exit");
        }
    }

    @Override
    public int lockTemplate(UUID templateId, QualifiedAgent requestingAgent) throws DataSourceException {
        // Logs entry without the template id and returns the int from incTemplateLock unchanged;
        // unlockTemplate below mirrors this with decTemplateLock.
        service.logMethodEntry("SqlStorage.lockTemplate()", null, "method entry");
        try {
            return this.helpWrite.incTemplateLock(templateId, requestingAgent);
        } finally {
            service.logMethodExit("method exit");
        }
    }

    @Override
    public int unlockTemplate(UUID templateId) throws DataSourceException {
        service.logMethodEntry("SqlStorage.unlockTemplate()", null, "method entry");
        try {
            return this.helpWrite.decTemplateLock(templateId);
        } finally {
            service.logMethodExit("method exit");
        }
    }

    @Override
    public Map<UUID, QualifiedAgent> getTemplateLocks() throws DataSourceException {
        // Returns the map from template id to agent as read by helpRead; no model factory is
        // fetched here.
        service.logMethodEntry("SqlStorage.getTemplateLocks()", null, "method entry");
        try {
            return this.helpRead.getTemplateLocks();
        } finally {
            service.logMethodExit("method exit");
        }
    }

    @Override
    public Set<ProcessType> getAllProcessTypes() throws DataSourceException {
        // Builds every process type with a non-changeable factory; the error message carries no id
        // because this call is not about a single type.
        service.logMethodEntry("SqlStorage.getAllProcessTypes()", null, "method entry");
        try {
            // get process model factory
            ProcessModelFactory pmf = null;
            try {
                pmf = this.registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
                pmf.setCreateChangeable(false);
            } catch (ServiceNotKnownException snke) {
                String msg = "Could not retrieve process model factory for "
                             + "creating process types. Aborting process type retrieval.";
                throw new InternalServiceException(msg, snke);
            }

            return this.helpRead.getAllProcessTypes(pmf);
        } finally {
            service.logMethodExit("method exit");
        }
    }

    @Override
    public RemoteIterator<List<ProcessType>> getAllProcessTypesIterator() throws DataSourceException {
        service.logMethodEntry("SqlStorage.getAllProcessTypesIterator()", null, "method entry");
        try {
            // A read-only transaction covers the full read; getAllProcessTypes is called on this
            // same object, so its own entry and exit logging appear inside this method's.
            this.txMgr.startTransaction(true);
            try {
                // TODO resource intensive
                Collection<ProcessType> ret = this.getAllProcessTypes();
                this.txMgr.finishTransaction();
                // The iterator is built after finishTransaction from the collection already read
                // into memory, wrapped in a MemoryBasedCopyingRemoteIterator.
                return new MemoryBasedCopyingRemoteIterator<>(ret);
            } finally {
                this.txMgr.closeTransaction();
            }
        } catch (SQLException e) {
            throw new DataSourceException("SQLException", e);
        } finally {
            service.logMethodExit("method exit");
        }
    }

    @Override
    public ProcessType createProcessType(String newProcessType, UUID newTemplateId)
            throws DataSourceException {
        // The factory is fetched before the transaction starts, so a missing factory fails with
        // InternalServiceException without any transaction being opened.
        service.logMethodEntry("SqlStorage.createProcessType()", null, "method entry", newTemplateId, null, null, null,
                       null);

        try {
            // get process model factory
            ProcessModelFactory pmf = null;
            try {
                pmf = this.registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
                pmf.setCreateChangeable(false);
            } catch (ServiceNotKnownException snke) {
                String msg = "Could not retrieve process model factory for "
                             + "creating process type '%s' with root template '%s'. "
                             + "Aborting process type creation.";
                msg = String.format(msg, newProcessType, newTemplateId);
                throw new InternalServiceException(msg, snke);
            }
            this.txMgr.startTransaction(false);
            try {
                // insertProcessTypeIfNew returns a numeric id, which is read back into a
                // ProcessType within the same transaction before finishTransaction, so the
                // returned object comes from the stored row.
                long procTypeId = this.helpWrite.insertProcessTypeIfNew(newProcessType, newTemplateId);

                ProcessType ret = this.helpRead.getProcessType(procTypeId, pmf);

                this.txMgr.finishTransaction();
                return ret;
            } finally {
                this.txMgr.closeTransaction();
            }
        } catch (SQLException e) {
            // SQLException from starting the transaction, the insert or the read becomes
            // DataSourceException with the message SQLException; logMethodExit still runs.
            throw new DataSourceException("SQLException", e);

        } finally {
            service.logMethodExit("method exit");
        }
    }

}
