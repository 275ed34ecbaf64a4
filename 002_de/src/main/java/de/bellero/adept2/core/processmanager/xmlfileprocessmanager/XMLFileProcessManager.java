/*
 * Runs the process manager on templates and instances kept as XML files under StorageDataDir, with
 * a tracking cache in front. init builds the XML storage and wraps its template and instance
 * storages in a TrackingCachingStorage, then uses the cached views as this manager's storages. It
 * then gives the cached template storage back to the XML storage and initialises that storage with
 * template checks and the execution history. Last, it reads the persistent update and change
 * locks.
 */
package de.bellero.adept2.core.processmanager.xmlfileprocessmanager;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.core.logmanager.LogManager;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistory;
import de.bellero.adept2.core.processmanager.abstractimplementation.AbstractProcessManager;
import de.bellero.adept2.core.processmanager.storage.ProcessManagerStorage;
import de.bellero.adept2.core.processmanager.storage.cachingstorage.TrackingCachingStorage;
import de.bellero.adept2.core.processmanager.storage.simplexmlstorage.SimpleXMLStorage;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.util.DataSourceException;

import java.net.URI;

import org.apache.commons.configuration2.Configuration;

@ConfigurationDescription(properties = { @Property(name = "StorageDataDir", description = "The directory where to store the process templates of the process manager as XML files.", defaultValue = "${arflow:arflow.datadir}/ProcessManagerXMLStorage") })
public class XMLFileProcessManager extends AbstractProcessManager {

	public XMLFileProcessManager(Configuration configuration, Registry registry) throws ConfigurationException {
		super(configuration, registry);
	}

	@Override
	public void init(URI[] localExportedUris, URI[] globalExportedUris) throws AbortServiceException {
		super.init(localExportedUris, globalExportedUris);

		// One session serves the check lookup, the LogManager lookup and the storage init.
		SessionToken initSession = this.createSession();

		// Checks are fetched for an empty template set.
		ProcessTemplateCheck[] checks = this.getChecks(initSession, new Template[0]);

		SimpleXMLStorage pms = new SimpleXMLStorage(this, this.configuration, this.registry);
		// CACHE_SIZE, LOG_CACHE_STACKS and SKIP_CHECKS are inherited settings.
		ProcessManagerStorage cachingStorage = new TrackingCachingStorage(this.registry, pms.getTemplateStorage(),
				pms.getInstanceStorage(), CACHE_SIZE, LOG_CACHE_STACKS, this);
		this.templateStorage = cachingStorage.getTemplateStorage();
		this.instanceStorage = cachingStorage.getInstanceStorage();
		// The XML storage is pointed at the cached template storage before pms.init, so its
		// template access during loading goes through the cache.
		pms.setTemplateStorage(this.templateStorage);

		// The execution history from the LogManager is passed into the storage init.
		LogManager lm = this.registry.getServiceOfType(initSession, "LogManager", LogManager.class);
		ExecutionHistory executionHistory = lm.getExecutionHistory();

		pms.init(initSession, checks, SKIP_CHECKS, executionHistory);

		// Locks are read through the cached storages once pms.init has run; template locks replace
		// the map and instance locks are merged into it.
		try {
			this.templateUpdateLocks = this.templateStorage.getUpdateLocks();
			this.instanceChangeLocks.putAll(this.instanceStorage.getChangeLocks());
		} catch (DataSourceException dse) {
			// A storage failure while reading locks is rethrown as an InternalServiceException
			// that keeps the cause.
			throw new InternalServiceException("Failed to restore the persistent locks from the storage.", dse);
		}
	}

}
