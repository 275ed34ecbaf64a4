/*
 * Runs the resource model service. On init it makes sure the RMM_ResourceModel table exists, loads
 * the single model document stored under ID 1 and hands that same Document to an explorer and a
 * change-operations component, which it then initialises. Start and shutdown are forwarded to both
 * components around the superclass calls. Every database access goes through the thread
 * transaction manager obtained in init, so init must run before loadXml or modelChanged. After a
 * change, modelChanged writes the whole document back to row 1 and then passes it to the explorer.
 */
package de.bellero.adept2.core.resmodelmanager.defaultimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.dbaccess.SQLTools;
import de.bellero.adept2.base.dbaccess.updatemanager.DbUpdateManager;
import de.bellero.adept2.base.dbaccess.updatemanager.UpdateException;
import de.bellero.adept2.base.service.AbstractConfigurableAuthenticatedService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.resmodelmanager.ResModelChangeOperations;
import de.bellero.adept2.core.resmodelmanager.ResModelExplorer;
import de.bellero.adept2.core.resmodelmanager.ResModelExpressionEvaluation;
import de.bellero.adept2.core.resmodelmanager.ResModelManager;
import de.bellero.adept2.core.transactionmanager.GlobalTransactionManager;
import de.bellero.adept2.core.transactionmanager.TxDbUpdateManager;
import de.bellero.adept2.core.transactionmanager.defaultimplementation.DefaultGlobalTransactionManager;
import de.bellero.adept2.core.transactionmanager.defaultimplementation.ThreadTxManager;
import de.bellero.adept2.model.resourcemodel.Resource;
import de.bellero.adept2.model.resourcemodel.builder.ResourceModelFactory;
import de.bellero.adept2.model.resourcemodel.xml.XmlExport;
import de.bellero.adept2.util.xml.XMLFormatException;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.commons.configuration2.Configuration;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * The default implementation of the ResModelManager interface.
 */
@ConfigurationDescription(properties = {
        @Property(name = DefaultResModelManager.CONF_CREATE_TEST_DATA, type = Property.Type.BOOLEAN,
                defaultValue = "true", description = "Whether the test resource model should be created.")
})
public class DefaultResModelManager extends AbstractConfigurableAuthenticatedService implements ResModelManager {

    // Configuration key for whether test data seeds an empty table; the annotation declares it
    // boolean with default true.
    protected static final String CONF_CREATE_TEST_DATA = "CreateTestData";

    /**
     * Name of the table to save the resource model data into.
     */
    protected static final String RES_MODEL_TABLE = "RMM_ResourceModel";

    /**
     * Name of the identifier column in the resource model table.
     */
    protected static final String COL_ID = "ID";

    /**
     * Name of the xml column in the resource model table.
     */
    protected static final String COL_RES_MODEL = "ResModel";

    // Read once in the constructor and consulted only by loadXml when row 1 holds no model.
    protected final boolean createTestData;

    // Built from xml/resource.xsd next to the Resource class; it validates the model read from the
    // database and the test file, and is shared with the change operations.
    protected final Schema schema;
    // Shared exporter that creates the empty model document and is passed to both components.
    protected final XmlExport export;
    // Factory looked up by name in the registry and handed to both components.
    protected final ResourceModelFactory rmf;

    /**
     * The thread tx manager to use for obtaining database connections for the current thread.
     */
    protected ThreadTxManager dataSource;

    // Both stay null until init succeeds, and start and shutdown call into them; the explorer also
    // serves as the expression evaluation.
    protected DefaultResModelExplorer rmExplorer;
    protected DefaultResModelChangeOperations rmChangeOperations;

    /**
     * Creates a new Default Resource Model Manager.
     * 
     * @param conf The configuration
     * @param registry The registry of the BelleRo GT Platform
     * @throws ConfigurationException If there was a problem with the configuration
     * @throws ServiceNotKnownException If ResourceModelFactory cannot be found in registry
     * @throws SAXException If there was a serious error with the underlying XML
     */
    public DefaultResModelManager( Configuration conf, Registry registry )
            throws ConfigurationException, ServiceNotKnownException, SAXException {
        super( conf, registry, ResModelManager.class );

        // W3C XML Schema factory; newSchema below throws SAXException if the XSD cannot be read or
        // parsed, which aborts construction.
        SchemaFactory schemaFactory = SchemaFactory.newInstance( XMLConstants.W3C_XML_SCHEMA_NS_URI );

        this.schema = schemaFactory.newSchema( Resource.class.getResource( "xml/resource.xsd" ) );
        this.export = new XmlExport();
        // Throws ServiceNotKnownException when no factory is registered under that name.
        this.rmf = registry.getModelFactory( "ResourceModelFactory", ResourceModelFactory.class );

        // The value is fixed for the life of the service, since the field is final and
        // setConfigurationValue ignores changes.
        this.createTestData = this.configuration.getBoolean( CONF_CREATE_TEST_DATA );
    }

