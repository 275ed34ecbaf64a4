/*
 * Puts per-ID caches in front of a template storage and an instance storage, and passes every call
 * it does not cache straight to the matching backing storage. Cached reads follow one pattern. The
 * code takes a read lock on the UUID and looks in the map, then releases the lock. On a miss it
 * takes a write lock, looks again, loads from the backing storage and stores the result. Writes go
 * to the backing storage first and then evict the entries they make stale, under the write lock of
 * the same ID. Read-only instance retrievals record stack traces, so that unsaved changes later
 * found on a shared cached instance can be logged with the calls that probably caused them.
 */
package de.bellero.adept2.core.processmanager.storage.cachingstorage;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.InvalidServiceStateException;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.core.processmanager.TemplateStatusProvider;
import de.bellero.adept2.core.processmanager.storage.InstanceStorage;
import de.bellero.adept2.core.processmanager.storage.ProcessManagerStorage;
import de.bellero.adept2.core.processmanager.storage.ProcessManagerStorageTools;
import de.bellero.adept2.core.processmanager.storage.TemplateStorage;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.execution.ExecutableInstancePropertyTracker;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.execution.tools.ExecutionModelTools;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.FilterNotSupportedException;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InstanceReference;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.util.Cache;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.StackTraceTools;
import de.bellero.adept2.util.locking.ObjectEqualityLockManager;
import de.bellero.adept2.util.types.SerialisablePair;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A caching layer for the process manager storage. It has to be above its two 'actual' storage layers for instances and templates, respectively.
 * 
 */

