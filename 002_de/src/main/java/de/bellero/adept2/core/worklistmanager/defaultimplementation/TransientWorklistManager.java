/*
 * Supplies a worklist manager backed by TransientWorklistManagerStorage. The base class is built
 * from the configuration and registry, and when it asks for a storage facility, this class looks
 * up two model factories in the registry and hands them, together with itself, to the new storage.
 */
package de.bellero.adept2.core.worklistmanager.defaultimplementation;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.worklistmanager.storage.WorklistManagerStorage;
import de.bellero.adept2.core.worklistmanager.storage.transientstorage.TransientWorklistManagerStorage;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.worklistmodel.WorklistModelFactory;

import org.apache.commons.configuration2.Configuration;

/**
 * Worklist manager that keeps its data in a transient storage.
 */
public class TransientWorklistManager extends AbstractWorklistManager {
    /**
     * Passes the configuration and registry unchanged to the base class, which may throw
     * ConfigurationException.
     */
    public TransientWorklistManager(Configuration configuration, Registry registry) throws ConfigurationException {
        super(configuration, registry);
    }

    @Override
    protected WorklistManagerStorage createStorageFacility(SessionToken session, Configuration configuration) throws ServiceNotKnownException {
        // The factories are looked up by name; an unknown name raises ServiceNotKnownException,
        // which goes back to the caller.
        WorklistModelFactory worklistModelFactory = registry.getModelFactory("WorklistModelFactory", WorklistModelFactory.class);
        ExecutionFactory executionFactory = registry.getModelFactory("ExecutionFactory", ExecutionFactory.class);
        // Passing this gives the storage a reference back to its owning manager.
        return new TransientWorklistManagerStorage(worklistModelFactory, executionFactory, this);
    }
}
