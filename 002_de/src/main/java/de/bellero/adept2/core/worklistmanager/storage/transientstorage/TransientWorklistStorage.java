/*
 * Keeps worklists in memory in four hash maps that share one read-write lock, and keeps a separate
 * per-worklist lock, keyed by session, in an optimistic lock manager. createInternalWorklist fills
 * the id map and the agent map together, and removeInternalWorklist clears all four maps, so they
 * stay in step. A caller locks a worklist, works on the shared in-memory object, calls
 * updateInternalWorklist to check that the lock is held, and then unlocks it. The map lock guards
 * only the map structure; the worklist lock guards only the caller's use of a worklist.
 */
package de.bellero.adept2.core.worklistmanager.storage.transientstorage;

import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.InvalidServiceStateException;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionLock;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.worklistmanager.storage.IllegalLockStateException;
import de.bellero.adept2.core.worklistmanager.storage.WorklistStorage;
import de.bellero.adept2.model.worklistmodel.InternalWorklist;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistModelFactory;
import de.bellero.adept2.model.worklistmodel.WorklistUpdateConfiguration;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.UUIDTools;
import de.bellero.adept2.util.locking.ObjectLockManager;
import de.bellero.adept2.util.locking.OptimisticObjectLockManager;
import de.bellero.adept2.util.threading.ThreadTools;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class maintains worklists in-memory.
 */
public class TransientWorklistStorage implements WorklistStorage {

    /**
     * Log for this class.
     */
    protected final Logger logger;

    /**
     * lock for {@link #worklists}, {@link #worklistByAgent}, {@link #mailingClientWorklists}, {@link #worklistConfigurations}
     */
    protected final ReentrantReadWriteLock worklistsLock;

    /**
     * (worklistID to worklist mapping)
     */
    protected final Map<UUID, InternalWorklist<InternalWorklistItem>> worklists;

    /**
     * ((role,orgUnit)/(user) to worklistID mapping)
     */
    protected final Map<QualifiedAgent, UUID> worklistByAgent;

    /**
     * (worklistID to WorklistUpdateConfigurations mapping)
     */
    protected final Map<UUID, WorklistUpdateConfiguration> mailingClientWorklists;

    /**
     * Configurations for worklists clients may want to attach: e.g., <worklistId,<(attribute,value))>.
     */
    protected final Map<UUID, Map<String, String>> worklistConfigurations;

    /**
     * Lock manager for {@link InternalWorklist}s.
     */
    protected final ObjectLockManager<UUID, SessionToken> lockManager;

    /**
     * Timeout for locking a worklist.
     */
    protected final long lockTimeout;

    /**
     * The delegating TransientWorklistManagerStorage.
     */
    protected final TransientWorklistManagerStorage worklistManagerStorage;

    /**
     * Create a new TransientWorklistStorage.
     * 
     * @param worklistManagerStorage
     *            the delegating worklist manager storage
     * @param lockTimeout
     *            the lock timeout
     * @param logService
     *            log service to be used for logging
     */
    protected TransientWorklistStorage(TransientWorklistManagerStorage worklistManagerStorage, long lockTimeout, LogService logService) {
        // getClass() is used, so a subclass logs under its own class name rather than under this
        // one.
        this.logger = logService.getClassSpecificJulLogger(this.getClass());
        this.worklistsLock = new ReentrantReadWriteLock();
        this.worklists = new HashMap<>();
        this.worklistByAgent = new HashMap<>();
        this.mailingClientWorklists = new HashMap<>();
        this.worklistConfigurations = new HashMap<>();
        try {
            Logger olmLogger = logService.getClassSpecificJulLogger(OptimisticObjectLockManager.class);
            // Building the lock manager can throw InvocationTargetException. It is wrapped in an
            // InternalServiceException so construction fails outright and the final field is never
            // left unassigned.
            this.lockManager = new OptimisticObjectLockManager<>(SessionLock.UpwardSubtreeLockCount.class, SessionLock.class, "worklist manager worklist storage", olmLogger);
        } catch (InvocationTargetException ite) {
            // the lock manager could not be instantiated
            String msg = "Can not instantiate object lock manager for synchronising storage of worklists. There were problems instantiating the lock count manager and/or "
                    + "the session locks.";
            logger.log(Level.SEVERE, msg, ite);
            throw new InternalServiceException(msg, ite);
        }
        // Every lockInternalWorklist call waits at most this long before giving up with a timeout.
        this.lockTimeout = lockTimeout;
        this.worklistManagerStorage = worklistManagerStorage;
    }

