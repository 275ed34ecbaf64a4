/*
 * Runs the process manager on an in-memory TransientStorage. init builds the storage, takes its
 * template and instance storages, and loads their update and change locks. getMBean then offers a
 * TransientPmMXBean over the same storage.
 */
package de.bellero.adept2.core.processmanager.transientprocessmanager;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.processmanager.ProcessManagerMXBean;
import de.bellero.adept2.core.processmanager.abstractimplementation.AbstractProcessManager;
import de.bellero.adept2.core.processmanager.storage.transientstorage.TransientPmMXBean;
import de.bellero.adept2.core.processmanager.storage.transientstorage.TransientStorage;
import de.bellero.adept2.model.jmx.MBeanProvider;
import de.bellero.adept2.util.DataSourceException;

import java.net.URI;

import org.apache.commons.configuration2.Configuration;

public class TransientProcessManager extends AbstractProcessManager implements MBeanProvider {

	/**
	 * Set only by init; it is null until init has run.
	 */
	private TransientStorage ts;

	public TransientProcessManager(Configuration configuration, Registry registry) throws ConfigurationException {
		super(configuration, registry);
	}

	public TransientProcessManager(Configuration configuration, Registry registry,
			String[] startupRequiredServices, String[] runtimeRequiredServices) throws ConfigurationException {
		super(configuration, registry, startupRequiredServices, runtimeRequiredServices);
	}

	@Override
	public void init(URI[] localExportedUris, URI[] globalExportedUris) throws AbortServiceException {
		// The parent's init runs before the storage is built, so the registry and configuration
		// used below are the parent's.
		super.init(localExportedUris, globalExportedUris);

		this.ts = new TransientStorage(this.registry, this);
		// Template and instance access of the inherited logic goes through the transient storage's
		// views.
		this.templateStorage = this.ts.getTemplateStorage();
		this.instanceStorage = this.ts.getInstanceStorage();
		try {
			// Template locks replace the current map, while instance change locks are merged into
			// the existing one.
			this.templateUpdateLocks = this.templateStorage.getUpdateLocks();
			this.instanceChangeLocks.putAll(this.instanceStorage.getChangeLocks());
		} catch (DataSourceException dse) {
			// A storage failure while reading locks is rethrown as an InternalServiceException
			// that keeps the cause.
			throw new InternalServiceException("Failed to restore the persistent locks from the storage.", dse);
		}
	}

	@Override
	public ProcessManagerMXBean getMBean() {
		ProcessManagerMXBean ret = null;
		// Returns null when EnableMXBean is false, so callers must handle a missing bean.
		if (this.configuration.getBoolean("EnableMXBean")) {
			ret = new TransientPmMXBean(this, this.ts);
		}
		return ret;
	}

}