    @Override
    public void init( URI[] locUris, URI[] globUris ) throws AbortServiceException {
        // Superclass init runs first; the session created next is used only for the two registry
        // lookups.
        super.init( locUris, globUris );

        // set up database (tables etc.)
        SessionToken session = createSession();
        JDBCDataSource ds = this.registry.getServiceOfType( session, "JDBCDataSource", JDBCDataSource.class );
        GlobalTransactionManager gtm =
                this.registry.<GlobalTransactionManager> getServiceOfType( session, "GlobalTransactionManager", GlobalTransactionManager.class );
        // Requires the registered transaction manager to be a DefaultGlobalTransactionManager and
        // its thread manager a ThreadTxManager; other types make these casts throw
        // ClassCastException.
        this.dataSource =
                (ThreadTxManager) ( (DefaultGlobalTransactionManager) gtm ).getThreadTxManager( ds );
        ExtendedConnection con = null;
        try {
            con = this.dataSource.startTransaction( false );
            // The inner finally always closes the transaction, while the outer catches turn SQL
            // and update failures into AbortServiceException.
            try {
                // now (after starting transaction) is the only time we can create the update
                // manager
                TxDbUpdateManager<Thread> um =
                        new TxDbUpdateManager<Thread>( ResModelManager.class,
                                this.dataSource, this );
                // A missing table means a fresh database: one update from -1 to the latest known
                // version runs the create script, so the new schema counts as current.
                if( !con.tableExists( RES_MODEL_TABLE ) ) {
                    // in contrast to other services, this one has no base version!
                    int latestVersion = Math.max( um.getLatestVersion(), 1 );
                    um.registerUpdate( new DbUpdateManager.Update( -1, latestVersion ) {

                        @Override
                        public void performUpdate( ExtendedConnection eCon )
                                throws SQLException, IOException {
                            getLogger().warning( "Creating and initialising database structure for ResModelManager." );

                            SQLTools.runSQLScript( eCon, DefaultResModelManager.class
                                    .getResourceAsStream( "sqlscripts/rmm-create.sql" ) );
                        }
                    } );
                }
                else {
                    // Table already present: only a no-op step from -1 to 1 is registered.
                    um.registerUpdate( new DbUpdateManager.Update( -1, 1 ) { // in contrast to other services, this one
                                                          // has no base version!

                        @Override
                        public void performUpdate( ExtendedConnection eCon ) {
                            // no updates
                        }
                    } );
                }
                // Runs the registered steps for this thread on the open connection.
                // finishTransaction follows only on success; on an exception it is skipped and the
                // finally just closes.
                um.performUpdates( Thread.currentThread(), con ); // make sure no updates
                                                // required
                this.dataSource.finishTransaction(); // to release update manager
            }
            finally {
                // Runs whether or not the updates succeeded, so the thread's transaction does not
                // stay open after this block.
                this.dataSource.closeTransaction();
            }
        }
        catch( SQLException e ) {
            String msg = "Could not create or update tables for resource model manager.";
            throw new AbortServiceException( msg, e );
        }
        catch( UpdateException e ) {
            String msg = "Could not create or update tables for resource model manager.";
            throw new AbortServiceException( msg, e );
        }

        try {
            // Loading uses its own transaction after the update one closed. The same Document
            // instance goes to both components, so edits made through one are visible to the
            // other.
            Document resModel = loadXml();

            this.rmExplorer = new DefaultResModelExplorer( this, resModel, this.rmf, this.export );
            this.rmChangeOperations =
                    new DefaultResModelChangeOperations( this, resModel, this.schema, this.export, this.rmf );
        }
        catch( IOException | XMLFormatException | SQLException e ) {
            String msg =
                    "Problems loading the resource model from the database. Aborting start.";
            throw new AbortServiceException( msg, e );
        }

        // Components are initialised only after both were constructed.
        this.rmExplorer.init();
        this.rmChangeOperations.init();
    }

    @Override
    public void start() throws AbortServiceException {
        // Components start before the superclass start; shutdown stops them in reverse order and
        // only then calls the superclass shutdown.
        this.rmExplorer.start();
        this.rmChangeOperations.start();

        super.start();
    }

    @Override
    public void shutdown( boolean emergency ) {
        this.rmChangeOperations.shutdown( emergency );
        this.rmExplorer.shutdown( emergency );

        super.shutdown( emergency );
    }

    @Override
    public ResModelExplorer getResModelExplorer() {
        return this.rmExplorer;
    }

    @Override
    public ResModelExpressionEvaluation getResModelExpressionEvaluation() {
        // Returns the explorer, whose class must therefore be assignable to both interfaces.
        return this.rmExplorer;
    }