    @Override
    public InternalWorklist<InternalWorklistItem> createInternalWorklist(QualifiedAgent agent, long revision, Map<String, String> userAttributes) {
        {
            // The write lock covers the whole check-then-insert, so two concurrent calls for the
            // same agent cannot both create a worklist.
            this.worklistsLock.writeLock().lock();
            try {
                if (this.worklistByAgent.containsKey(agent)) {
                    // For an agent that already has a worklist, the existing one is returned
                    // unchanged, and the given revision and userAttributes are ignored.
                    return this.worklists.get(this.worklistByAgent.get(agent));
                } else {
                    // A new worklist gets a random id, an empty item list and fixed starting
                    // values for the other factory arguments; only the agent, revision and
                    // userAttributes come from the caller.
                    UUID worklistId = UUIDTools.createRandomUUID();
                    WorklistModelFactory wlm = this.worklistManagerStorage.getWorklistModelFactory();

                    // initialize worklist
                    InternalWorklist<InternalWorklistItem> worklist = wlm.createInternalWorklist(worklistId, 0, agent, revision, new ArrayList<InternalWorklistItem>(), "", -1L,
                            -1L, userAttributes);

                    // map with agent
                    this.worklistByAgent.put(agent, worklist.getID());
                    // Both maps are written under the same write lock. removeInternalWorklist
                    // depends on every stored worklist having its agent entry.
                    this.worklists.put(worklist.getID(), worklist);

                    return worklist;
                }
            } finally {
                this.worklistsLock.writeLock().unlock();
            }
        }
    }

    @Override
    public InternalWorklist<InternalWorklistItem> getAndLockInternalWorklist(SessionToken session, UUID worklistID) throws DataSourceException {
        // The lock is taken before the read, so the object returned is already held by the
        // session. The caller must call unlockInternalWorklist later.
        lockInternalWorklist(session, worklistID);
        return getInternalWorklistReadonly(worklistID);
    }

    @Override
    public void lockInternalWorklist(SessionToken session, UUID worklistID) {
        this.logger.fine(String.format("Session '%s' aquiring lock for worklist '%s'", session, worklistID));
        try {
            // The same true flag is passed to getLockForObject, unlockObject and hasLock, so all
            // three refer to the same kind of lock on the worklist id.
            this.lockManager.getLockForObject(true, session, worklistID, lockTimeout);

        } catch (InterruptedException ie) {
            String msg = "Interrupted while waiting to lock worklist '%s' for session '%s'.";
            msg = String.format(msg, worklistID, session);
            throw new InternalServiceException(msg, ie);
        } catch (TimeoutException te) {
            // Timeout reached
            String msg = "Got a timeout while waiting to lock the internal worklist '%s' for session '%s'. This is possibly a deadlock.";
            msg = String.format(msg, worklistID, session);
            // for debugging issues dump all threads
            System.err.println("Possible deadlock in the worklist storage, dumping all threads.");
            // The thread dump goes to stderr before the exception is thrown, so the threads that
            // hold locks can be seen. The timeout is not retried.
            ThreadTools.dumpAllThreads(System.err);
            throw new InvalidServiceStateException(msg, te);
        }
    }

    @Override
    public void unlockInternalWorklist(SessionToken session, UUID worklistID) throws LockException {
        this.logger.fine(String.format("Session '%s' releasing lock for worklist '%s'", session, worklistID));
        // Only the lock manager is involved here; the map lock and the maps are not touched.
        this.lockManager.unlockObject(true, session, worklistID);
    }

    @Override
    public UUID[] getInternalWorklists() {
        this.worklistsLock.readLock().lock();
        try {
            Set<UUID> uuids = this.worklists.keySet();
            // The key set is copied into an array while the read lock is held, so the caller gets
            // a snapshot. Iterating the live key set later could clash with writers.
            return uuids.toArray(new UUID[uuids.size()]);
        } finally {
            this.worklistsLock.readLock().unlock();
        }
    }

    @Override
    public void updateInternalWorklist(SessionToken session, InternalWorklist<InternalWorklistItem> worklist) throws LockException {
        // Nothing is written back, because the stored worklist is the same object the caller
        // changed. The only effect is to reject a session that does not hold the lock.
        if (!this.lockManager.hasLock(true, session, worklist.getID())) {
            String msg = "Session '%s' is not holiding any lock on worklist '%s'!";
            msg = String.format(msg, session, worklist.getID());
            this.logger.log(Level.SEVERE, msg);
            throw new IllegalLockStateException(session, worklist.getID(), "InternalWorklistUpdate");
        } else {
            // no need to persist the worklist, when we hold it in memory
        }
    }

