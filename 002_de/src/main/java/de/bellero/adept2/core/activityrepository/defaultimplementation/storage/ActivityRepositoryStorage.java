package de.bellero.adept2.core.activityrepository.defaultimplementation.storage;

import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.activitymodel.ActivityModelFactory;

import java.util.logging.Logger;

import org.apache.commons.configuration2.Configuration;

/**
 * Storage abstract class for {@link ActivityRepository} data. This class is extended to provide different areas
 * to store and manage different aspects, archives and revisions of ECDs and other bpm relevant data.
 */
public abstract class ActivityRepositoryStorage
{

    /**
     * JUL logger specific to the concrete subclass. It is looked up via getClass(), so log output
     * is attributed to the runtime storage implementation rather than to this abstract class.
     */
    private final Logger logger;

    /**
     * Model factory fetched from the registry once at construction. It is assigned only in the
     * constructor, so all subclasses share the instance obtained at that point.
     */
    private ActivityModelFactory modelFactory;


    /**
     * Base constructor for storage implementations. It fails with ServiceNotKnownException if the
     * registry does not provide an ActivityModelFactory under the name "ActivityModelFactory". The
     * config and token parameters are accepted but not used here; only the subclasses can make use
     * of them.
     */
    public ActivityRepositoryStorage(Configuration config, Registry serviceRegistry, SessionToken token, LogService logService)
            throws ServiceNotKnownException
    {
        super();
        // The logger is obtained before the model factory. If the registry lookup then throws, the
        // logger field is already set, but the object never finishes construction anyway.
        this.logger = logService.getClassSpecificJulLogger(this.getClass());
        // The lookup is by the fixed name "ActivityModelFactory" together with the expected type.
        // A registry entry under a different name is not found, and the constructor throws.
        this.modelFactory = serviceRegistry.getModelFactory("ActivityModelFactory", ActivityModelFactory.class);
    }

    /**
     * @return The logger of this instance.
     */
    public Logger getLogger()
    {
        // Returns the instance created in the constructor and is never null unless the log service
        // returned null.
        return logger;
    }

    /**
     * @return The modelfactory of this instance.
     */
    public ActivityModelFactory getModelFactory()
    {
        // Returns the factory from the construction-time registry lookup. There is no setter, so
        // it always refers to the same instance.
        return modelFactory;
    }

    /**
     * @return The RevisionStorage implementation provided by this storage factory.
     */
    public abstract RevisionStorage getRevisionStorage();

    /**
     * @return The IdentifierStorage implementation provided by this storage factory.
     */
    public abstract IdentifierStorage getIdentifierStorage();

    /**
     * @return The ECDStorage implementation provided by this storage factory.
     */
    public abstract ECDStorage getECDStorage();

    /**
     * @return The OpStorage implementation provided by this storage factory.
     */
    public abstract OpStorage getOpStorage();

    /**
     * @return The CSStorage implementation provided by this storage factory.
     */
    public abstract CSStorage getCSStorage();

    /**
     * @return The ATDStorage implementation provided by this storage factory.
     */
    public abstract ATDStorage getATDStorage();

    /**
     * @return The ResourceStorage implementation provided by this storage factory.
     */
    public abstract ResourceStorage getResourceStorage();

    /**
     * @return The IconStorage implementation provided by this storage factory.
     */
    public abstract IconStorage getIconStorage();

    /**
     * Reserves a database connection for a session token. This connection will be re-used for all data accesses
     * associated with this token until that token is unreserved.
     * 
     * @param token
     *                   Session token.
     * @param cursorable
     *                   Flag whether database connection must support cursor (usually a long lasting open DB
     *                   request)
     */
    public abstract void reserveConnection(SessionToken token, boolean cursorable);

    /**
     * Releases the database connection to a session token which was reserved before.
     * 
     * @param token
     *              Session token.
     */
    public abstract void unreserveConnection(SessionToken token);

    /**
     * Starts a database transaction for iterator operations.
     * 
     * @param token
     *              Session token.
     */
    public abstract void startIteratorTransaction(SessionToken token);

    /**
     * Closes / releases a database transaction for iterator operations.
     * 
     * @param token
     *              Session token.
     */
    public abstract void closeIteratorTransaction(SessionToken token);

}