    @Override
    public ResModelChangeOperations getResModelChangeOperations() {
        return this.rmChangeOperations;
    }

    @Override
    public List<String> getChangeableConfigurationKeys( SessionToken session ) {
        // No key can be changed at runtime, which matches the empty setter below.
        return Collections.emptyList();
    }

    @Override
    public void setConfigurationValue( SessionToken session, String key, String value )
            throws ConfigurationException {
    // no configurable properties
    }

    // Returns the model stored in row 1 and creates that row on first use, all inside one
    // transaction.
    protected Document loadXml() throws SQLException, XMLFormatException, IOException {
        Document ret = null;

        PreparedStatement stmt = null;
        ExtendedConnection conn = this.dataSource.startTransaction( false );
        try {
            // Example: the format expands to SELECT ResModel FROM RMM_ResourceModel WHERE ID = 1,
            // since %3$s, %1$s and %2$s pick the column, table and ID name.
            stmt =
                    conn.prepareStatement( String.format( "SELECT %3$s FROM %1$s WHERE %2$s = 1", RES_MODEL_TABLE, COL_ID, COL_RES_MODEL ) );
            ResultSet rs = stmt.executeQuery();

            try {
                // Parses the result against the schema; null here means no stored model, which
                // leads to the seeding branch.
                ret = SQLTools.loadXmlFromDb( this.schema, conn, rs, 1 );
                // The returned value replaces rs, so the closeQuietly in the finally block handles
                // both the normal path and a failure while loading.
                rs = this.dataSource.close( rs );
            }
            finally {
                this.dataSource.closeQuietly( rs );
            }

            if( null == ret ) {
                // The select statement is released before stmt is reused for the insert.
                stmt = this.dataSource.close( stmt );

                // Fallback order: the test data file if enabled, then an empty document from the
                // exporter when the file is absent or seeding is disabled.
                if( this.createTestData ) {
                    ret = getTestModelXml();
                }

                if( ( null == ret ) ) {
                    ret =  this.export.createDocument( null, null );
                }

                // Inserts row 1 with the chosen document, so later loads and the UPDATE in
                // modelChanged find it.
                stmt = conn.prepareStatement( String.format( "INSERT INTO %1$s VALUES(1, ?)", RES_MODEL_TABLE ) );
                SQLTools.updateXmlInDb( ret, conn, stmt, 1 );
            }

            // Commits with whatever statement stmt holds: the select on the normal path, or the
            // insert after seeding. closeTransaction in the finally still runs when an exception
            // skipped this.
            this.dataSource.finishTransaction( stmt );
        }
        finally {
            this.dataSource.closeTransaction( stmt );
        }

        return ret;
    }

    // Persists the full changed document to row 1 and only then forwards it to the explorer, so a
    // failed save is not passed on; the session counts as active for the whole call.
    protected void modelChanged( SessionToken session, Document domResModel ) {
        super.sessionActive( session );

        PreparedStatement stmt = null;
        try {
            ExtendedConnection conn = this.dataSource.startTransaction( false );
            try {
                stmt =
                        conn.prepareStatement( String.format( "UPDATE %1$s SET %2$s = ? WHERE %3$s = 1", RES_MODEL_TABLE, COL_RES_MODEL, COL_ID ) );
                SQLTools.updateXmlInDb( domResModel, conn, stmt, 1 );
                
                this.dataSource.finishTransaction( stmt );
            }
            finally {
                this.dataSource.closeTransaction( stmt );
            }
            
            this.rmExplorer.modelChanged( session, domResModel );
        }
        catch( SQLException | IOException e ) {
            String msg = "An exception occurred while updating resource model. Aborting update.";
            throw new InternalServiceException( msg, e );
        }
        finally {
            // Runs on success and on failure, pairing the sessionActive call above.
            super.sessionFinished( session );
        }
    }

    /**
     * Loads resource model test data from file corresponding to the contained resource module XSD. If no file exists, this
     * method returns {@code null}.
     * 
     * @return The test resource model XML
     * @throws IOException If there was a problem loading the test data file
     * @throws XMLFormatException If there was a problem with the contained XML
     */
    protected Document getTestModelXml() throws IOException, XMLFormatException {
        Document ret = null;

        // Looked up relative to the Resource class; when it is absent the method returns null and
        // the caller falls back to an empty document.
        URL url = Resource.class.getResource("xml/resModelTestData.xml");
        if( null != url ) {
            try( InputStream is = url.openStream() ) {
                // Parsed and checked against the model schema; try-with-resources closes the
                // stream even when parsing throws.
                ret = XMLHelperTools.getDocumentFromStream( is, this.schema, null, true);
            }
        }

        return ret;
    }
}
