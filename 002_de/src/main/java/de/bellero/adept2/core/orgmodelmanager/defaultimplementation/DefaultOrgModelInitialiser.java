/*
 * Seeds the organisational model database on the initial boot by running SQL scripts bundled with
 * the manager class, all inside one transaction. The constructor reads the resource-file path and
 * the test-data flag from the configuration. run() opens a session and transaction and runs the
 * default-user script. If the flag is set it then runs the test-data script, and only after both
 * does it finish the transaction. SQL and I/O failures are turned into AbortServiceException,
 * while the transaction is closed and the stream closed quietly on every path.
 */
package de.bellero.adept2.core.orgmodelmanager.defaultimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.SQLTools;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.orgmodelmanager.OrgModelInitialiser;
import de.bellero.adept2.core.transactionmanager.TxManager;
import de.bellero.adept2.util.FileTools;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.logging.Logger;

import org.apache.commons.configuration2.Configuration;

/**
 * Declares the two configuration keys read by the constructor; CreateTestData is documented with a
 * default of true.
 */
@ConfigurationDescription(properties = {

	@Property(name = "ResourceFile", type = Property.Type.STRING, description = "The path to the resource file that is to be parsed. If the file is in a valid XML structure, every structural change and additional data will be applied during initialize()"),
	@Property(name = "CreateTestData", type = Property.Type.BOOLEAN, defaultValue = "true", description = "If the default OrgModel test data should be created.")

})
public class DefaultOrgModelInitialiser implements OrgModelInitialiser {
	
	protected static final String CONF_RESOURCE_FILE = "ResourceFile";
	protected static final String CONF_CREATE_TEST_DATA = "CreateTestData";
	
	protected final Logger logger;
	protected final DefaultOrgModelManager orgModelManager;
	protected final String resourceFile;
	protected final boolean createTestData;
	
	/**
	 * Creates a new instance of DefaultOrgModelInitialiser.
	 * 
	 * @param config
	 *            Configuration to be used.
	 * @param orgModelManager
	 *            The OrgModelManager for which this initialiser will be
	 *            created.
	 */
	public DefaultOrgModelInitialiser(Configuration config,
			DefaultOrgModelManager orgModelManager) {
		
		this.logger = orgModelManager.getClassSpecificJulLogger(getClass());
		this.orgModelManager = orgModelManager;
		
		this.resourceFile = config.getString(CONF_RESOURCE_FILE);
		
		// With Apache Commons Configuration, getBoolean without a default value throws
		// NoSuchElementException when the key is absent.
		this.createTestData = config.getBoolean(CONF_CREATE_TEST_DATA);
	}
	
	/**
	 * Creates a new instance of DefaultOrgModelInitialiser; the registry is
	 * not used.
	 * 
	 * @param config
	 *            The configuration to be used.
	 * @param orgModelManager
	 *            The OrgModelManager for which this initialiser will be
	 *            created.
	 * @param registry
	 *            The global service registry.
	 */
	public DefaultOrgModelInitialiser(Configuration config, DefaultOrgModelManager orgModelManager, Registry registry) {
		// The registry argument is ignored; only the configuration and manager are used.
		this(config, orgModelManager);
	}
	
	@Override
	public void run() throws AbortServiceException {
		SessionToken session = orgModelManager.createSession();
		
		TxManager<SessionToken> txManager = orgModelManager.getTxManager();
		
		// The stream is declared outside the try blocks so the outer finally can still close a
		// stream left open when a script run throws.
		InputStream is = null;
		
		try {
			ExtendedConnection con = txManager.startTransaction(session, false);
			try {
				
				is = DefaultOrgModelManager.class.getResourceAsStream("sqlscripts/omm-defaultuser.sql");
				// A script resource that is not found yields null and is skipped without error.
				if (is != null)
					SQLTools.runSQLScript(con, is);
				
				is = FileTools.close(is);
				
				if (createTestData) {
					is = DefaultOrgModelManager.class.getResourceAsStream("sqlscripts/omm-testdata.sql");
					if (is != null)
						SQLTools.runSQLScript(con, is);
					is = FileTools.close(is);
				}
				
				// Reached only if both scripts ran without throwing. On an exception this call is
				// skipped, and closeTransaction in the finally runs without it.
				txManager.finishTransaction(session);
			}
			finally {
				txManager.closeTransaction(session);
			}
		}
		catch (SQLException sqle) {
			// Both SQL and I/O failures end the service start with the same message, keeping the
			// cause attached.
			String msg = "An error occured while trying to verify/create the database structure.";
			throw new AbortServiceException(msg, sqle);
		}
		catch (IOException ioe) {
			String msg = "An error occured while trying to verify/create the database structure.";
			throw new AbortServiceException(msg, ioe);
		}
		finally {
			FileTools.closeQuietly(is);
		}
	}
	
	@Override
	public boolean initialBootOnly() {
		// Returning true limits this initialiser to the initial boot, matching scripts that seed
		// default and test data.
		return true;
	}
	
}