    @Override
    public void removeInternalWorklist(UUID worklistID) throws DataSourceException {
        this.worklistsLock.writeLock().lock();
        try {
            // The id must be present. For an unknown id, remove returns null, the getAgent call
            // below throws, and the remaining maps are left untouched.
            InternalWorklist<InternalWorklistItem> worklist = this.worklists.remove(worklistID);
            this.worklistByAgent.remove(worklist.getAgent());
            this.worklistConfigurations.remove(worklistID);
            this.mailingClientWorklists.remove(worklistID);
        } finally {
            this.worklistsLock.writeLock().unlock();
        }
    }

    @Override
    public InternalWorklist<InternalWorklistItem> getInternalWorklistReadonly(UUID worklistID) throws DataSourceException {
        InternalWorklist<InternalWorklistItem> worklist;
        this.worklistsLock.readLock().lock();
        try {
            // all modifications are made on the worklist object in the cache, we do not need
            // to fetch the worklist again
            worklist = this.worklists.get(worklistID);
        } finally {
            this.worklistsLock.readLock().unlock();
        }
        return worklist;
    }

    @Override
    public UUID getWorklistID(QualifiedAgent agent) {
        this.worklistsLock.readLock().lock();
        try {
            // Returns null when the agent has no worklist.
            return this.worklistByAgent.get(agent);
        } finally {
            this.worklistsLock.readLock().unlock();
        }
    }

    @Override
    public QualifiedAgent getAgentForWorklist(UUID worklistId) {
        QualifiedAgent ret = null;
        this.worklistsLock.readLock().lock();
        try {
            InternalWorklist<InternalWorklistItem> worklist = this.worklists.get(worklistId);
            if (worklist != null) {
                ret = worklist.getAgent();
            }
            // ret stays null when no worklist has this id.
            return ret;
        } finally {
            this.worklistsLock.readLock().unlock();
        }
    }

    @Override
    public Set<QualifiedAgent> getQualifiedAgents() {
        this.worklistsLock.readLock().lock();
        try {
            // The key set is copied so the caller can iterate it after the read lock is released.
            return new HashSet<>(this.worklistByAgent.keySet());
        } finally {
            this.worklistsLock.readLock().unlock();
        }
    }

    @Override
    public void setMailingClientWorklistConfig(UUID worklistID, WorklistUpdateConfiguration config) throws DataSourceException {
        this.worklistsLock.writeLock().lock();
        try {
            if (config != null) {
                // The id is not checked against stored worklists, so a config can be stored for an
                // id that has no worklist. A null config removes the entry instead.
                this.mailingClientWorklists.put(worklistID, config);
            } else {
                this.mailingClientWorklists.remove(worklistID);
            }
        } finally {
            this.worklistsLock.writeLock().unlock();
        }
    }

    @Override
    public WorklistUpdateConfiguration getMailingClientWorklistConfig(UUID worklistID) {
        this.worklistsLock.readLock().lock();
        try {
            return this.mailingClientWorklists.get(worklistID);
        } finally {
            this.worklistsLock.readLock().unlock();
        }
    }

    @Override
    public Map<String, String> getWorklistConfiguration(UUID worklistID) {
        // A fresh map is always returned: a copy of the stored entries, or an empty map when none
        // exist. Changes made by the caller never reach the stored configuration.
        Map<String, String> result = new HashMap<>();
        this.worklistsLock.readLock().lock();
        try {
            if (this.worklistConfigurations.containsKey(worklistID)) {
                result.putAll(this.worklistConfigurations.get(worklistID));
            }
        } finally {
            this.worklistsLock.readLock().unlock();
        }
        return result;
    }

    @Override
    public void setWorklistConfiguration(UUID worklistID, Map<String, String> worklistConfiguration) throws DataSourceException {
        this.worklistsLock.writeLock().lock();
        try {
            if (worklistConfiguration != null) {
                // The given map is copied on storing, so the caller's later changes to it do not
                // alter the stored configuration. Passing null deletes the entry.
                this.worklistConfigurations.put(worklistID, new HashMap<>(worklistConfiguration));
            } else {
                this.worklistConfigurations.remove(worklistID);
            }
        } finally {
            this.worklistsLock.writeLock().unlock();
        }
    }

}
