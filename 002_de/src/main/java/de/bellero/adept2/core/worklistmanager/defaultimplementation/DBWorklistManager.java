package de.bellero.adept2.core.worklistmanager.defaultimplementation;

import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.worklistmanager.storage.WorklistManagerStorage;
import de.bellero.adept2.core.worklistmanager.storage.dbstorage.DBWorklistManagerStorage;

import org.apache.commons.configuration2.Configuration;

/**
 * Worklist manager which uses the database layer for persistence of worklists and worklist items.
 *
 */
@ConfigurationDescription(properties =
{@Property(name = DBWorklistManager.CONF_LOCK_TIMEOUT, defaultValue = "60000", type = Property.Type.LONG, description = "The time (in milliseconds) "
        + "to wait for a lock.")})
public class DBWorklistManager extends AbstractWorklistManager
{
    /**
     * The datasource implementation looks at this configuration entry to determine how long it should wait until the database (and main memory) lock can be
     * obtained.
     */
    public static final String CONF_LOCK_TIMEOUT = "LockTimeout";

    /**
     * Instantiates the worklist manager.
     *
     * @param configuration
     *        the configuration to use. <b>Depending on the concrete implementation of this worklist manager, this parameter might be ignored.</b>
     * @param registry
     *        the service registry
     * @throws ConfigurationException
     *         if a configuration entry is invalid
     */
    public DBWorklistManager(Configuration configuration, Registry registry) throws ConfigurationException
    {
        // This manager depends on the GlobalTransactionManager service and on no optional
        // services.
        super(configuration, registry, new String[]{"GlobalTransactionManager"}, new String[0]);
    }

    @Override
    protected WorklistManagerStorage createStorageFacility(SessionToken session, Configuration config) throws ServiceNotKnownException
    {
        // Reads the lock timeout in milliseconds, 60000 by default, and passes it to the database
        // storage that waits for database and main memory locks.
        return new DBWorklistManagerStorage(session, registry, this, config.getLong(CONF_LOCK_TIMEOUT));
    }
}
