/*
 * A read-through cache that sits in front of a template storage and a process type storage and
 * serves as both. Each read checks its cache while holding the shared read lock. On a miss it
 * swaps that for the write lock, checks the cache again, then loads from the underlying storage
 * and stores the result. Each write takes the write lock, forwards to the underlying storage and
 * then removes the entries it may have made stale. The whole cached type set is dropped when a
 * changed template is the root of a cached type.
 */
package de.bellero.adept2.core.processrepository.storage.cachingstorage;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.core.processmanager.TemplateStatusProvider;
import de.bellero.adept2.core.processrepository.storage.ProcessRepositoryStorage;
import de.bellero.adept2.core.processrepository.storage.ProcessTemplateStorage;
import de.bellero.adept2.core.processrepository.storage.ProcessTypeStorage;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.ProcessType;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateDeltaLayer;
import de.bellero.adept2.model.processmodel.TemplateProxy;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.util.Cache;
import de.bellero.adept2.util.DataSourceException;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.w3c.dom.Document;

/**
 * This is a caching storage implementation for the storage of process templates
 * and process types. Therefore, it forwards every storage request (read and
 * write) to the actual storage but manages to serve future requests from its
 * cache if possible.
 * <p>
 * Caching is implemented using size-limited {@link Cache} maps. Synchronization
 * is handled using a {@link ReentrantReadWriteLock} with maximum concurrency in mind.
 */