public class CachingStorage
    implements ProcessManagerStorage, TemplateStorage, InstanceStorage {


    // Field declaration section.

    /**
     * The associated service registry.
     */
    private final Registry registry;

    /**
     * The logger of this class.
     */
    private final Logger logger;

    /**
     * The model factory for the process part of the data model.
     */
    protected final ProcessModelFactory pmf;

    /**
     * The model factory for the execution part of the data model.
     */
    protected final ExecutionFactory ef;

    /**
     * The storage layer for templates, takes over template specific calls.
     */
    private final TemplateStorage templateStorage;

    /**
     * The storage layer for instances, takes over instance specific calls.
     */
    private final InstanceStorage instanceStorage;

    /**
     * Lock manager to allow for concurrent template accesses.
     */
    protected final ObjectEqualityLockManager<UUID> templateCacheLock;

    /**
     * Lock manager to allow for concurrent instance accesses.
     */
    protected final ObjectEqualityLockManager<UUID> instanceCacheLock;

    /**
     * Template cache.
     */
    protected final Map<UUID, Template> templateCache;

    /**
     * Template status cache.
     */
    protected final Map<UUID, TemplateStatus> templateStatusCache;

    /**
     * Template reference cache.
     */
    protected final Map<UUID, TemplateReference> templateReferenceCache;

    /**
     * Parent template ID cache.
     */
    protected final Map<UUID, UUID> parentTemplateIDCache;

    /**
     * Instance cache.
     */
    protected final Map<UUID, ExecutableInstance> instanceCache;

    /**
     * Logical instance ID cache.
     */
    protected final Map<UUID, UUID> logicalInstanceIDCache;

    /**
     * Instance status cache.
     */
    protected final Map<UUID, InstanceStatus> instanceStatusCache;

    /**
     * Instance reference cache.
     */
    protected final Map<UUID, InstanceReference> instanceReferenceCache;

    /**
     * Base template ID cache.
     */
    protected final Map<UUID, UUID> baseTemplateIDCache;

    /**
     * How many stack traces to save for instance retrievals; 0 or less: no storing
     */
    protected final int maxStackAmount;

    /**
     * A map from instance ID to a list of stack traces leading to the last instance retrievals.
     * <p>
     * Only available when the {@link #maxStackAmount} is greater than zero.
     */
    protected final ConcurrentMap<UUID, List<StackTraceElement[]>> instRetrStacks;


    // Constructor declaration section.

    /**
     * Construct a caching storage instance with given layers for templates and instances.
     * 
     * @param aRegistry
     *        the associated service registry.
     * 
     * @param theTemplateStorage
     *        The storage instance for the template part.
     * 
     * @param theInstanceStorage
     *        The storage instance for the instance part.
     * 
     * @param theCacheSize
     *        the maximum cache size
     * 
     * @param theMaxStackAmount
     *        how many stack traces to save for each retrieved instance. Needed to detect the sources of forgotten
     *        save operations.
     * 
     * @param theLogService
     *        The log service to access the log file.
     * @throws AbortServiceException
     *         if an internal error has occurred
     */
    public CachingStorage(Registry aRegistry, TemplateStorage theTemplateStorage, InstanceStorage theInstanceStorage, long theCacheSize, int theMaxStackAmount,
            LogService theLogService)
        throws AbortServiceException {
        // Initialise logger and registry.
        logger = theLogService.getClassSpecificJulLogger(getClass());
        // The registry is kept after construction because getInstanceChangeable passes it on when
        // converting a cached executable instance into a changeable one.
        registry = aRegistry;

        // Retrieve ProcessModelFactory and ExecutionFactory from the registry.
        pmf = registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
        // pmf is used only to clone template and instance statuses that are requested for changes.
        // ef is used only to clone executable instances in getInstance.
        ef = registry.getModelFactory("ExecutionFactory", ExecutionFactory.class);

        // Set the underlying storage layers.
        templateStorage = theTemplateStorage;
        // These two layers hold the real data. Every template call goes to templateStorage and
        // every instance call goes to instanceStorage, whether it is cached here or passed
        // through.
        instanceStorage = theInstanceStorage;

        // Both lock manager constructions share one try block. If either throws
        // InvocationTargetException, the whole caching storage fails to construct instead of
        // running with a missing lock.
        try {
            // One logger, made for the lock manager class, is shared by both lock managers.
            Logger oelmLogger = theLogService.getClassSpecificJulLogger(ObjectEqualityLockManager.class);
            // Locks are keyed by UUID. Every method below asks for a read lock (false) or a write
            // lock (true) on a single template or instance ID, and releases it with the same flag.
            templateCacheLock = new ObjectEqualityLockManager<UUID>("template cache lock", true, oelmLogger);
            instanceCacheLock = new ObjectEqualityLockManager<UUID>("instance cache lock", true, oelmLogger);
        }
        catch( InvocationTargetException ite ) {
            String msg = "Could not instantiate object lock manager for caching storage.";
            // The wrapped cause is preferred, so the AbortServiceException reports the exception
            // actually raised inside the lock manager constructor rather than the reflective
            // wrapper.
            Throwable cause = ite.getCause();
            if( cause == null ) {
                // Fall-back so Checked Exception is never 'swallowed'.
                cause = ite;
            }
            // Throwing here ends the constructor, so no CachingStorage exists without both lock
            // managers.
            throw new AbortServiceException(msg, cause);
        }

        // A positive size gives all nine maps a bounded Cache. Zero or a negative value, such as
        // -1, gives all nine a NullCache. The caching mode is therefore all or nothing across
        // templates and instances.
        if( theCacheSize > 0 ) {
            // Caching is activated: configure and initialise the caches for templates.
            templateCache = Collections.synchronizedMap(new Cache<UUID, Template>(theCacheSize));
            templateStatusCache = Collections.synchronizedMap(new Cache<UUID, TemplateStatus>(theCacheSize));
            templateReferenceCache = Collections.synchronizedMap(new Cache<UUID, TemplateReference>(theCacheSize));
            parentTemplateIDCache = Collections.synchronizedMap(new Cache<UUID, UUID>(theCacheSize));
            // Setup caches for instances.
            instanceCache = Collections.synchronizedMap(new Cache<UUID, ExecutableInstance>(theCacheSize));
            logicalInstanceIDCache = Collections.synchronizedMap(new Cache<UUID, UUID>(theCacheSize));
            instanceStatusCache = Collections.synchronizedMap(new Cache<UUID, InstanceStatus>(theCacheSize));
            instanceReferenceCache = Collections.synchronizedMap(new Cache<UUID, InstanceReference>(theCacheSize));
            baseTemplateIDCache = Collections.synchronizedMap(new Cache<UUID, UUID>(theCacheSize));
        }
        else {
            // Caching is deactivated: use NullCache as caches that simply does nothing.
            templateCache = Collections.synchronizedMap(new NullCache<UUID, Template>());
            templateStatusCache = Collections.synchronizedMap(new NullCache<UUID, TemplateStatus>());
            templateReferenceCache = Collections.synchronizedMap(new NullCache<UUID, TemplateReference>());
            parentTemplateIDCache = Collections.synchronizedMap(new NullCache<UUID, UUID>());
            // Setup caches for instances.
            instanceCache = Collections.synchronizedMap(new NullCache<UUID, ExecutableInstance>());
            logicalInstanceIDCache = Collections.synchronizedMap(new NullCache<UUID, UUID>());
            instanceStatusCache = Collections.synchronizedMap(new NullCache<UUID, InstanceStatus>());
            instanceReferenceCache = Collections.synchronizedMap(new NullCache<UUID, InstanceReference>());
            baseTemplateIDCache = Collections.synchronizedMap(new NullCache<UUID, UUID>());
        }

        // The limit is kept even when it is zero or negative. rememberCurrentStackTrace only reads
        // it after checking that instRetrStacks exists, so it is used only as a positive bound.
        maxStackAmount = theMaxStackAmount;
        // A null instRetrStacks is the flag that rememberCurrentStackTrace and
        // getStackTracesOfInstance check to skip stack-trace bookkeeping entirely.
        if( theMaxStackAmount > 0 ) {
            instRetrStacks = new ConcurrentHashMap<UUID, List<StackTraceElement[]>>();
        }
        else {
            instRetrStacks = null;
        }

    }


    // Method implementation section.

    /*
     * Methods defined in interface ProcessManagerStorage.
     */

    @Override
    public InstanceStorage getInstanceStorage() {
        // Returns this object, not the underlying instance storage, so callers that go through
        // ProcessManagerStorage still get the caching behaviour.
        return this;
    }

    /**
     * Like getInstanceStorage, hands out the caching layer itself, so template reads through this
     * accessor use the template caches.
     */
    @Override
    public TemplateStorage getTemplateStorage() {
        return this;
    }


    /*
     * Methods defined in interface TemplateStorage.
     */

    @Override
    public void createTemplate(Template theTemplate, TemplateStatus theStatus)
        throws DataSourceException {
        // Creation is not cached. The first getTemplate for the new ID misses and loads the
        // template from storage.
        templateStorage.createTemplate(theTemplate, theStatus);
    }

    @Override
    public Set<UUID> getAllTemplateIDs(int kindMask)
        throws DataSourceException {
        // ID listings are never cached. They always reflect the backing storage and take no per-ID
        // locks.
        return templateStorage.getAllTemplateIDs(kindMask);
    }

    @Override
    public RemoteIterator<List<UUID>> getAllTemplateIDsIterator(int kindMask)
        throws DataSourceException {
        // The iterator comes straight from the backing storage, and nothing it yields passes
        // through the caches.
        return templateStorage.getAllTemplateIDsIterator(kindMask);
    }

    /**
     * Serves templates from templateCache. The read lock guards only the lookup and is dropped
     * before any storage access. On a miss the write lock is taken and the map is checked again.
     * Another thread may have loaded the same ID between the two locks, and the second check stops
     * a second storage read from replacing its entry. The object returned is the cached instance
     * shared by all callers, not a copy.
     */
    @Override
    public Template getTemplate(UUID id)
        throws DataSourceException {
        try {
            templateCacheLock.getLockForObject(false, id);
            Template ret;
            try {
                ret = templateCache.get(id);
            }
            finally {
                // Unlocking sits in finally, so the read lock is released even if the map lookup
                // throws. A failed unlock is turned into an unchecked InternalServiceException,
                // which replaces any exception already leaving the try block.
                try {
                    templateCacheLock.unlockObject(false, id);
                }
                catch( LockException le ) {
                    throwISEReadTemplate(id, le);
                }
            }

            if( ret == null ) {
                templateCacheLock.getLockForObject(true, id);
                try {
                    ret = templateCache.get(id);
                    if( ret == null ) {
                        // The backing storage is queried while this ID's write lock is held.
                        // Concurrent misses for the same ID therefore wait here and then find the
                        // loaded entry on their own second check.
                        ret = templateStorage.getTemplate(id);
                        templateCache.put(id, ret);
                    }
                }
                finally {
                    try {
                        templateCacheLock.unlockObject(true, id);
                    }
                    catch( LockException le ) {
                        // As on the read path, an unlock failure in this finally block is raised
                        // as an InternalServiceException and supersedes the result or any storage
                        // exception.
                        throwISEWriteTemplate(id, le);
                    }
                }

            }

            return ret;
        }
        catch( InterruptedException ie ) {
            // The interrupt flag is set again before rethrowing, so code further up the call chain
            // can still see that the thread was interrupted. The checked InterruptedException from
            // getLockForObject is turned into an InvalidServiceStateException after logging.
            Thread.currentThread().interrupt();
            String msg = String.format("Interrupted while retrieving the template '%s'.", id);
            logger.log(Level.SEVERE, msg);
            throw new InvalidServiceStateException(msg, ie);
        }
    }

    /**
     * Uses the same read-check, write-recheck, load sequence as getTemplate, keyed only by the
     * template ID. The provider is used only on a miss. After the first load, a cached reference
     * is returned whatever provider later callers pass, until updateTemplateStatus,
     * removeTemplateData or updateChangeableInstance evicts it.
     */
    @Override
    public TemplateReference getTemplateReference(UUID id, TemplateStatusProvider provider)
        throws DataSourceException {
        try {
            templateCacheLock.getLockForObject(false, id);
            TemplateReference ret;
            try {
                ret = templateReferenceCache.get(id);
            }
            finally {
                try {
                    templateCacheLock.unlockObject(false, id);
                }
                catch( LockException le ) {
                    throwISEReadTemplate(id, le);
                }
            }

            if( ret == null ) {
                templateCacheLock.getLockForObject(true, id);
                try {
                    ret = templateReferenceCache.get(id);
                    if( ret == null ) {
                        // The reference is built by the backing storage with the caller's
                        // provider, and that result is what stays cached for this ID.
                        ret = templateStorage.getTemplateReference(id, provider);
                        templateReferenceCache.put(id, ret);
                    }
                }
                finally {
                    try {
                        templateCacheLock.unlockObject(true, id);
                    }
                    catch( LockException le ) {
                        throwISEWriteTemplate(id, le);
                    }
                }

            }

            return ret;
        }
        catch( InterruptedException ie ) {
            Thread.currentThread().interrupt();
            String msg = String.format("Interrupted while retrieving the template reference '%s'.", id);
            logger.log(Level.SEVERE, msg);
            throw new InvalidServiceStateException(msg, ie);
        }
    }

    @Override
    public Set<TemplateReference> getAllTemplateReferences(TemplateStatusProvider templateStatusProvider)
        throws DataSourceException {
        // Bulk reference listings skip templateReferenceCache: they neither read from it nor fill
        // it.
        return templateStorage.getAllTemplateReferences(templateStatusProvider);
    }

    @Override
    public RemoteIterator<List<TemplateReference>> getAllTemplateReferencesIterator(TemplateStatusProvider templateStatusProvider)
        throws DataSourceException {
        // Same as the set variant, but the references arrive in batches from the backing storage's
        // iterator.
        return templateStorage.getAllTemplateReferencesIterator(templateStatusProvider);
    }

    /**
     * The cache only ever holds the status as loaded with forChanges false. A caller asking for
     * changes gets a clone made after all locks are released, so edits to that copy cannot alter
     * the cached status that other readers share.
     */
    @Override
    public TemplateStatus getTemplateStatus(UUID templateID, boolean forChanges)
        throws DataSourceException {
        TemplateStatus ret;
        try {
            templateCacheLock.getLockForObject(false, templateID);
            try {
                ret = templateStatusCache.get(templateID);
            }
            finally {
                try {
                    templateCacheLock.unlockObject(false, templateID);
                }
                catch( LockException le ) {
                    throwISEReadTemplate(templateID, le);
                }
            }

            if( ret == null ) {
                templateCacheLock.getLockForObject(true, templateID);
                try {
                    ret = templateStatusCache.get(templateID);
                    if( ret == null ) {
                        // The storage is always asked with false, whatever the caller requested.
                        // Any change-ready copy is made below by cloning, not by the backing
                        // storage.
                        ret = templateStorage.getTemplateStatus(templateID, false);
                        templateStatusCache.put(templateID, ret);
                    }
                }
                finally {
                    try {
                        templateCacheLock.unlockObject(true, templateID);
                    }
                    catch( LockException le ) {
                        throwISEWriteTemplate(templateID, le);
                    }
                }
            }
        }
        catch( InterruptedException ie ) {
            Thread.currentThread().interrupt();
            String msg = String.format("Interrupted while retrieving the template status '%s'.", templateID);
            logger.log(Level.SEVERE, msg);
            throw new InvalidServiceStateException(msg, ie);
        }

        // Without this clone, a caller editing the returned status would be editing the object
        // stored in templateStatusCache.
        if( forChanges ) {
            // Prevent caching of changeables by cloning the status object.
            ret = ProcessModelTools.cloneTemplateStatus(ret, pmf);
        }
        return ret;
    }

    /**
     * Writes the status to storage, then evicts the cached status and template reference under the
     * template's write lock. It then evicts the cached instance references of every instance that
     * getInstanceIdsForTemplate returns when super templates are included. Instance references are
     * built with a template status provider, so they can depend on the status just changed.
     */
    @Override
    public void updateTemplateStatus(TemplateStatus templatestatus)
        throws DataSourceException {

        UUID templateID = templatestatus.getTemplateID();

        try {
            // The storage update comes before the evictions. If it throws, the cached entries
            // stay, and they still match the unchanged storage.
            templateCacheLock.getLockForObject(true, templateID);
            try {
                // First update the storage, then remove stale entries from the caches.
                templateStorage.updateTemplateStatus(templatestatus);
                templateStatusCache.remove(templateID);
                templateReferenceCache.remove(templateID);
            }
            finally {
                try {
                    templateCacheLock.unlockObject(true, templateID);
                }
                catch( LockException le ) {
                    throwISEWriteTemplate(templateID, le);
                }
            }

            // This runs after the template lock is released, so a template lock and an instance
            // lock are never held together here. Each instance's write lock is taken and released
            // in turn. The ID set comes from the backing storage, not from a cache.
            Set<UUID> affectedInstances = getInstanceIdsForTemplate(templateID, true);
            for( UUID instanceID : affectedInstances ) {
                instanceCacheLock.getLockForObject(true, instanceID);
                try {
                    instanceReferenceCache.remove(instanceID);
                }
                finally {
                    try {
                        instanceCacheLock.unlockObject(true, instanceID);
                    }
                    catch( LockException le ) {
                        throwISEWriteInstance(instanceID, le);
                    }
                }
            }
        }
        catch( InterruptedException ie ) {
            Thread.currentThread().interrupt();
            String msg = String.format("Interrupted while updating the template status '%s'.", templateID);
            logger.log(Level.SEVERE, msg);
            throw new InvalidServiceStateException(msg, ie);
        }
    }

    /**
     * Only the parent-template-ID entry of embeddedID is evicted, under embeddedID's write lock.
     * The lock on templateID is not taken, and the other caches keep their entries for both IDs.
     */
    @Override
    public void updateEmbeddedTemplateIDs(UUID embeddedID, UUID templateID)
        throws DataSourceException {
        try {
            templateCacheLock.getLockForObject(true, embeddedID);
            try {
                templateStorage.updateEmbeddedTemplateIDs(embeddedID, templateID);
                parentTemplateIDCache.remove(embeddedID);
            }
            finally {
                try {
                    templateCacheLock.unlockObject(true, embeddedID);
                }
                catch( LockException le ) {
                    throwISEWriteTemplate(embeddedID, le);
                }
            }
        }
        catch( InterruptedException ie ) {
            Thread.currentThread().interrupt();
            String msg = String.format("Interrupted while updating embedded template ID '%s'.", embeddedID);
            logger.log(Level.SEVERE, msg);
            throw new InvalidServiceStateException(msg, ie);
        }
    }

    /**
     * Caches parent template IDs with the usual two-step locking. If storage reports no parent
     * (null), the next call finds null in the map again and goes back to storage. Templates
     * without a parent are therefore looked up in storage on every call.
     */
    @Override
    public UUID getParentTemplateID(UUID id)
        throws DataSourceException {
        try {
            templateCacheLock.getLockForObject(false, id);
            UUID ret;
            try {
                ret = parentTemplateIDCache.get(id);
            }
            finally {
                try {
                    templateCacheLock.unlockObject(false, id);
                }
                catch( LockException le ) {
                    throwISEReadTemplate(id, le);
                }
            }
            if( ret == null ) {
                templateCacheLock.getLockForObject(true, id);
                try {
                    ret = parentTemplateIDCache.get(id);
                    if( ret == null ) {
                        ret = templateStorage.getParentTemplateID(id);
                        parentTemplateIDCache.put(id, ret);
                    }
                }
                finally {
                    try {
                        templateCacheLock.unlockObject(true, id);
                    }
                    catch( LockException le ) {
                        throwISEWriteTemplate(id, le);
                    }
                }
            }

            return ret;
        }
        catch( InterruptedException ie ) {
            Thread.currentThread().interrupt();
            String msg = String.format("Interrupted while retrieving the parent template ID of '%s'.", id);
            logger.log(Level.SEVERE, msg);
            throw new InvalidServiceStateException(msg, ie);
        }
    }

    /**
     * The base template ID lives in baseTemplateIDCache. That map is created alongside the
     * instance caches, but it is keyed by template ID and guarded by templateCacheLock. As with
     * parent IDs, a null from storage is looked up in storage again on the next call.
     */
    @Override
    public UUID getBaseTemplateID(UUID templateID)
        throws DataSourceException {
        try {
            templateCacheLock.getLockForObject(false, templateID);
            UUID ret;
            try {
                ret = baseTemplateIDCache.get(templateID);
            }
            finally {
                try {
                    templateCacheLock.unlockObject(false, templateID);
                }
                catch( LockException le ) {
                    throwISEReadTemplate(templateID, le);
                }
            }
            if( ret == null ) {
                templateCacheLock.getLockForObject(true, templateID);
                try {
                    ret = baseTemplateIDCache.get(templateID);
                    if( ret == null ) {
                        ret = templateStorage.getBaseTemplateID(templateID);
                        baseTemplateIDCache.put(templateID, ret);
                    }
                }
                finally {
                    try {
                        templateCacheLock.unlockObject(true, templateID);
                    }
                    catch( LockException le ) {
                        throwISEWriteTemplate(templateID, le);
                    }
                }
            }

            return ret;
        }
        catch( InterruptedException ie ) {
            Thread.currentThread().interrupt();
            String msg = String.format("Interrupted while retrieving the base template ID of '%s'.", templateID);
            logger.log(Level.SEVERE, msg);
            throw new InvalidServiceStateException(msg, ie);
        }
    }

    /**
     * Update locks are held only in the backing storage. Neither locking nor unlocking touches any
     * cache.
     */
    @Override
    public int lockTemplateForUpdates(UUID templateID, QualifiedAgent systemUser)
        throws DataSourceException {
        return templateStorage.lockTemplateForUpdates(templateID, systemUser);
    }

    @Override
    public int unlockTemplateForUpdates(UUID templateID)
        throws DataSourceException {
        // Returns the backing storage's own result unchanged.
        return templateStorage.unlockTemplateForUpdates(templateID);
    }

    @Override
    public Map<UUID, QualifiedAgent> getUpdateLocks()
        throws DataSourceException {
        // The map of update locks comes straight from storage on every call.
        return templateStorage.getUpdateLocks();
    }

    /**
     * Removes a template from storage and then evicts it from the template caches. Whether to
     * evict its status is decided first. The template must be its own base (base ID equals its own
     * ID) and have no parent. For a template whose base ID differs, or which has a parent, the
     * cached status entry is kept.
     */
    @Override
    public void removeTemplateData(Template template, QualifiedAgent systemUser, boolean allowDeletingOfLatestAvailableVersion)
        throws DataSourceException, DataConsistencyException {

        UUID templateID = template.getID();
        // This is computed before the write lock and before the removal. getBaseTemplateID and
        // getParentTemplateID take and release the same template's locks themselves, and after
        // removal the storage may no longer know the template.
        boolean removeStatus = templateID.equals(getBaseTemplateID(templateID)) && getParentTemplateID(templateID) == null;

        try {
            // Storage removal and all evictions happen under one write lock. Concurrent
            // getTemplate calls for this ID cannot reload the entries between the removal and the
            // evictions.
            templateCacheLock.getLockForObject(true, templateID);
            try {
                // First remove from the storage, then remove from caches.
                templateStorage.removeTemplateData(template, systemUser, allowDeletingOfLatestAvailableVersion);
                parentTemplateIDCache.remove(templateID);
                baseTemplateIDCache.remove(templateID);
                if( removeStatus ) {
                    templateStatusCache.remove(templateID);
                }
                templateReferenceCache.remove(templateID);
                templateCache.remove(templateID);
            }
            finally {
                try {
                    templateCacheLock.unlockObject(true, templateID);
                }
                catch( LockException le ) {
                    throwISEWriteTemplate(templateID, le);
                }
            }
        }
        catch( InterruptedException ie ) {
            Thread.currentThread().interrupt();
            String msg = String.format("Interrupted while removing template ID '%s'.", templateID);
            logger.log(Level.SEVERE, msg);
            throw new InvalidServiceStateException(msg, ie);
        }
    }


    /*
     * Methods defined in interface InstanceStorage.
     */

    @Override
    public ExecutableInstance createInstance(UUID theTemplateId, String theDesiredID, QualifiedAgent theCurrentUser, QualifiedAgent theActor, EBPInstanceReference parentEBP,
            long theCreationTime)
        throws DataSourceException {
        // The instance is created first, without a lock, because its ID is only known after the
        // backing storage assigns it. It is then put into instanceCache under its ID, so the next
        // getInstance returns this same object. No stack trace is recorded for creation.
        try {
            ExecutableInstance ret = instanceStorage.createInstance(theTemplateId, theDesiredID, theCurrentUser, theActor, parentEBP, theCreationTime);

            UUID instanceID = ret.getID();
            instanceCacheLock.getLockForObject(true, instanceID);
            try {
                instanceCache.put(instanceID, ret);
            }
            finally {
                try {
                    instanceCacheLock.unlockObject(true, instanceID);
                }
                catch( LockException le ) {
                    throwISEWriteInstance(instanceID, le);
                }
            }
            return ret;
        }
        catch( InterruptedException ie ) {
            Thread.currentThread().interrupt();
            String msg = String.format("Interrupted while creating an instance of template '%s'.", theTemplateId);
            logger.log(Level.SEVERE, msg);
            throw new InvalidServiceStateException(msg, ie);
        }
    }

    /**
     * Maps a log instance ID to its logical instance ID, using the usual two-step lookup. The
     * method declares no checked exceptions, so lock failures and interrupts leave as unchecked
     * exceptions. A null from storage is logged and returned but not cached, so later calls ask
     * storage again.
     */
    @Override
    public UUID getLogicalInstanceID(UUID theInstanceId) {
        try {
            instanceCacheLock.getLockForObject(false, theInstanceId);
            UUID ret;
            try {
                ret = logicalInstanceIDCache.get(theInstanceId);
            }
            finally {
                try {
                    instanceCacheLock.unlockObject(false, theInstanceId);
                }
                catch( LockException le ) {
                    throwISEReadInstance(theInstanceId, le);
                }
            }

            if( ret == null ) {
                instanceCacheLock.getLockForObject(true, theInstanceId);
                try {
                    ret = logicalInstanceIDCache.get(theInstanceId);
                    if( ret == null ) {
                        ret = instanceStorage.getLogicalInstanceID(theInstanceId);
                        if( null != ret ) {
                            logicalInstanceIDCache.put(theInstanceId, ret);
                        }
                        else {
                            // A null result is treated as a contract violation of the backing
                            // storage and only logged, leaving the cache untouched for this ID.
                            String msg = "Instance storage '%s' violates contract for getLogicalInstaneID(UUID) by returning null as logical instance ID for the log instance ID '%s' instead of throwing an IllegalArgumentException. Not caching the value.";
                            msg = String.format(msg, instanceStorage.getClass(), theInstanceId);
                            logger.warning(msg);
                        }
                    }
                }
                finally {
                    try {
                        instanceCacheLock.unlockObject(true, theInstanceId);
                    }
                    catch( LockException le ) {
                        throwISEWriteInstance(theInstanceId, le);
                    }
                }
            }

            return ret;
        }
        catch( InterruptedException ie ) {
            Thread.currentThread().interrupt();
            String msg = String.format("Interrupted while retrieving the logical ID of instance with log ID '%s'.", theInstanceId);
            logger.log(Level.SEVERE, msg);
            throw new InvalidServiceStateException(msg, ie);
        }
    }

    /**
     * Returns the shared cached instance for reads and a clone for changes. Under the read lock, a
     * cached instance whose tracker still reports unsaved changes is logged by hasUnsavedChanges
     * and discarded. For example, suppose one caller retrieved it, changed a property and never
     * called updateInstance. The next caller then gets a fresh copy from storage, which replaces
     * the dirty object in the cache. hasUnsavedChanges returns false for a miss (null), so only a
     * real dirty hit takes this path.
     */
    @Override
    public ExecutableInstance getInstance(UUID theInstanceId, boolean theForChange)
        throws DataSourceException {
        ExecutableInstance ret;
        try {
            instanceCacheLock.getLockForObject(false, theInstanceId);
            boolean unsavedChanges;
            try {
                ret = instanceCache.get(theInstanceId);
                unsavedChanges = hasUnsavedChanges(ret, "retrieving");
                if( unsavedChanges ) {
                    ret = null;
                }
            }
            finally {
                try {
                    instanceCacheLock.unlockObject(false, theInstanceId);
                }
                catch( LockException le ) {
                    throwISEReadInstance(theInstanceId, le);
                }
            }

            if( ret == null ) {
                instanceCacheLock.getLockForObject(true, theInstanceId);
                try {
                    // After a dirty hit the second check is skipped, so the dirty object still in
                    // the map is not picked up again. The storage copy is loaded and put in its
                    // place.
                    if( !unsavedChanges ) {
                        ret = instanceCache.get(theInstanceId);
                    }
                    if( ret == null ) {
                        // The instance is always loaded in its read form (false). Callers who
                        // asked for changes receive a clone made below.
                        ret = instanceStorage.getInstance(theInstanceId, false);
                        instanceCache.put(theInstanceId, ret);
                    }
                }
                finally {
                    try {
                        instanceCacheLock.unlockObject(true, theInstanceId);
                    }
                    catch( LockException le ) {
                        throwISEWriteInstance(theInstanceId, le);
                    }
                }
            }
        }
        catch( InterruptedException ie ) {
            Thread.currentThread().interrupt();
            String msg = String.format("Interrupted while retrieving the instance '%s'.", theInstanceId);
            logger.log(Level.SEVERE, msg);
            throw new InvalidServiceStateException(msg, ie);
        }

        // Cloning happens after all locks are released. A caller that changes the returned object
        // cannot affect the cached instance other readers share.
        if( theForChange ) {
            // Prevent caching of changeables by cloning the instance object.
            ret = ExecutionModelTools.cloneExecutableInstance(ret, false, ef, null);
        }
        else {
            // Stack traces are recorded only for read retrievals. Those callers hold the shared
            // cached object, so any change they make without saving is what hasUnsavedChanges
            // later reports.
            rememberCurrentStackTrace(theInstanceId);
        }

        return ret;
    }

    /**
     * Caches instance references keyed only by instance ID, so the provider is used only on a
     * miss. updateTemplateStatus, updateInstance, updateChangeableInstance, updateInstanceStatus
     * and removeInstanceData evict the entry so that it is rebuilt on the next call.
     */
    @Override
    public InstanceReference getInstanceReference(UUID instanceID, TemplateStatusProvider templateStatusProvider)
        throws DataSourceException {
        try {
            instanceCacheLock.getLockForObject(false, instanceID);
            InstanceReference ret;
            try {
                ret = instanceReferenceCache.get(instanceID);
            }
            finally {
                try {
                    instanceCacheLock.unlockObject(false, instanceID);
                }
                catch( LockException le ) {
                    throwISEReadInstance(instanceID, le);
                }
            }

            if( ret == null ) {
                instanceCacheLock.getLockForObject(true, instanceID);
                try {
                    ret = instanceReferenceCache.get(instanceID);
                    if( ret == null ) {
                        // The reference built here with the caller's provider is what later
                        // callers receive until one of the evicting methods removes it.
                        ret = instanceStorage.getInstanceReference(instanceID, templateStatusProvider);
                        instanceReferenceCache.put(instanceID, ret);
                    }
                }
                finally {
                    try {
                        instanceCacheLock.unlockObject(true, instanceID);
                    }
                    catch( LockException le ) {
                        throwISEWriteInstance(instanceID, le);
                    }
                }
            }

            return ret;
        }
        catch( InterruptedException ie ) {
            Thread.currentThread().interrupt();
            String msg = String.format("Interrupted while retrieving the instance reference  '%s'.", instanceID);
            logger.log(Level.SEVERE, msg);
            throw new InvalidServiceStateException(msg, ie);
        }
    }

    /**
     * A cached executable instance is converted into a changeable one with
     * ProcessManagerStorageTools. Without a cached instance, the changeable is loaded straight
     * from storage and is not cached. If the second check under the write lock finds an instance
     * that another thread has cached meanwhile, ret is set to null and that instance is converted
     * instead.
     */
    @Override
    public ChangeableInstance getInstanceChangeable(UUID theInstanceId)
        throws DataSourceException {
        try {
            instanceCacheLock.getLockForObject(false, theInstanceId);
            ExecutableInstance execInst;
            try {
                execInst = instanceCache.get(theInstanceId);
            }
            finally {
                try {
                    instanceCacheLock.unlockObject(false, theInstanceId);
                }
                catch( LockException le ) {
                    throwISEReadInstance(theInstanceId, le);
                }
            }

            ChangeableInstance ret;
            if( execInst == null ) {
                instanceCacheLock.getLockForObject(true, theInstanceId);
                try {
                    execInst = instanceCache.get(theInstanceId);
                    if( execInst == null ) {
                        ret = instanceStorage.getInstanceChangeable(theInstanceId);
                    }
                    else {
                        ret = null;
                    }
                }
                finally {
                    try {
                        instanceCacheLock.unlockObject(true, theInstanceId);
                    }
                    catch( LockException le ) {
                        throwISEWriteInstance(theInstanceId, le);
                    }
                }
            }
            else {
                ret = null;
            }

            // The conversion runs outside any lock and takes the registry kept by the constructor.
            if( execInst != null ) {
                ret = ProcessManagerStorageTools.executableToChangeableInstance(execInst, registry);
            }

            return ret;
        }
        catch( InterruptedException ie ) {
            Thread.currentThread().interrupt();
            String msg = String.format("Interrupted while retrieving the changeable instance '%s'.", theInstanceId);
            logger.log(Level.SEVERE, msg);
            throw new InvalidServiceStateException(msg, ie);
        }
    }

    @Override
    public Set<UUID> getInstanceIdsForTemplate(UUID theTemplateId, boolean considerSuperTemplates)
        throws DataSourceException {
        // Instance ID lookups by template are never cached. updateTemplateStatus relies on this
        // method to find the instance references it must evict.
        return instanceStorage.getInstanceIdsForTemplate(theTemplateId, considerSuperTemplates);
    }

    @Override
    public Map<UUID, Set<UUID>> getInstanceIdsForTemplates(UUID[] theTemplateIds, boolean considerSuperTemplates)
        throws DataSourceException {
        // Same lookup for several templates at once, passed straight to the backing storage.
        return instanceStorage.getInstanceIdsForTemplates(theTemplateIds, considerSuperTemplates);
    }

    @Override
    public RemoteIterator<List<SerialisablePair<UUID, UUID>>>
        getInstanceIdsForTemplatesIterator(UUID[] theTemplateIds, boolean considerSuperTemplates)
                throws DataSourceException {
        // Streams template/instance ID pairs from the backing storage without touching any cache.
        return instanceStorage.getInstanceIdsForTemplatesIterator(theTemplateIds, considerSuperTemplates);
    }

    @Override
    public Map<UUID, Set<UUID>> getInstanceIdsForTemplates(UUID[] templateIDs, boolean considerSuperTemplates, Filter condition, Filter templateCondition)
        throws FilterNotSupportedException, DataSourceException {
        // Filtered lookups are passed through unchanged, including a FilterNotSupportedException
        // raised by the backing storage.
        return instanceStorage.getInstanceIdsForTemplates(templateIDs, considerSuperTemplates, condition, templateCondition);
    }

    @Override
    public RemoteIterator<List<SerialisablePair<UUID, UUID>>>
        getInstanceIdsForTemplatesIterator(UUID[] theTemplateIds, boolean considerSuperTemplates, Filter condition, Filter templateCondition)
                throws FilterNotSupportedException, DataSourceException {
        // Filtered iterator variant, also passed straight through.
        return instanceStorage.getInstanceIdsForTemplatesIterator(theTemplateIds, considerSuperTemplates, condition, templateCondition);
    }

    @Override
    public Map<UUID, Set<InstanceReference>> getInstanceRefsForTemplates(UUID[] theTemplateIds, boolean considerSuperTemplates, TemplateStatusProvider templateStatusProvider)
        throws DataSourceException {
        // Bulk reference queries bypass instanceReferenceCache: they neither read it nor fill it.
        return instanceStorage.getInstanceRefsForTemplates(theTemplateIds, considerSuperTemplates, templateStatusProvider);
    }

    @Override
    public RemoteIterator<List<InstanceReference>>
        getInstanceRefsForTemplatesIterator(UUID[] theTemplateIds, boolean considerSuperTemplates, TemplateStatusProvider templateStatusProvider)
                throws DataSourceException {
        // Iterator variant of the bulk reference query, passed through.
        return instanceStorage.getInstanceRefsForTemplatesIterator(theTemplateIds, considerSuperTemplates, templateStatusProvider);
    }

    @Override
    public Map<UUID, Set<InstanceReference>> getInstanceRefsForTemplates(UUID[] theTemplateIds, boolean considerSuperTemplates, TemplateStatusProvider templateStatusProvider,
            Filter condition, Filter templateCondition)
        throws FilterNotSupportedException, DataSourceException {
        // Filtered bulk reference query, passed through with both filters.
        return instanceStorage.getInstanceRefsForTemplates(theTemplateIds, considerSuperTemplates, templateStatusProvider, condition, templateCondition);
    }

    @Override
    public RemoteIterator<List<InstanceReference>>
        getInstanceRefsForTemplatesIterator(UUID[] theTemplateIds, boolean considerSuperTemplates, TemplateStatusProvider templateStatusProvider,
                Filter condition, Filter templateCondition)
                        throws FilterNotSupportedException, DataSourceException {
        // Filtered iterator of references, passed through.
        return instanceStorage.getInstanceRefsForTemplatesIterator(theTemplateIds, considerSuperTemplates, templateStatusProvider, condition, templateCondition);
    }

    /**
     * Mirrors getTemplateStatus for instances. The read-form status is cached, and a clone made
     * after unlocking is returned when forChanges is true.
     */
    @Override
    public InstanceStatus getInstanceStatus(UUID theInstanceID, boolean forChanges)
        throws DataSourceException {
        InstanceStatus ret;
        try {
            instanceCacheLock.getLockForObject(false, theInstanceID);
            try {
                ret = instanceStatusCache.get(theInstanceID);
            }
            finally {
                try {
                    instanceCacheLock.unlockObject(false, theInstanceID);
                }
                catch( LockException le ) {
                    throwISEReadInstance(theInstanceID, le);
                }
            }

            if( ret == null ) {
                instanceCacheLock.getLockForObject(true, theInstanceID);
                try {
                    ret = instanceStatusCache.get(theInstanceID);
                    if( ret == null ) {
                        // Storage is always asked with false, so the cache never holds a
                        // change-ready status.
                        ret = instanceStorage.getInstanceStatus(theInstanceID, false);
                        instanceStatusCache.put(theInstanceID, ret);
                    }
                }
                finally {
                    try {
                        instanceCacheLock.unlockObject(true, theInstanceID);
                    }
                    catch( LockException le ) {
                        throwISEWriteInstance(theInstanceID, le);
                    }
                }
            }
        }
        catch( InterruptedException ie ) {
            Thread.currentThread().interrupt();
            String msg = String.format("Interrupted while retrieving the instance status '%s'.", theInstanceID);
            logger.log(Level.SEVERE, msg);
            throw new InvalidServiceStateException(msg, ie);
        }

        // Without this clone, edits by the caller would change the status cached in
        // instanceStatusCache.
        if( forChanges ) {
            // Prevent caching of changeables by cloning the status object.
            ret = ProcessModelTools.cloneInstanceStatus(ret, pmf);
        }

        return ret;
    }

    /**
     * Saves the instance, then makes the saved object the cached one. Its tracked changes are
     * cleared only after the storage call succeeds. If storage throws, the changes stay marked as
     * unsaved and the cache is unchanged. Clearing is needed because otherwise the next
     * getInstance would see tracked changes, log a warning and discard the freshly saved object.
     */
    @Override
    public void updateInstance(ExecutableInstance theInstance)
        throws DataSourceException {
        UUID instanceID = theInstance.getID();

        try {
            instanceCacheLock.getLockForObject(true, instanceID);
            try {
                instanceStorage.updateInstance(theInstance);
                if( theInstance instanceof ExecutableInstancePropertyTracker ) {
                    ((ExecutableInstancePropertyTracker) theInstance).clearChangedProperties();
                }
                // The caller's own object becomes the shared cached instance. The cached reference
                // is evicted because it may describe the previous state.
                instanceCache.put(instanceID, theInstance);
                instanceReferenceCache.remove(instanceID);
            }
            finally {
                try {
                    instanceCacheLock.unlockObject(true, instanceID);
                }
                catch( LockException le ) {
                    throwISEWriteInstance(instanceID, le);
                }
            }
        }
        catch( InterruptedException ie ) {
            Thread.currentThread().interrupt();
            String msg = String.format("Interrupted while updating the instance '%s'.", instanceID);
            logger.log(Level.SEVERE, msg);
            throw new InvalidServiceStateException(msg, ie);
        }
    }

    /**
     * The only method here that holds two locks at once: the instance write lock first, then the
     * template write lock. Storage is updated first. Then the cached instance and its reference
     * are evicted, along with the template's object, reference, status and base-ID entries, so all
     * are reloaded afterwards. The template ID is read from the changeable instance before the
     * storage call.
     */
    @Override
    public UUID updateChangeableInstance(ChangeableInstance theChangeableInstance, Template embeddedTemplate)
        throws DataSourceException {
        UUID templateID = theChangeableInstance.getTemplate().getID();
        UUID instanceID = theChangeableInstance.getID();

        try {
            instanceCacheLock.getLockForObject(true, instanceID);
            UUID ret;
            try {
                templateCacheLock.getLockForObject(true, templateID);
                try {
                    // The storage's returned UUID is passed back to the caller unchanged after
                    // both locks are released.
                    ret = instanceStorage.updateChangeableInstance(theChangeableInstance, embeddedTemplate);
                    instanceCache.remove(instanceID);
                    instanceReferenceCache.remove(instanceID);

                    templateCache.remove(templateID);
                    templateReferenceCache.remove(templateID);
                    templateStatusCache.remove(templateID);
                    baseTemplateIDCache.remove(templateID);

                }
                finally {
                    try {
                        templateCacheLock.unlockObject(true, templateID);
                    }
                    catch( LockException le ) {
                        throwISEWriteTemplate(templateID, le);
                    }
                }
            }
            finally {
                // The outer finally releases the instance lock even when the template lock or the
                // storage call fails.
                try {
                    instanceCacheLock.unlockObject(true, instanceID);
                }
                catch( LockException le ) {
                    throwISEWriteInstance(instanceID, le);
                }
            }

            return ret;
        }
        catch( InterruptedException ie ) {
            Thread.currentThread().interrupt();
            String msg = String.format("Interrupted while updating the changeable instance '%s'.", instanceID);
            logger.log(Level.SEVERE, msg);
            throw new InvalidServiceStateException(msg, ie);
        }
    }

    /**
     * Saves the status to storage, then evicts the cached status and the cached instance reference
     * under the instance's write lock. If storage throws, both entries stay.
     */
    @Override
    public void updateInstanceStatus(InstanceStatus theInstanceStatus)
        throws DataSourceException {

        UUID instanceID = theInstanceStatus.getInstanceID();
        try {
            instanceCacheLock.getLockForObject(true, instanceID);

            try {
                instanceStorage.updateInstanceStatus(theInstanceStatus);
                instanceStatusCache.remove(instanceID);
                instanceReferenceCache.remove(instanceID);

            }
            finally {
                try {
                    instanceCacheLock.unlockObject(true, instanceID);
                }
                catch( LockException le ) {
                    throwISEWriteInstance(instanceID, le);
                }
            }
        }
        catch( InterruptedException ie ) {
            Thread.currentThread().interrupt();
            String msg = String.format("Interrupted while updating the instance status '%s'.", instanceID);
            logger.log(Level.SEVERE, msg);
            throw new InvalidServiceStateException(msg, ie);
        }
    }

    @Override
    public int lockInstanceForChanging(UUID theInstanceId, QualifiedAgent theUser)
        throws DataSourceException {
        // Change locks live only in the backing storage, and no cache is involved.
        return instanceStorage.lockInstanceForChanging(theInstanceId, theUser);
    }

    @Override
    public int unlockInstanceForChanging(UUID theInstanceId)
        throws DataSourceException {
        // Returns the backing storage's own count or code unchanged.
        return instanceStorage.unlockInstanceForChanging(theInstanceId);
    }

    @Override
    public Map<UUID, QualifiedAgent> getChangeLocks()
        throws DataSourceException {
        // Read from storage on every call.
        return instanceStorage.getChangeLocks();
    }

    /**
     * Removes the instance from storage, then purges it from every instance cache under its write
     * lock. That includes logical-ID entries found by scanning values, plus the status, reference
     * and instance entries.
     */
    @Override
    public void removeInstanceData(Instance instance, QualifiedAgent systemUser)
        throws DataSourceException, DataConsistencyException {
        UUID instanceID = instance.getID();

        try {
            instanceCacheLock.getLockForObject(true, instanceID);
            try {
                // First remove from the storage, then remove from caches.
                instanceStorage.removeInstanceData(instance, systemUser);
                // Logical IDs are cached under the log instance ID, with the logical ID as the
                // value. Removing by key is therefore not enough, and every entry that maps to the
                // removed instance is purged. The synchronized wrapper does not lock iteration, so
                // this scan holds the wrapper's monitor while it runs.
                synchronized( logicalInstanceIDCache ) {
                    Iterator<Map.Entry<UUID, UUID>> iterator = logicalInstanceIDCache.entrySet().iterator();
                    while( iterator.hasNext() ) {
                        Map.Entry<UUID, UUID> logicalInstanceID = iterator.next();
                        if( instanceID.equals(logicalInstanceID.getValue()) ) {
                            iterator.remove();
                        }
                    }
                }
                // The status and reference are evicted by key after the logical-ID scan.
                instanceStatusCache.remove(instanceID);
                instanceReferenceCache.remove(instanceID);
                // The removed cached object is checked one last time, so unsaved changes on it are
                // logged with the operation text "removing". The boolean result is not used, and
                // removal proceeds either way.
                hasUnsavedChanges(instanceCache.remove(instanceID), "removing");
            }
            finally {
                try {
                    instanceCacheLock.unlockObject(true, instanceID);
                }
                catch( LockException le ) {
                    throwISEWriteInstance(instanceID, le);
                }
            }
        }
        catch( InterruptedException ie ) {
            Thread.currentThread().interrupt();
            String msg = String.format("Interrupted while removing instance ID '%s'.", instanceID);
            logger.log(Level.SEVERE, msg);
            throw new InvalidServiceStateException(msg, ie);
        }
    }


    /*
     * Non-public helper methods.
     */

    /**
     * Check whether the given <code>instance</code> is an {@link ExecutableInstancePropertyTracker} and detect by that unsaved changes. Log a warning if any unsaved
     * changes are detected.
     * <p>
     * A common cause for such changes is that the storage API user has forgotten to save back the instance. But it may also be caused by an caching error in this
     * caching storage.
     * 
     * @param instance
     *        instance to be checked for unsaved changes
     * @param operation
     *        text that describes the operation that uses <code>instance</code> that caused this check, such as <i>retrieving</i> or <i>removing</i>.
     * @return TRUE if there are unsaved changes, FALSE otherwise
     */
    private boolean hasUnsavedChanges(ExecutableInstance instance, String operation) {
        // Anything that is not a property tracker, including null on a cache miss, counts as
        // having no unsaved changes.
        boolean ret = false;
        if( instance instanceof ExecutableInstancePropertyTracker ) {
            ExecutableInstancePropertyTracker propertyTracker = (ExecutableInstancePropertyTracker) instance;

            Set<ExecutableInstancePropertyTracker.ExecutableInstanceProperty> props = propertyTracker.getChangedProperties();
            Set<Integer> nodes = propertyTracker.getChangedNodes();

            // For example, with changed properties A and B and changed node 3, the pieces below
            // join as "(changed properties: A, B; changed nodes: 3) ". With only property A the
            // text is "(changed properties: A) ", and with only nodes 3 and 7 it is "(changed
            // nodes: 3, 7) ".
            if( props.size() > 0 || nodes.size() > 0 ) {
                ret = true;

                StringBuilder propsSb = new StringBuilder("");
                StringBuilder nodesSb = new StringBuilder("");

                // There are unsaved changes, prepare message and log it.
                if( props.size() > 0 ) {
                    propsSb.append("(changed properties: ");
                    for( ExecutableInstancePropertyTracker.ExecutableInstanceProperty prop : props ) {
                        propsSb.append(prop);
                        propsSb.append(", ");
                    }
                    // Cut-off last comma.
                    propsSb.delete(propsSb.length() - 2, propsSb.length());
                    if( nodes.size() > 0 ) {
                        propsSb.append("; ");
                    }
                    else {
                        propsSb.append(") ");
                    }
                }
                if( nodes.size() > 0 ) {
                    // The opening parenthesis goes on the node part only when there is no property
                    // part to open it.
                    if( props.size() <= 0 ) {
                        nodesSb.append("(");
                    }
                    nodesSb.append("changed nodes: ");
                    for( Integer node : nodes ) {
                        nodesSb.append(node);
                        nodesSb.append(", ");
                    }
                    // Cut-off last comma.
                    nodesSb.delete(nodesSb.length() - 2, nodesSb.length());
                    nodesSb.append(") ");

                }

                UUID id = instance.getID();
                // When stack tracing is off, this is null, and String.format prints it as the text
                // "null" in the message.
                String prev = getStackTracesOfInstance(id);
                // Trim one level as it is always this method; there's always a previous level on the stack.
                StackTraceElement[] currStack = StackTraceTools.headTrim(new Throwable().getStackTrace(), 1);
                String curr = StackTraceTools.stackTracesToString(currStack);

                String msg = "Discovered unsaved changes %s%sin cached instance with ID %s when %s. This is detected\n%s\nPrevious known instance retrievals that " +
                        "may have caused this unsaved changes\n%s";
                msg = String.format(msg, propsSb.toString(), nodesSb.toString(), id, operation, curr, prev);
                logger.warning(msg);
            }
        }
        return ret;
    }

    /**
     * Let the current thread note the current stack trace to be associated with the <code>instanceID</code>.
     * <p>
     * Saves at most <code>maxStackAmount</code> of stack traces in a single retention list per instance ID.
     * <p>
     * Does nothing if <code>maxStackAmount</code> is zero or less.
     * 
     * @param id
     *        the ID of the instance that has been retrieved
     * @see #getStackTracesOfInstance(UUID)
     */
    protected void rememberCurrentStackTrace(UUID id) {
        // A null map means maxStackAmount was zero or less at construction, so nothing is
        // recorded.
        if( instRetrStacks == null ) {
            return;
        }

        List<StackTraceElement[]> stackList = instRetrStacks.get(id);
        if( stackList == null ) {
            stackList = new ArrayList<StackTraceElement[]>();
            // putIfAbsent settles the race when two threads first retrieve the same instance at
            // once. Both end up appending to the one list that won.
            List<StackTraceElement[]> old = instRetrStacks.putIfAbsent(id, stackList);
            if( old != null ) {
                // Due to concurrency using the old list.
                stackList = old;
            }
        }

        // The list is a plain ArrayList, so additions, trimming and the iteration in
        // getStackTracesOfInstance all synchronise on the list itself. The list acts as a bounded
        // queue: with maxStackAmount 3, the fourth retrieval removes the oldest trace at index 0
        // and then appends, leaving the three newest, oldest first.
        synchronized( stackList ) {
            if( stackList.size() >= maxStackAmount ) {
                stackList.remove(0);
            }
            // Remove one level, that is always the remember method itself.
            stackList.add(StackTraceTools.headTrim(new Throwable().getStackTrace(), 1));
        }
    }

    /**
     * Return the saved stack traces associated with this instance.
     * 
     * @param id
     *        identify instance
     * @return null if no stack traces are stored at all; a notice if none are stored for this instance; otherwise one copy per remembered retrieval,
     *         with a notice for each stack of length zero.
     * @see #rememberCurrentStackTrace(UUID)
     */
    protected String getStackTracesOfInstance(UUID id) {
        String ret = null;
        if( instRetrStacks != null ) {
            List<StackTraceElement[]> stackList = instRetrStacks.get(id);
            if( stackList == null ) {
                ret = String.format("No stacktraces available for instance '%s'.", id);
            }
            else {
                StringBuilder sb = new StringBuilder();
                // Iterates under the same monitor rememberCurrentStackTrace uses, so a concurrent
                // retrieval cannot change the list mid-loop. Traces are printed oldest first,
                // joined by "and".
                synchronized( stackList ) {
                    boolean first = true;
                    for( StackTraceElement[] stack : stackList ) {
                        if( !first ) {
                            sb.append("\nand\n");
                        }
                        first = false;
                        if( stack.length > 0 ) {
                            sb.append(StackTraceTools.stackTracesToString(stack));
                        }
                        else {
                            sb.append("no stacktrace available\n");
                        }
                    }
                }
                ret = sb.toString();
            }
        }
        return ret;
    }

    /**
     * Throw a runtime exception due to a combination template/UUID/read lockings.
     * 
     * @param templateID
     *        UUID of the template
     * @param le
     *        causing lock exception
     */
    private void throwISEReadTemplate(UUID templateID, LockException le) {
        // Always throws. It declares no checked exceptions, so InternalServiceException is
        // unchecked, and callers can raise it from finally blocks without changing their throws
        // clauses.
        String msg = "Unlocking template '%s' failed, it is not read locked by the current thread although the current thread has locked it recently. " +
                "This is an implementation problem.";
        throw new InternalServiceException(String.format(msg, templateID), le);
    }

    /**
     * Throw a runtime exception due to a combination template/UUID/write lockings.
     * 
     * @param templateID
     *        UUID of the template
     * @param le
     *        causing lock exception
     */
    private void throwISEWriteTemplate(UUID templateID, LockException le) {
        // Used after write-unlocking a template fails. Like the other three helpers, it never
        // returns normally.
        String msg = "Unlocking template '%s' failed, it is not write locked by the current thread although the current thread has locked it recently. " +
                "This is an implementation problem.";
        throw new InternalServiceException(String.format(msg, templateID), le);
    }

    /**
     * Throw a runtime exception due to a combination instance/UUID/read lockings.
     * 
     * @param instanceID
     *        UUID of the instance
     * @param le
     *        causing lock exception
     */
    private void throwISEReadInstance(UUID instanceID, LockException le) {
        // Counterpart for failed read unlocks on instance IDs.
        String msg = "Unlocking instance '%s' failed, it is not read locked by the current thread although the current thread has locked it recently. " +
                "This is an implementation problem.";
        throw new InternalServiceException(String.format(msg, instanceID), le);
    }

    /**
     * Throw a runtime exception due to a combination instance/UUID/write lockings.
     * 
     * @param instanceID
     *        UUID of the instance
     * @param le
     *        causing lock exception
     */
    private void throwISEWriteInstance(UUID instanceID, LockException le) {
        // Counterpart for failed write unlocks on instance IDs, including both unlocks in
        // createInstance and updateChangeableInstance.
        String msg = "Unlocking instance '%s' failed, it is not write locked by the current thread although the current thread has locked it recently. " +
                "This is an implementation problem.";
        throw new InternalServiceException(String.format(msg, instanceID), le);
    }
}