public class CachingProcessTemplateStorage implements ProcessRepositoryStorage, ProcessTemplateStorage,
        ProcessTypeStorage, TemplateStatusProvider {

    /**
     * Underlying storages that every miss and every write is forwarded to.
     */
    protected final ProcessTemplateStorage templateStorage;
    protected final ProcessTypeStorage typeStorage;
    /**
     * Shared by all caches: readers run in parallel, while loading a miss and every write run
     * alone.
     */
    protected final ReentrantReadWriteLock lock;

    /**
     * Per-template caches, all keyed by template ID; a missing or null entry means the next read
     * loads from storage.
     */
    protected final Map<UUID, Template> templateCache;
    protected final Map<UUID, TemplateStatus> templateStatusCache;
    protected final Map<UUID, TemplateReference> templateReferenceCache;
    protected final Map<UUID, TemplateProxy> templateProxyCache;
    protected final Map<UUID, Set<URI[]>> pmURICache;
    /**
     * Null means not loaded or invalidated; the next getAllProcessTypes call reloads it, and it is
     * volatile so that assignment is seen across threads.
     */
    protected volatile Set<ProcessType> processTypeCache;

    /**
     * Create a caching storage implementation for the given template and
     * process type storage.
     * <p>
     * Only use one instance per underlying storage object! If several instances
     * were using the same underlying storage, caches would be inconsistent.
     * <p>
     * 
     * @param templateStorage,
     *            the template storage to be cached.
     * @param typeStorage,
     *            the type storage to be cached.
     * @param cacheSize,
     *            the maximal size for the underlying caches.
     */
    public CachingProcessTemplateStorage(ProcessTemplateStorage templateStorage, ProcessTypeStorage typeStorage,
            long cacheSize) {
        this.templateStorage = templateStorage;
        this.typeStorage = typeStorage;

        this.lock = new ReentrantReadWriteLock();
        // Many threads can hold the read lock and call get on the same map at once, so each map is
        // also wrapped to serialize those calls.
        this.templateCache = Collections.synchronizedMap(new Cache<>(cacheSize));
        this.templateStatusCache = Collections.synchronizedMap(new Cache<>(cacheSize));
        this.templateReferenceCache = Collections.synchronizedMap(new Cache<>(cacheSize));
        this.templateProxyCache = Collections.synchronizedMap(new Cache<>(cacheSize));
        this.pmURICache = Collections.synchronizedMap(new Cache<>(cacheSize));
    }

    // Section GENERAL --------------------------------------------------------

    @Override
    public ProcessTemplateStorage getProcessTemplateStorage() {
        // Returning this rather than the underlying storages keeps callers' reads and writes going
        // through the caches.
        return this;
    }

    @Override
    public ProcessTypeStorage getProcessTypeStorage() {
        return this;
    }

    /**
     * Transaction calls are not passed on to either underlying storage.
     */
    @Override
    public void startTransaction(boolean readOnly) {
        // This implementation does not work transactional.
    }

    @Override
    public void finishTransaction() {
        // This implementation does not work transactional.
    }

    @Override
    public void closeTransaction() {
        // This implementation does not work transactional.
    }


    // Section PROCESS TEMPLATES ----------------------------------------------

    @Override
    public Template getTemplate(UUID templateID) throws DataSourceException {
        // The same lock pattern is used by every cached read in this class.
        lock.readLock().lock();
        boolean readLocked = true;
        try {
            Template template = templateCache.get(templateID);
            if (template == null) {
                // ReentrantReadWriteLock cannot upgrade a read lock to a write lock, so the read
                // lock must be released first; otherwise the thread would wait forever for its own
                // read lock.
                lock.readLock().unlock();
                // Cleared so the outer finally does not release a read lock this thread no longer
                // holds.
                readLocked = false;
                lock.writeLock().lock();
                try {
                    // Another thread may have loaded the same ID between the unlock and the lock,
                    // so the cache is checked again before loading.
                    template = templateCache.get(templateID);
                    if (template == null) {
                        // If storage throws, nothing is cached, and both finally blocks release
                        // only the locks still held.
                        template = templateStorage.getTemplate(templateID);
                        templateCache.put(templateID, template);
                    }
                } finally {
                    lock.writeLock().unlock();
                }
            }
            return template;
        } finally {
            if (readLocked) {
                lock.readLock().unlock();
            }
        }
    }

    /**
     * Each call goes to storage and neither reads nor fills any cache.
     */
    @Override
    public ChangeableTemplate getChangeableTemplate(UUID templateID, boolean lockAfterRead)
            throws DataSourceException {
        // Not cached!
        return templateStorage.getChangeableTemplate(templateID, lockAfterRead);
    }

    /**
     * Same miss handling as getTemplate, using the proxy cache.
     */
    @Override
    public TemplateProxy getTemplateProxy(UUID templateID) throws DataSourceException {
        lock.readLock().lock();
        boolean readLocked = true;
        try {
            TemplateProxy proxy = templateProxyCache.get(templateID);
            if (proxy == null) {
                lock.readLock().unlock();
                readLocked = false;
                lock.writeLock().lock();
                try {
                    proxy = templateProxyCache.get(templateID);
                    if (proxy == null) {
                        proxy = templateStorage.getTemplateProxy(templateID);
                        templateProxyCache.put(templateID, proxy);
                    }
                } finally {
                    lock.writeLock().unlock();
                }
            }
            return proxy;
        } finally {
            if (readLocked) {
                lock.readLock().unlock();
            }
        }
    }

    @Override
    public void createTemplate(Template template, TemplateStatus templateStatus, UUID ppid, String name, String version)
            throws DataSourceException {
        lock.writeLock().lock();
        try {
            // The cache entries are removed only after storage succeeds; if it throws, the caches
            // stay as they were.
            templateStorage.createTemplate(template, templateStatus, ppid, name, version);
            // Only the proxy cached under ppid is dropped; no entry is removed for the new
            // template itself.
            templateProxyCache.remove(ppid);
            invalidateTypesIfRoot(ppid);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void createEmbeddedTemplate(Template emb, UUID containingTemplateId) throws DataSourceException {
        lock.writeLock().lock();
        try {
            // The containing template's cached Template is removed, so the next getTemplate for it
            // reloads from storage.
            templateStorage.createEmbeddedTemplate(emb, containingTemplateId);
            templateCache.remove(containingTemplateId);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public TemplateStatus getTemplateStatus(UUID templateID) throws DataSourceException {
        // Defaults to true, so this form always goes to storage and never uses the status cache.
        return getTemplateStatus(templateID, true);
    }

    @Override
    public TemplateStatus getTemplateStatus(UUID templateID, boolean lockAfterRead) throws DataSourceException {
        TemplateStatus ret;
        // A locking read goes to storage every time and its result is not cached; only non-locking
        // reads use the cache.
        if (lockAfterRead) {
            ret = templateStorage.getTemplateStatus(templateID, lockAfterRead);
        } else {
            lock.readLock().lock();
            boolean readLocked = true;
            try {
                ret = templateStatusCache.get(templateID);
                if (ret == null) {
                    // Same read-to-write lock swap and second check as getTemplate.
                    lock.readLock().unlock();
                    readLocked = false;
                    lock.writeLock().lock();
                    try {
                        ret = templateStatusCache.get(templateID);
                        if (ret == null) {
                            ret = templateStorage.getTemplateStatus(templateID, lockAfterRead);
                            templateStatusCache.put(templateID, ret);
                        }
                    } finally {
                        lock.writeLock().unlock();
                    }
                }
            } finally {
                if (readLocked) {
                    lock.readLock().unlock();
                }
            }
        }
        return ret;
    }

    @Override
    public void updateTemplate(Template newProcessTemplate, Document delta, TemplateDeltaLayer oldDelta,
            ProcessConstants.TemplateBuildtimeState newTimeState) throws DataSourceException {
        lock.writeLock().lock();
        try {
            // Storage is updated first; if it throws, the removals below are skipped and the write
            // lock is still released.
            templateStorage.updateTemplate(newProcessTemplate, delta, oldDelta, newTimeState);
            UUID templateID = newProcessTemplate.getID();
            // The template, status, reference and proxy entries are dropped, but the cached URI
            // set is not.
            templateCache.remove(templateID);
            templateStatusCache.remove(templateID);
            templateReferenceCache.remove(templateID);
            templateProxyCache.remove(templateID);

            // A changed template may be the root of a cached process type, so the type set may
            // need a reload.
            invalidateTypesIfRoot(templateID);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void updateTemplateStatus(TemplateStatus status) throws DataSourceException {
        lock.writeLock().lock();
        try {
            templateStorage.updateTemplateStatus(status);

            // Unlike updateTemplate, the cached Template itself stays.
            UUID templateID = status.getTemplateID();
            templateStatusCache.remove(templateID);
            templateReferenceCache.remove(templateID);
            templateProxyCache.remove(templateID);

            invalidateTypesIfRoot(templateID);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public Collection<UUID> deleteEmbeddedTemplatesOfExcept(UUID containingTemplateID,
            Collection<UUID> except) throws DataSourceException {
        lock.writeLock().lock();
        try {
            // Returns the IDs storage reports as deleted, e.g. {A, B}; A, B and the containing
            // template are then removed from the template cache.
            Collection<UUID> ret = templateStorage.deleteEmbeddedTemplatesOfExcept(containingTemplateID,
                    except);
            for (UUID del : ret) {
                templateCache.remove(del);
            }
            // The containing template is removed as well, even if nothing was deleted.
            templateCache.remove(containingTemplateID);
            return ret;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Same miss handling as getTemplate; the Set is returned as stored, so all callers share one
     * instance.
     */
    @Override
    public Set<URI[]> getDeploymentProcessManagerURIs(UUID templateID) throws DataSourceException {
        lock.readLock().lock();
        boolean readLocked = true;
        try {
            Set<URI[]> pmURIs = pmURICache.get(templateID);
            if (pmURIs == null) {
                lock.readLock().unlock();
                readLocked = false;
                lock.writeLock().lock();
                try {
                    pmURIs = pmURICache.get(templateID);
                    if (pmURIs == null) {
                        pmURIs = templateStorage.getDeploymentProcessManagerURIs(templateID);
                        pmURICache.put(templateID, pmURIs);
                    }
                } finally {
                    lock.writeLock().unlock();
                }
            }
            return pmURIs;
        } finally {
            if (readLocked) {
                lock.readLock().unlock();
            }
        }
    }

    @Override
    public void setDeploymentProcessManagerURIs(UUID templateID, Set<URI[]> serviceURIs)
            throws DataSourceException {
        lock.writeLock().lock();
        try {
            templateStorage.setDeploymentProcessManagerURIs(templateID, serviceURIs);
            // The proxy entry is removed along with the URI set.
            pmURICache.remove(templateID);
            templateProxyCache.remove(templateID);

            invalidateTypesIfRoot(templateID);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public int lockTemplate(UUID templateID, QualifiedAgent qa) throws DataSourceException {
        lock.writeLock().lock();
        try {
            // Unlike the other writes, entries are removed before storage is called, so they are
            // dropped even if locking fails; the next read just reloads.
            templateProxyCache.remove(templateID);

            invalidateTypesIfRoot(templateID);
            // The int result is passed back from storage unchanged.
            return templateStorage.lockTemplate(templateID, qa);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public int unlockTemplate(UUID templateID) throws DataSourceException {
        lock.writeLock().lock();
        try {
            // Removes the same entries as lockTemplate, also before calling storage.
            templateProxyCache.remove(templateID);

            invalidateTypesIfRoot(templateID);
            return templateStorage.unlockTemplate(templateID);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * This methods always delegates to the underlying implementation.
     * Use with caution!
     */
    @Override
    public Map<UUID, QualifiedAgent> getTemplateLocks() throws DataSourceException {
        // Not cached!
        return templateStorage.getTemplateLocks();
    }


    // Section PROCESS TYPES --------------------------------------------------

    @Override
    public Set<ProcessType> getAllProcessTypes() throws DataSourceException {
        // Same read-to-write lock swap and second check, but the cached value is a single field
        // rather than a map entry.
        lock.readLock().lock();
        boolean readLocked = true;
        try {
            Set<ProcessType> types = processTypeCache;
            if (types == null) {
                lock.readLock().unlock();
                readLocked = false;
                lock.writeLock().lock();
                try {
                    types = processTypeCache;
                    if (types == null) {
                        // Wrapped as unmodifiable because one set is handed to every caller until
                        // it is invalidated.
                        types = Collections.unmodifiableSet(typeStorage.getAllProcessTypes());
                        processTypeCache = types;
                    }
                } finally {
                    lock.writeLock().unlock();
                }
            }
            return types;
        } finally {
            if (readLocked) {
                lock.readLock().unlock();
            }
        }
    }

    /**
     * This methods always delegates to the underlying implementation.
     * Use with caution!
     */
    @Override
    public RemoteIterator<List<ProcessType>> getAllProcessTypesIterator() throws DataSourceException {
        // Not cached!
        return typeStorage.getAllProcessTypesIterator();
    }

    @Override
    public ProcessType createProcessType(String ppt, UUID ppid) throws DataSourceException {
        lock.writeLock().lock();
        try {
            // Any new type changes the full set, so the whole cache is dropped rather than
            // patched.
            ProcessType pt = typeStorage.createProcessType(ppt, ppid);
            processTypeCache = null;
            return pt;
        } finally {
            lock.writeLock().unlock();
        }
    }


    // Section HELPER METHODS -------------------------------------------------

    private void invalidateTypesIfRoot(UUID templateID) {
        // Every caller holds the write lock, so the set cannot be replaced during the scan. If
        // nothing is cached there is nothing to invalidate.
        if (processTypeCache != null) {
            // Linear scan that stops at the first match: for types with roots X and Y, a
            // templateID of Y clears the cache, while any other ID leaves it in place.
            for (ProcessType pt : processTypeCache) {
                if (pt.getRootTemplate().getID().equals(templateID)) {
                    processTypeCache = null;
                    return;
                }
            }
        }
    }

}
