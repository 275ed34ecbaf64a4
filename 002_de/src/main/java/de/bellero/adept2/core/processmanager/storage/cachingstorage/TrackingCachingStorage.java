/*
 * Caches templates, instances, their statuses and references, and some ID mappings, in front of a
 * backing template storage and instance storage, and serves both storage roles itself. A read
 * first looks up the cache under a per-ID read lock. On a miss it takes the write lock, looks
 * again, loads from the backing storage and caches the result. A write goes to the backing storage
 * first and then drops or replaces the affected cache entries under the same per-ID write lock.
 * Each call into a backing storage from a caching method raises the calling thread's count in
 * activeThreads, and a read made while that count is above zero waits only a bounded time for its
 * lock and otherwise loads without caching. Methods that have no cached data forward directly to
 * the backing storage.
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
import de.bellero.adept2.util.ObjectCounting;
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
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TrackingCachingStorage implements ProcessManagerStorage, TemplateStorage, InstanceStorage {

	/** The time in milli seconds, how long a locking thread waits for another locking thread to finish. */
	private static final int LOCK_WAIT_MILLIES = 200;

	/**
	 * Kept for turning cached executable instances into changeable instances; the constructor also
	 * takes both model factories from it.
	 */
	private final Registry			registry;

	private final Logger			logger;

	/**
	 * Clones template and instance statuses requested for changes, so the caller does not receive
	 * the cached status object.
	 */
	protected final ProcessModelFactory pmf;

	/**
	 * Clones executable instances requested for changes.
	 */
	protected final ExecutionFactory	ef;

	/**
	 * Backing template storage. Loads after a cache miss and all template writes go here; calls
	 * from the caching methods are bracketed by activeThreads increments.
	 */
	private final TemplateStorage			templateStorage;

	/**
	 * Backing instance storage, used the same way as templateStorage for instance data.
	 */
	private final InstanceStorage			instanceStorage;

	/**
	 * Read/write lock taken per template ID, or per embedded template ID, around the five
	 * template-keyed caches below.
	 */
	protected final ObjectEqualityLockManager<UUID>										templateCacheLock;

	/**
	 * Read/write lock taken per instance ID around the instance-keyed caches; getLogicalInstanceID
	 * also uses it, with a log ID as the key.
	 */
	protected final ObjectEqualityLockManager<UUID>										instanceCacheLock;

	/**
	 * Template by template ID; dropped by removeTemplateData and updateChangeableInstance.
	 */
	protected final Map<UUID, Template>									templateCache;

	/**
	 * Dropped by updateTemplateStatus and updateChangeableInstance, and by removeTemplateData only
	 * for a template that is its own base and has no parent.
	 */
	protected final Map<UUID, TemplateStatus>								templateStatusCache;

	/**
	 * Each object held here is also the validity stamp for cached instance references: an instance
	 * reference is reused only while its template reference is this very object.
	 */
	protected final Map<UUID, TemplateReference>							templateReferenceCache;

	/**
	 * Parent template ID keyed by embedded template ID; filled by getParentTemplateID and dropped
	 * by updateEmbeddedTemplateIDs and removeTemplateData.
	 */
	protected final Map<UUID, UUID>											parentTemplateIDCache;

	/**
	 * Cached executable instances. updateInstance stores the caller's own object here, and
	 * top-level getInstance treats a cached object with tracked changes as stale.
	 */
	protected final Map<UUID, ExecutableInstance>							instanceCache;

	/**
	 * Logical instance ID keyed by log ID; removeInstanceData scans the values to drop every log
	 * ID that points at a removed instance.
	 */
	protected final Map<UUID, UUID>								logicalInstanceIDCache;

	/**
	 * Instance status by instance ID; dropped by updateInstanceStatus and removeInstanceData.
	 */
	protected final Map<UUID, InstanceStatus>								instanceStatusCache;

	/**
	 * Dropped whenever the instance, its status or its template's status is updated, and on
	 * removal.
	 */
	protected final Map<UUID, InstanceReference>							instanceReferenceCache;
	/**
	 * Base template ID by template ID; dropped by removeTemplateData and updateChangeableInstance.
	 */
	protected final Map<UUID, UUID>												baseTemplateIDCache;

	/**
	 * Per-thread count of calls currently inside a backing storage. A count above zero marks a
	 * re-entrant read, which must not wait on a cache lock without limit.
	 */
	protected final ObjectCounting<Thread>									activeThreads;

	/**
	 * Upper bound on the retrieval stack traces kept per instance ID; it matters only when it is
	 * above zero.
	 */
	protected final int														maxStackAmount;

	/** Map of instance IDs to the recorded stack traces of their retrievals; <code>null</code> if recording of stack traces is disabled. */
	protected final ConcurrentMap<UUID, List<StackTraceElement[]>>			instRetrStacks;

	/**
	 * Builds the lock managers and the caches. A lock manager that cannot be built aborts the
	 * service with the cause of the reflective wrapper, or with the wrapper itself when it has no
	 * cause.
	 */
	public TrackingCachingStorage( Registry registry, TemplateStorage templateStorage, InstanceStorage instanceStorage, long cacheSize, int logRetrievalStacks, LogService logService ) throws AbortServiceException {
        this.logger = logService.getClassSpecificJulLogger( getClass() );
        this.registry = registry ;
        this.pmf = registry.getModelFactory( "ProcessModelFactory", ProcessModelFactory.class );
        this.ef = registry.getModelFactory( "ExecutionFactory", ExecutionFactory.class );
        this.templateStorage = templateStorage;
        this.instanceStorage = instanceStorage;

        try
        {
            this.templateCacheLock = new ObjectEqualityLockManager<UUID>( "template cache lock", logger );
            this.instanceCacheLock = new ObjectEqualityLockManager<UUID>( "instance cache lock", logger );
        }
        catch( InvocationTargetException ite ) {
            String msg = "Could not instantiate object lock manager for caching storage.";
            Throwable cause = ite.getCause();
            if( cause == null ) {
                cause = ite;
            }
            throw new AbortServiceException( msg, cause );
        }

		// A positive cacheSize gives size-bounded Cache maps; zero or a negative size selects
		// NullCache for every map. Each map is wrapped with Collections.synchronizedMap, so single
		// get, put and remove calls are atomic, while iteration needs the map's own monitor, as in
		// removeInstanceData.
		if( cacheSize > 0 ) {
			this.templateCache = Collections.synchronizedMap( new Cache<UUID, Template>( cacheSize ) );
			this.templateStatusCache = Collections.synchronizedMap( new Cache<UUID, TemplateStatus>( cacheSize ) );
			this.templateReferenceCache = Collections.synchronizedMap( new Cache<UUID, TemplateReference>( cacheSize ) );
			this.parentTemplateIDCache = Collections.synchronizedMap( new Cache<UUID, UUID>( cacheSize ) );
			this.instanceCache = Collections.synchronizedMap( new Cache<UUID, ExecutableInstance>( cacheSize ) );
			this.logicalInstanceIDCache = Collections.synchronizedMap( new Cache<UUID, UUID>( cacheSize ) );
			this.instanceStatusCache = Collections.synchronizedMap( new Cache<UUID, InstanceStatus>( cacheSize ) );
			this.instanceReferenceCache = Collections.synchronizedMap( new Cache<UUID, InstanceReference>( cacheSize ) );
			this.baseTemplateIDCache = Collections.synchronizedMap( new Cache<UUID, UUID>( cacheSize ) );
		}
		else {
			this.templateCache = Collections.synchronizedMap( new NullCache<UUID, Template>() );
			this.templateStatusCache = Collections.synchronizedMap( new NullCache<UUID, TemplateStatus>() );
			this.templateReferenceCache = Collections.synchronizedMap( new NullCache<UUID, TemplateReference>() );
			this.parentTemplateIDCache = Collections.synchronizedMap( new NullCache<UUID, UUID>() );
			this.instanceCache = Collections.synchronizedMap( new NullCache<UUID, ExecutableInstance>() );
			this.logicalInstanceIDCache = Collections.synchronizedMap( new NullCache<UUID, UUID>() );
			this.instanceStatusCache = Collections.synchronizedMap( new NullCache<UUID, InstanceStatus>() );
			this.instanceReferenceCache = Collections.synchronizedMap( new NullCache<UUID, InstanceReference>() );
			this.baseTemplateIDCache = Collections.synchronizedMap( new NullCache<UUID, UUID>() );
		}

		this.activeThreads = new ObjectCounting<Thread>();

		// logRetrievalStacks is both the per-instance limit and the switch. At zero or below
		// instRetrStacks stays null, which turns rememberCurrentStackTrace into a no-op and makes
		// getStackTracesOfInstance return null.
		this.maxStackAmount = logRetrievalStacks;
		if( logRetrievalStacks > 0 ) {
			this.instRetrStacks = new ConcurrentHashMap<UUID, List<StackTraceElement[]>>();
		}
		else {
			this.instRetrStacks = null;
		}
	}

	/**
	 * Both role getters return this object, so template and instance access share one set of
	 * caches and locks.
	 */
	@Override
	public InstanceStorage getInstanceStorage() {
		return this;
	}

	@Override
	public TemplateStorage getTemplateStorage() {
		return this;
	}

	/**
	 * Creation and the template listing methods are forwarded unchanged. Nothing is cached for
	 * them, and they do not touch activeThreads.
	 */
	@Override
	public void createTemplate( Template template, TemplateStatus templateStatus ) throws DataSourceException {
		this.templateStorage.createTemplate( template, templateStatus );
	}

	@Override
	public Set<UUID> getAllTemplateIDs( int kindMask ) throws DataSourceException {
		return this.templateStorage.getAllTemplateIDs( kindMask );
	}

	@Override
	public RemoteIterator<List<UUID>> getAllTemplateIDsIterator( int kindMask ) throws DataSourceException {
		return this.templateStorage.getAllTemplateIDsIterator( kindMask );
	}

	/**
	 * Returns the cached template object itself, not a copy, or loads it from the backing storage
	 * and caches it.
	 */
	@Override
	public Template getTemplate( UUID templateID ) throws DataSourceException {
		final Thread currThrd = Thread.currentThread();

		// Nested path: this thread is already inside a backing-storage call. It reads the cache
		// without a lock, then tries the write lock for at most LOCK_WAIT_MILLIES. An unlimited
		// wait here could block forever against a thread that holds this ID's lock while waiting
		// for a lock this thread holds further up the call chain.
		if( this.activeThreads.getCount( currThrd ) > 0 ) {
			Template ret = this.templateCache.get( templateID );
			if( ret == null ) {
				boolean locked = false;
				try {
					try {
						this.templateCacheLock.getLockForObject( true, templateID, LOCK_WAIT_MILLIES );
						locked = true;
					}
					catch( InterruptedException ie ) {
						// The interrupt flag is restored and the lookup goes on without the lock.
						// The top-level path throws instead.
						currThrd.interrupt();
						locked = false;
					}
					catch( TimeoutException te ) {
						// On a timeout the value is still loaded but is not cached, because
						// writing the cache needs the write lock.
						locked = false;
					}

					if( locked ) {
						// Second lookup under the lock: another thread may have cached the
						// template while this one waited.
						ret = this.templateCache.get( templateID );
					}

					if( ret == null ) {
						// Raising the count before the backing call marks any call the backing
						// storage makes back into this object as nested.
						this.activeThreads.increaseAndGetCount( currThrd );
						try {
							ret = this.templateStorage.getTemplate( templateID );
						}
						finally {
							this.activeThreads.decreaseAndGetCount( currThrd );
						}
					}

					// The result is stored only when the lock was taken; an unlocked load is
					// returned without caching.
					if( locked ) {
						this.templateCache.put( templateID, ret );
					}
				}
				finally {
					// Unlocking only when locked keeps a timed-out call from releasing a lock it
					// never held.
					if( locked ) {
						try {
							this.templateCacheLock.unlockObject( true, templateID );
						}
						catch( LockException le ) {
							throwISEReadTemplate( templateID, le );
						}
					}
				}
			}
			return ret;
		}

		try {
			// Top-level path: a read lock is enough for the first lookup, so readers of an already
			// cached ID do not queue behind each other.
			this.templateCacheLock.getLockForObject( false, templateID );
			Template ret;
			try {
				ret = this.templateCache.get( templateID );
			}
			finally {
				try {
					this.templateCacheLock.unlockObject( false, templateID );
				}
				catch( LockException le ) {
					throwISEReadTemplate( templateID, le );
				}
			}

			if( ret == null ) {
				// On a miss the read lock is already released and the write lock is taken. The
				// second lookup catches a load that another thread finished in between, so
				// concurrent top-level misses for one ID load it only once.
				this.templateCacheLock.getLockForObject( true, templateID );
				try {
					ret = this.templateCache.get( templateID );
					if( ret == null ) {
						this.activeThreads.increaseAndGetCount( currThrd );
						try {
							ret = this.templateStorage.getTemplate( templateID );
						}
						finally {
							this.activeThreads.decreaseAndGetCount( currThrd );
						}
						this.templateCache.put( templateID, ret );
					}
				}
				finally {
					try {
						this.templateCacheLock.unlockObject( true, templateID );
					}
					catch( LockException le ) {
						throwISEWriteTemplate( templateID, le );
					}
				}
			}
			return ret;
		}
		catch( InterruptedException ie ) {
			// A top-level interrupt restores the flag, logs, and aborts with
			// InvalidServiceStateException, because without the lock the method cannot go on.
			currThrd.interrupt();
			String msg = String .format( "Interrupted while retrieving the template '%s'.", templateID );
			this.logger.log( Level.SEVERE, msg );
			throw new InvalidServiceStateException( msg, ie );
		}
	}

	@Override
	public TemplateReference getTemplateReference( UUID templateID, TemplateStatusProvider statusProvider ) throws DataSourceException {
		final Thread currThrd = Thread.currentThread();

		if( this.activeThreads.getCount( currThrd ) > 0 ) {
			TemplateReference ret = this.templateReferenceCache.get( templateID );
			if( ret == null ) {
				boolean locked = false;
				try {
					try {
						this.templateCacheLock.getLockForObject( true, templateID, LOCK_WAIT_MILLIES );
						locked = true;
					}
					catch( InterruptedException ie ) {
						currThrd.interrupt();
						locked = false;
					}
					catch( TimeoutException te ) {
						locked = false;
					}

					if( locked ) {
						ret = this.templateReferenceCache.get( templateID );
					}

					if( ret == null ) {
						this.activeThreads.increaseAndGetCount( currThrd );
						try {
							// Loaded without the lock on a timeout or interrupt, so this reference
							// is returned but not cached.
							ret = this.templateStorage.getTemplateReference( templateID, statusProvider );
						}
						finally {
							this.activeThreads.decreaseAndGetCount( currThrd );
						}
					}

					if( locked ) {
						this.templateReferenceCache.put( templateID, ret );
					}
				}
				finally {
					if( locked ) {
						try {
							this.templateCacheLock.unlockObject( true, templateID );
						}
						catch( LockException le ) {
							throwISEReadTemplate( templateID, le );
						}
					}
				}
			}
			return ret;
		}

		try {
			// Top-level path: read-locked lookup first, then a write-locked recheck and load on a
			// miss.
			this.templateCacheLock.getLockForObject( false, templateID );
			TemplateReference ret;
			try {
				ret = this.templateReferenceCache.get( templateID );
			}
			finally {
				try {
					this.templateCacheLock.unlockObject( false, templateID );
				}
				catch( LockException le ) {
					throwISEReadTemplate( templateID, le );
				}
			}

			if( ret == null ) {
				this.templateCacheLock.getLockForObject( true, templateID );
				try {
					ret = this.templateReferenceCache.get( templateID );
					if( ret == null ) {
						this.activeThreads.increaseAndGetCount( currThrd );
						try {
							ret = this.templateStorage.getTemplateReference( templateID, statusProvider );
						}
						finally {
							this.activeThreads.decreaseAndGetCount( currThrd );
						}
						this.templateReferenceCache.put( templateID, ret );
					}
				}
				finally {
					try {
						this.templateCacheLock.unlockObject( true, templateID );
					}
					catch( LockException le ) {
						throwISEWriteTemplate( templateID, le );
					}
				}
			}
			return ret;
		}
		catch( InterruptedException ie ) {
			currThrd.interrupt();
			String msg = String .format( "Interrupted while retrieving the template reference '%s'.", templateID );
			this.logger.log( Level.SEVERE, msg );
			throw new InvalidServiceStateException( msg, ie );
		}
	}

	@Override
	public Set<TemplateReference> getAllTemplateReferences( TemplateStatusProvider statusProvider ) throws DataSourceException {
		return this.templateStorage.getAllTemplateReferences( statusProvider );
	}

	@Override
	public RemoteIterator<List<TemplateReference>> getAllTemplateReferencesIterator( TemplateStatusProvider statusProvider ) throws DataSourceException {
		return this.templateStorage.getAllTemplateReferencesIterator( statusProvider );
	}

	@Override
	public TemplateStatus getTemplateStatus( UUID templateID, boolean forChanges ) throws DataSourceException {
		final Thread currThrd = Thread.currentThread();
		TemplateStatus ret;

		if( this.activeThreads.getCount( currThrd ) > 0 ) {
			ret = this.templateStatusCache.get( templateID );
			if( ret == null ) {
				boolean locked = false;
				try {
					try {
						this.templateCacheLock.getLockForObject( true, templateID, LOCK_WAIT_MILLIES );
						locked = true;
					}
					catch( InterruptedException ie ) {
						currThrd.interrupt();
						locked = false;
					}
					catch( TimeoutException te ) {
						locked = false;
					}

					if( locked ) {
						ret = this.templateStatusCache.get( templateID );
					}

					if( ret == null ) {
						this.activeThreads.increaseAndGetCount( currThrd );
						try {
							// forChanges is deliberately not passed on; the clone below takes its
							// place.
							ret = this.templateStorage.getTemplateStatus( templateID, false );
						}
						finally {
							this.activeThreads.decreaseAndGetCount( currThrd );
						}
					}

					if( locked ) {
						this.templateStatusCache.put( templateID, ret );
					}
				}
				finally {
					if( locked ) {
						try {
							this.templateCacheLock.unlockObject( true, templateID );
						}
						catch( LockException le ) {
							throwISEReadTemplate( templateID, le );
						}
					}
				}
			}
		}
		else {
			try {
				this.templateCacheLock.getLockForObject( false, templateID );
				try {
					ret = this.templateStatusCache.get( templateID );
				}
				finally {
					try {
						this.templateCacheLock.unlockObject( false, templateID );
					}
					catch( LockException le ) {
						throwISEReadTemplate( templateID, le );
					}
				}

				if( ret == null ) {
					this.templateCacheLock.getLockForObject( true, templateID );
					try {
						ret = this.templateStatusCache.get( templateID );
						if( ret == null ) {
							this.activeThreads.increaseAndGetCount( currThrd );
							try {
								ret = this.templateStorage.getTemplateStatus( templateID, false );
							}
							finally {
								this.activeThreads.decreaseAndGetCount( currThrd );
							}
							this.templateStatusCache.put( templateID, ret );
						}
					}
					finally {
						try {
							this.templateCacheLock.unlockObject( true, templateID );
						}
						catch( LockException le ) {
							throwISEWriteTemplate( templateID, le );
						}
					}
				}
			}
			catch( InterruptedException ie ) {
				currThrd.interrupt();
				String msg = String .format( "Interrupted while retrieving the template status '%s'.", templateID );
				this.logger.log( Level.SEVERE, msg );
				throw new InvalidServiceStateException( msg, ie );
			}
		}

		// Edits to the clone never touch the cached status; they take effect once
		// updateTemplateStatus drops the entry and the next read reloads it.
		if( forChanges ) {
			ret = ProcessModelTools.cloneTemplateStatus( ret, this.pmf );
		}

		return ret;
	}

	@Override
	public void updateTemplateStatus( TemplateStatus templateStatus ) throws DataSourceException {
		UUID templateID = templateStatus.getTemplateID();

		final Thread currThrd = Thread.currentThread();

		try {
			this.templateCacheLock.getLockForObject( true, templateID );
			try {
				this.activeThreads.increaseAndGetCount( currThrd );
				try {
					this.templateStorage.updateTemplateStatus( templateStatus );
				}
				finally {
					this.activeThreads.decreaseAndGetCount( currThrd );
				}

				this.templateStatusCache.remove( templateID );
				// The reference goes too: it is loaded with a status provider, so the cached one
				// may carry the old status.
				this.templateReferenceCache.remove( templateID );
			}
			finally {
				try {
					this.templateCacheLock.unlockObject( true, templateID );
				}
				catch( LockException le ) {
					throwISEWriteTemplate( templateID, le );
				}
			}

			// The template lock is released before any instance lock is taken, so this method
			// never holds both kinds at once. The count marks the ID lookup as a backing-storage
			// call.
			this.activeThreads.increaseAndGetCount( currThrd );
			Set<UUID> instIds;
			try {
				instIds = getInstanceIdsForTemplate( templateID, true );
			}
			finally {
				this.activeThreads.decreaseAndGetCount( currThrd );
			}

			// Only instance references are dropped; cached executable instances and instance
			// statuses of these instances stay.
			for( UUID instanceID : instIds ) {
				this.instanceCacheLock.getLockForObject( true, instanceID );
				try {
					this.instanceReferenceCache.remove( instanceID );
				}
				finally {
					try {
						this.instanceCacheLock.unlockObject( true, instanceID );
					}
					catch( LockException le ) {
						throwISEWriteInstance( instanceID, le );
					}
				}
			}
		}
		catch( InterruptedException ie ) {
			currThrd.interrupt();
			String msg = String .format( "Interrupted while updating the template status '%s'.", templateID );
			this.logger.log( Level.SEVERE, msg );
			throw new InvalidServiceStateException( msg, ie );
		}
	}

	@Override
	public void updateEmbeddedTemplateIDs( UUID embeddedID, UUID parentID ) throws DataSourceException {
		final Thread currThrd = Thread.currentThread();

		try {
			this.templateCacheLock.getLockForObject( true, embeddedID );
			try {
				this.activeThreads.increaseAndGetCount( currThrd );
				try {
					this.templateStorage.updateEmbeddedTemplateIDs( embeddedID, parentID );
				}
				finally {
					this.activeThreads.decreaseAndGetCount( currThrd );
				}

				this.parentTemplateIDCache.remove( embeddedID );
			}
			finally {
				try {
					this.templateCacheLock.unlockObject( true, embeddedID );
				}
				catch( LockException le ) {
					throwISEWriteTemplate( embeddedID, le );
				}
			}
		}
		catch( InterruptedException ie ) {
			currThrd.interrupt();
			String msg = String .format( "Interrupted while updating embedded template ID '%s'.", embeddedID );
			this.logger.log( Level.SEVERE, msg );
			throw new InvalidServiceStateException( msg, ie );
		}
	}

	@Override
	public UUID getParentTemplateID( UUID embeddedID ) throws DataSourceException {
		final Thread currThrd = Thread.currentThread();

		if( this.activeThreads.getCount( currThrd ) > 0 ) {
			UUID ret = this.parentTemplateIDCache.get( embeddedID );
			if( ret == null ) {
				boolean locked = false;
				try {
					try {
						this.templateCacheLock.getLockForObject( true, embeddedID, LOCK_WAIT_MILLIES );
						locked = true;
					}
					catch( InterruptedException ie ) {
						currThrd.interrupt();
						locked = false;
					}
					catch( TimeoutException te ) {
						locked = false;
					}

					if( locked ) {
						ret = this.parentTemplateIDCache.get( embeddedID );
					}

					if( ret == null ) {
						this.activeThreads.increaseAndGetCount( currThrd );
						try {
							ret = this.templateStorage.getParentTemplateID( embeddedID );
						}
						finally {
							this.activeThreads.decreaseAndGetCount( currThrd );
						}
					}

					if( locked ) {
						this.parentTemplateIDCache.put( embeddedID, ret );
					}
				}
				finally {
					if( locked ) {
						try {
							this.templateCacheLock.unlockObject( true, embeddedID );
						}
						catch( LockException le ) {
							throwISEReadTemplate( embeddedID, le );
						}
					}
				}
			}

			return ret;
		}

		try {
			this.templateCacheLock.getLockForObject( false, embeddedID );
			UUID ret;
			try {
				ret = this.parentTemplateIDCache.get( embeddedID );
			}
			finally {
				try {
					this.templateCacheLock.unlockObject( false, embeddedID );
				}
				catch( LockException le ) {
					throwISEReadTemplate( embeddedID, le );
				}
			}

			if( ret == null ) {
				this.templateCacheLock.getLockForObject( true, embeddedID );
				try {
					ret = this.parentTemplateIDCache.get( embeddedID );
					if( ret == null ) {
						this.activeThreads.increaseAndGetCount( currThrd );
						try {
							ret = this.templateStorage.getParentTemplateID( embeddedID );
						}
						finally {
							this.activeThreads.decreaseAndGetCount( currThrd );
						}
						this.parentTemplateIDCache.put( embeddedID, ret );
					}
				}
				finally {
					try {
						this.templateCacheLock.unlockObject( true, embeddedID );
					}
					catch( LockException le ) {
						throwISEWriteTemplate( embeddedID, le );
					}
				}
			}

			return ret;
		}
		catch( InterruptedException ie ) {
			currThrd.interrupt();
			String msg = String .format( "Interrupted while retrieving the parent template ID of '%s'.", embeddedID );
			this.logger.log( Level.SEVERE, msg );
			throw new InvalidServiceStateException( msg, ie );
		}
	}

	@Override
	public UUID getBaseTemplateID( UUID templateID ) throws DataSourceException {
		final Thread currThrd = Thread.currentThread();
		
		if( this.activeThreads.getCount( currThrd ) > 0 ) {
			UUID ret = this.baseTemplateIDCache.get( templateID );
			if( ret == null ) {
				boolean locked = false;
				try {
					try {
						this.templateCacheLock.getLockForObject( true, templateID, LOCK_WAIT_MILLIES );
						locked = true;
					}
					catch( InterruptedException ie ) {
						currThrd.interrupt();
						locked = false;
					}
					catch( TimeoutException te ) {
						locked = false;
					}
					
					if( locked ) {
						ret = this.baseTemplateIDCache.get( templateID );
					}
					
					if( ret == null ) {
						this.activeThreads.increaseAndGetCount( currThrd );
						try {
							ret = this.templateStorage.getBaseTemplateID( templateID );
						}
						finally {
							this.activeThreads.decreaseAndGetCount( currThrd );
						}
					}

					if( locked ) {
						this.baseTemplateIDCache.put( templateID, ret );
					}
				}
				finally {
					if( locked ) {
						try {
							this.templateCacheLock.unlockObject( true, templateID );
						}
						catch( LockException le ) {
							throwISEReadTemplate( templateID, le );
						}
					}
				}
			}
			
			return ret;
		}
		
		try {
			this.templateCacheLock.getLockForObject( false, templateID );
			UUID ret;
			try {
				ret = this.baseTemplateIDCache.get( templateID );
			}
			finally {
				try {
					this.templateCacheLock.unlockObject( false, templateID );
				}
				catch( LockException le ) {
					throwISEReadTemplate( templateID, le );
				}
			}
			
			if( ret == null ) {
				this.templateCacheLock.getLockForObject( true, templateID );
				try {
					ret = this.baseTemplateIDCache.get( templateID );
					if( ret == null ) {
						this.activeThreads.increaseAndGetCount( currThrd );
						try {
							ret = this.templateStorage.getBaseTemplateID( templateID );
						}
						finally {
							this.activeThreads.decreaseAndGetCount( currThrd );
						}
						this.baseTemplateIDCache.put( templateID, ret );
					}
				}
				finally {
					try {
						this.templateCacheLock.unlockObject( true, templateID );
					}
					catch( LockException le ) {
						throwISEWriteTemplate( templateID, le );
					}
				}
			}
			
			return ret;
		}
		catch( InterruptedException ie ) {
			currThrd.interrupt();
			String msg = String .format( "Interrupted while retrieving the base template ID of '%s'.", templateID );
			this.logger.log( Level.SEVERE, msg );
			throw new InvalidServiceStateException( msg, ie );
		}
	}

	@Override
	public int lockTemplateForUpdates( UUID templateID, QualifiedAgent lockingAgent ) throws DataSourceException {
		return this.templateStorage.lockTemplateForUpdates( templateID, lockingAgent );
	}

	@Override
	public int unlockTemplateForUpdates( UUID templateID ) throws DataSourceException {
		return this.templateStorage.unlockTemplateForUpdates( templateID );
	}

	@Override
	public Map<UUID, QualifiedAgent> getUpdateLocks() throws DataSourceException {
		return this.templateStorage.getUpdateLocks();
	}

	@Override
	public void removeTemplateData( Template template, QualifiedAgent agent, boolean instanceSpecific ) throws DataSourceException, DataConsistencyException {
		final Thread currThrd = Thread.currentThread();

		UUID templateID = template.getID();
		// Decided before locking and before the removal, while base and parent can still be read;
		// these reads may load and cache both values. Only a template that is its own base and has
		// no parent loses its status entry. Example: template T with base T and parent null drops
		// its status; a template whose base is another ID keeps its cached status.
		boolean removeStatus = templateID.equals( getBaseTemplateID( templateID ) ) && getParentTemplateID( templateID ) == null;

		try {
			this.templateCacheLock.getLockForObject( true, templateID );
			try {
				this.activeThreads.increaseAndGetCount( currThrd );
				try {
					this.templateStorage.removeTemplateData( template, agent, instanceSpecific );
				}
				finally {
					this.activeThreads.decreaseAndGetCount( currThrd );
				}

				// Every other template-keyed entry for this ID is dropped in every case;
				// instance-keyed entries are not touched here.
				this.parentTemplateIDCache.remove( templateID );
				this.baseTemplateIDCache.remove( templateID );

				if( removeStatus ) {
					this.templateStatusCache.remove( templateID );
				}

				this.templateReferenceCache.remove( templateID );
				this.templateCache.remove( templateID );
			}
			finally {
				try {
					this.templateCacheLock.unlockObject( true, templateID );
				}
				catch( LockException le ) {
					throwISEWriteTemplate( templateID, le );
				}
			}
		}
		catch( InterruptedException ie ) {
			currThrd.interrupt();
			String msg = String .format( "Interrupted while removing template ID '%s'.", templateID );
			this.logger.log( Level.SEVERE, msg );
			throw new InvalidServiceStateException( msg, ie );
		}
	}

	@Override
	public ExecutableInstance createInstance( UUID templateID, String instanceName, QualifiedAgent supervisorAgent, QualifiedAgent initiatorAgent, EBPInstanceReference parentActivity, long creationTime ) throws DataSourceException {
		final Thread currThrd = Thread.currentThread();

		try {
			this.activeThreads.increaseAndGetCount( currThrd );
			ExecutableInstance ret;
			try {
				ret = this.instanceStorage.createInstance( templateID, instanceName, supervisorAgent, initiatorAgent, parentActivity, creationTime );
			}
			finally {
				this.activeThreads.decreaseAndGetCount( currThrd );
			}

			UUID instanceID = ret.getID();
			this.instanceCacheLock.getLockForObject( true, instanceID );
			try {
				this.instanceCache.put( instanceID, ret );
			}
			finally {
				try {
					this.instanceCacheLock.unlockObject( true, instanceID );
				}
				catch( LockException le ) {
					throwISEWriteInstance( instanceID, le );
				}
			}

			return ret;
		}
		catch( InterruptedException ie ) {
			currThrd.interrupt();
			String msg = String .format( "Interrupted while creating an instance of template '%s'.", templateID );
			this.logger.log( Level.SEVERE, msg );
			throw new InvalidServiceStateException( msg, ie );
		}
	}

	@Override
	public UUID getLogicalInstanceID( UUID logID ) {
		final Thread currThrd = Thread.currentThread();

		if( this.activeThreads.getCount( currThrd ) > 0 ) {
			UUID ret = this.logicalInstanceIDCache.get( logID );
			if( ret == null ) {
				boolean locked = false;
				try {
					try {
						this.instanceCacheLock.getLockForObject( true, logID, LOCK_WAIT_MILLIES );
						locked = true;
					}
					catch( InterruptedException ie ) {
						currThrd.interrupt();
						locked = false;
					}
					catch( TimeoutException te ) {
						locked = false;
					}

					if( locked ) {
						ret = this.logicalInstanceIDCache.get( logID );
					}

					if( ret == null ) {
						this.activeThreads.increaseAndGetCount( currThrd );
						try {
							ret = this.instanceStorage.getLogicalInstanceID( logID );
						}
						finally {
							this.activeThreads.decreaseAndGetCount( currThrd );
						}
					}

					if( locked ) {
						// On the nested path the null check applies only when the lock was taken;
						// an unlocked result is returned without being cached.
						if( null != ret ) {
							this.logicalInstanceIDCache.put( logID, ret );
						}
						else {
							String msg = "Instance storage '%s' violates contract for getLogicalInstaneID(UUID) by returning null as logical instance ID for the log instance ID '%s' instead of throwing an IllegalArgumentException. Not caching the value.";
							msg = String .format( msg, instanceStorage.getClass(), logID );
							logger.warning( msg );
						}
					}
				}
				finally {
					if( locked ) {
						try {
							this.instanceCacheLock.unlockObject( true, logID );
						}
						catch( LockException le ) {
							throwISEReadInstance( logID, le );
						}
					}
				}
			}

			return ret;
		}

		try {
			this.instanceCacheLock.getLockForObject( false, logID );
			UUID ret;
			try {
				ret = this.logicalInstanceIDCache.get( logID );
			}
			finally {
				try {
					this.instanceCacheLock.unlockObject( false, logID );
				}
				catch( LockException le ) {
					throwISEReadInstance( logID, le );
				}
			}

			if( ret == null ) {
				this.instanceCacheLock.getLockForObject( true, logID );
				try {
					ret = this.logicalInstanceIDCache.get( logID );
					if( ret == null ) {
						this.activeThreads.increaseAndGetCount( currThrd );
						try {
							ret = this.instanceStorage.getLogicalInstanceID( logID );
						}
						finally {
							this.activeThreads.decreaseAndGetCount( currThrd );
						}
						// Null is not stored, so each later call for this log ID asks the storage
						// again.
						if( null != ret ) {
							this.logicalInstanceIDCache.put( logID, ret );
						}
						else {
							String msg = "Instance storage '%s' violates contract for getLogicalInstaneID(UUID) by returning null as logical instance ID for the log instance ID '%s' instead of throwing an IllegalArgumentException. Not caching the value.";
							msg = String .format( msg, instanceStorage.getClass(), logID );
							logger.warning( msg );
						}
					}
				}
				finally {
					try {
						this.instanceCacheLock.unlockObject( true, logID );
					}
					catch( LockException le ) {
						throwISEWriteInstance( logID, le );
					}
				}
			}

			return ret;
		}
		catch( InterruptedException ie ) {
			currThrd.interrupt();
			String msg = String .format( "Interrupted while retrieving the logical ID of instance with log ID '%s'.", logID );
			this.logger.log( Level.SEVERE, msg );
			throw new InvalidServiceStateException( msg, ie );
		}
	}

	@Override
	public ExecutableInstance getInstance( UUID instanceID, boolean forChanges ) throws DataSourceException {
		final Thread currThrd = Thread.currentThread();

		ExecutableInstance ret;

		if( this.activeThreads.getCount( currThrd ) > 0 ) {
			// The nested path returns a cached object without checking it for unsaved changes.
			ret = this.instanceCache.get( instanceID );
			if( ret == null ) {
				boolean locked = false;
				try {
					try {
						this.instanceCacheLock.getLockForObject( true, instanceID, LOCK_WAIT_MILLIES );
						locked = true;
					}
					catch( InterruptedException ie ) {
						currThrd.interrupt();
						locked = false;
					}
					catch( TimeoutException te ) {
						locked = false;
					}

					if( locked ) {
						ret = this.instanceCache.get( instanceID );
					}

					if( ret == null ) {
						this.activeThreads.increaseAndGetCount( currThrd );
						try {
							// Loaded with forChanges false, so the cache holds an unshared object;
							// cloning for the caller happens at the end.
							ret = this.instanceStorage.getInstance( instanceID, false );
						}
						finally {
							this.activeThreads.decreaseAndGetCount( currThrd );
						}
					}

					if( locked ) {
						this.instanceCache.put( instanceID, ret );
					}
				}
				finally {
					if( locked ) {
						try {
							this.instanceCacheLock.unlockObject( true, instanceID );
						}
						catch( LockException le ) {
							throwISEReadInstance( instanceID, le );
						}
					}
				}
			}
		}
		else {
			try {
				boolean unsavedChanges;
				this.instanceCacheLock.getLockForObject( false, instanceID );
				try {
					ret = this.instanceCache.get( instanceID );
					// hasUnsavedChanges is false for null and for objects that are not an
					// ExecutableInstancePropertyTracker, so a miss stays a plain miss.
					unsavedChanges = hasUnsavedChanges( ret, "retrieving" );
					if( unsavedChanges ) {
						ret = null;
					}
				}
				finally {
					try {
						this.instanceCacheLock.unlockObject( false, instanceID );
					}
					catch( LockException le ) {
						throwISEReadInstance( instanceID, le );
					}
				}

				if( ret == null ) {
					this.instanceCacheLock.getLockForObject( true, instanceID );
					try {
						// After a discard the second lookup is skipped, since it would return the
						// same changed object.
						if( !unsavedChanges ) {
							ret = this.instanceCache.get( instanceID );
						}

						if( ret == null ) {
							this.activeThreads.increaseAndGetCount( currThrd );
							try {
								ret = this.instanceStorage.getInstance( instanceID, false );
							}
							finally {
								this.activeThreads.decreaseAndGetCount( currThrd );
							}
							// The fresh copy both fills a plain miss and overwrites a discarded
							// changed instance.
							this.instanceCache.put( instanceID, ret );
						}
					}
					finally {
						try {
							this.instanceCacheLock.unlockObject( true, instanceID );
						}
						catch( LockException le ) {
							throwISEWriteInstance( instanceID, le );
						}
					}
				}
			}
			catch( InterruptedException ie ) {
				currThrd.interrupt();
				String msg = String .format( "Interrupted while retrieving the instance '%s'.", instanceID );
				this.logger.log( Level.SEVERE, msg );
				throw new InvalidServiceStateException( msg, ie );
			}
		}

		// Edits to the clone leave the cached object alone until updateInstance stores the edited
		// object in the cache.
		if( forChanges ) {
			ret = ExecutionModelTools.cloneExecutableInstance( ret, false, this.ef, null );
		}

		return ret;
	}

	@Override
	public InstanceReference getInstanceReference( UUID instanceID, TemplateStatusProvider statusProvider ) throws DataSourceException {
		final Thread currThrd = Thread.currentThread();

		if( this.activeThreads.getCount( currThrd ) > 0 ) {
			InstanceReference ret = this.instanceReferenceCache.get( instanceID );
			if( ret != null ) {
				TemplateReference tRef = ret.getTemplate();
				// The comparison is by identity, not equals: an equal but newly loaded template
				// reference still makes the cached instance reference stale.
				if( this.templateReferenceCache.get( tRef.getID() ) != tRef ) {
					ret = null;
				}
			}

			if( ret == null ) {
				boolean locked = false;
				try {
					try {
						this.instanceCacheLock.getLockForObject( true, instanceID, LOCK_WAIT_MILLIES );
						locked = true;
					}
					catch( InterruptedException ie ) {
						currThrd.interrupt();
						locked = false;
					}
					catch( TimeoutException te ) {
						locked = false;
					}

					if( locked ) {
						ret = this.instanceReferenceCache.get( instanceID );
					}

					// The check is repeated after the second lookup, since the template entry may
					// have changed while this thread waited.
					if( ret != null ) {
						TemplateReference tRef = ret.getTemplate();
						if( this.templateReferenceCache.get( tRef.getID() ) != tRef ) {
							ret = null;
						}
					}

					if( ret == null ) {
						this.activeThreads.increaseAndGetCount( currThrd );
						try {
							// On a miss statusProvider goes to the backing storage; on a valid hit
							// it is ignored.
							ret = this.instanceStorage.getInstanceReference( instanceID, statusProvider );
						}
						finally {
							this.activeThreads.decreaseAndGetCount( currThrd );
						}
					}

					if( locked ) {
						this.instanceReferenceCache.put( instanceID, ret );
					}
				}
				finally {
					if( locked ) {
						try {
							this.instanceCacheLock.unlockObject( true, instanceID );
						}
						catch( LockException le ) {
							throwISEReadInstance( instanceID, le );
						}
					}
				}
			}

			return ret;
		}

		try {
			// Top-level path: the validity check runs after the read-locked lookup and again under
			// the write lock before any load.
			this.instanceCacheLock.getLockForObject( false, instanceID );
			InstanceReference ret;
			try {
				ret = this.instanceReferenceCache.get( instanceID );
			}
			finally {
				try {
					this.instanceCacheLock.unlockObject( false, instanceID );
				}
				catch( LockException le ) {
					throwISEReadInstance( instanceID, le );
				}
			}

			if( ret != null ) {
				TemplateReference tRef = ret.getTemplate();
				if( this.templateReferenceCache.get( tRef.getID() ) != tRef ) {
					ret = null;
				}
			}

			if( ret == null ) {
				this.instanceCacheLock.getLockForObject( true, instanceID );
				try {
					ret = this.instanceReferenceCache.get( instanceID );
					if( ret != null ) {
						TemplateReference tRef = ret.getTemplate();
						if( this.templateReferenceCache.get( tRef.getID() ) != tRef ) {
							ret = null;
						}
					}

					if( ret == null ) {
						this.activeThreads.increaseAndGetCount( currThrd );
						try {
							ret = this.instanceStorage.getInstanceReference( instanceID, statusProvider );
						}
						finally {
							this.activeThreads.decreaseAndGetCount( currThrd );
						}
						this.instanceReferenceCache.put( instanceID, ret );
					}
				}
				finally {
					try {
						this.instanceCacheLock.unlockObject( true, instanceID );
					}
					catch( LockException le ) {
						throwISEWriteInstance( instanceID, le );
					}
				}
			}

			return ret;
		}
		catch( InterruptedException ie ) {
			currThrd.interrupt();
			String msg = String .format( "Interrupted while retrieving the instance reference  '%s'.", instanceID );
			this.logger.log( Level.SEVERE, msg );
			throw new InvalidServiceStateException( msg, ie );
		}
	}

	@Override
	public ChangeableInstance getInstanceChangeable( UUID instanceID ) throws DataSourceException {
		final Thread currThrd = Thread.currentThread();
		ChangeableInstance ret;

		if( this.activeThreads.getCount( currThrd ) > 0 ) {
			ExecutableInstance execInst = this.instanceCache.get( instanceID );
			if( execInst == null ) {
				ret = this.instanceStorage.getInstanceChangeable( instanceID );
			}
			else {
				ret = ProcessManagerStorageTools.executableToChangeableInstance( execInst, registry );
			}
		}
		else {
			try {
				// Top-level path: read-locked lookup first. A cached object found at either lookup
				// is converted only after every lock is released.
				this.instanceCacheLock.getLockForObject( false, instanceID );
				ExecutableInstance execInst;
				try {
					execInst = this.instanceCache.get( instanceID );
				}
				finally {
					try {
						this.instanceCacheLock.unlockObject( false, instanceID );
					}
					catch( LockException le ) {
						throwISEReadInstance( instanceID, le );
					}
				}

				if( execInst == null ) {
					// Under the write lock the recheck and the storage read run while no other
					// locked writer can cache this ID; the storage result itself is not stored.
					this.instanceCacheLock.getLockForObject( true, instanceID );
					try {
						execInst = this.instanceCache.get( instanceID );
						if( execInst == null ) {
							this.activeThreads.increaseAndGetCount( currThrd );
							try {
								ret = this.instanceStorage.getInstanceChangeable( instanceID );
							}
							finally {
								this.activeThreads.decreaseAndGetCount( currThrd );
							}
						}
						else {
							// Set only to satisfy definite assignment; the conversion below
							// replaces it because execInst was found.
							ret = null;
						}
					}
					finally {
						try {
							this.instanceCacheLock.unlockObject( true, instanceID );
						}
						catch( LockException le ) {
							throwISEWriteInstance( instanceID, le );
						}
					}
				}
				else {
					ret = null;
				}

				// a cached instance is converted instead of reading it from the storage
				if( execInst != null ) {
					ret = ProcessManagerStorageTools.executableToChangeableInstance( execInst, registry );
				}
			}
			catch( InterruptedException ie ) {
				currThrd.interrupt();
				String msg = String .format( "Interrupted while retrieving the changeable instance '%s'.", instanceID );
				this.logger.log( Level.SEVERE, msg );
				throw new InvalidServiceStateException( msg, ie );
			}
		}

		return ret;
	}

	/**
	 * Instance ID lookups and reference queries are forwarded unchanged. Their results are not
	 * cached and do not pass through instanceReferenceCache.
	 */
	@Override
	public Set<UUID> getInstanceIdsForTemplate( UUID templateId, boolean recursively ) throws DataSourceException {
		return this.instanceStorage.getInstanceIdsForTemplate( templateId, recursively );
	}

	@Override
	public Map<UUID, Set<UUID>> getInstanceIdsForTemplates( UUID[] templateIds, boolean recursively ) throws DataSourceException {
		return this.instanceStorage.getInstanceIdsForTemplates( templateIds, recursively );
	}

	@Override
	public RemoteIterator<List<SerialisablePair<UUID, UUID>>> getInstanceIdsForTemplatesIterator( UUID[] templateIds, boolean recursively ) throws DataSourceException {
		return this.instanceStorage.getInstanceIdsForTemplatesIterator( templateIds, recursively );
	}

	@Override
	public Map<UUID, Set<UUID>> getInstanceIdsForTemplates( UUID[] templateIDs, boolean recursively, Filter instanceFilter, Filter instanceStatusFilter ) throws FilterNotSupportedException, DataSourceException {
		return this.instanceStorage.getInstanceIdsForTemplates( templateIDs, recursively, instanceFilter, instanceStatusFilter );
	}

	@Override
	public RemoteIterator<List<SerialisablePair<UUID, UUID>>> getInstanceIdsForTemplatesIterator( UUID[] templateIds, boolean recursively, Filter instanceFilter, Filter instanceStatusFilter ) throws FilterNotSupportedException, DataSourceException {
		return this.instanceStorage.getInstanceIdsForTemplatesIterator( templateIds, recursively, instanceFilter, instanceStatusFilter );
	}

	@Override
	public Map<UUID, Set<InstanceReference>> getInstanceRefsForTemplates( UUID[] templateIds, boolean recursively, TemplateStatusProvider statusProvider ) throws DataSourceException {
		return this.instanceStorage.getInstanceRefsForTemplates( templateIds, recursively, statusProvider );
	}

	@Override
	public RemoteIterator<List<InstanceReference>> getInstanceRefsForTemplatesIterator( UUID[] templateIds, boolean recursively, TemplateStatusProvider statusProvider ) throws DataSourceException {
		return this.instanceStorage.getInstanceRefsForTemplatesIterator( templateIds, recursively, statusProvider );
	}

	@Override
	public Map<UUID, Set<InstanceReference>> getInstanceRefsForTemplates( UUID[] templateIds, boolean recursively, TemplateStatusProvider statusProvider, Filter instanceFilter, Filter instanceStatusFilter ) throws FilterNotSupportedException, DataSourceException {
		return this.instanceStorage.getInstanceRefsForTemplates( templateIds, recursively, statusProvider, instanceFilter, instanceStatusFilter );
	}

	@Override
	public RemoteIterator<List<InstanceReference>> getInstanceRefsForTemplatesIterator( UUID[] templateIds, boolean recursively, TemplateStatusProvider statusProvider, Filter instanceFilter, Filter instanceStatusFilter ) throws FilterNotSupportedException, DataSourceException {
		return this.instanceStorage.getInstanceRefsForTemplatesIterator( templateIds, recursively, statusProvider, instanceFilter, instanceStatusFilter );
	}

	@Override
	public InstanceStatus getInstanceStatus( UUID instanceID, boolean forChanges ) throws DataSourceException {
		final Thread currThrd = Thread.currentThread();

		InstanceStatus ret;

		if( this.activeThreads.getCount( currThrd ) > 0 ) {
			ret = this.instanceStatusCache.get( instanceID );
			if( ret == null ) {
				boolean locked = false;
				try {
					try {
						this.instanceCacheLock.getLockForObject( true, instanceID, LOCK_WAIT_MILLIES );
						locked = true;
					}
					catch( InterruptedException ie ) {
						currThrd.interrupt();
						locked = false;
					}
					catch( TimeoutException te ) {
						locked = false;
					}

					if( locked ) {
						ret = this.instanceStatusCache.get( instanceID );
					}

					if( ret == null ) {
						this.activeThreads.increaseAndGetCount( currThrd );
						try {
							ret = this.instanceStorage.getInstanceStatus( instanceID, false );
						}
						finally {
							this.activeThreads.decreaseAndGetCount( currThrd );
						}
					}

					if( locked ) {
						this.instanceStatusCache.put( instanceID, ret );
					}
				}
				finally {
					if( locked ) {
						try {
							this.instanceCacheLock.unlockObject( true, instanceID );
						}
						catch( LockException le ) {
							throwISEReadInstance( instanceID, le );
						}
					}
				}
			}
		}
		else {
			try {
				this.instanceCacheLock.getLockForObject( false, instanceID );
				try {
					ret = this.instanceStatusCache.get( instanceID );
				}
				finally {
					try {
						this.instanceCacheLock.unlockObject( false, instanceID );
					}
					catch( LockException le ) {
						throwISEReadInstance( instanceID, le );
					}
				}

				if( ret == null ) {
					this.instanceCacheLock.getLockForObject( true, instanceID );
					try {
						ret = this.instanceStatusCache.get( instanceID );
						if( ret == null ) {
							this.activeThreads.increaseAndGetCount( currThrd );
							try {
								ret = this.instanceStorage.getInstanceStatus( instanceID, false );
							}
							finally {
								this.activeThreads.decreaseAndGetCount( currThrd );
							}
							this.instanceStatusCache.put( instanceID, ret );
						}
					}
					finally {
						try {
							this.instanceCacheLock.unlockObject( true, instanceID );
						}
						catch( LockException le ) {
							throwISEWriteInstance( instanceID, le );
						}
					}
				}
			}
			catch( InterruptedException ie ) {
				currThrd.interrupt();
				String msg = String .format( "Interrupted while retrieving the instance status '%s'.", instanceID );
				this.logger.log( Level.SEVERE, msg );
				throw new InvalidServiceStateException( msg, ie );
			}
		}

		if( forChanges ) {
			ret = ProcessModelTools.cloneInstanceStatus( ret, this.pmf );
		}

		return ret;
	}

	@Override
	public void updateInstance( ExecutableInstance instance ) throws DataSourceException {
		UUID instanceID = instance.getID();
		final Thread currThrd = Thread.currentThread();
		try {
			this.instanceCacheLock.getLockForObject( true, instanceID );
			try {
				this.activeThreads.increaseAndGetCount( currThrd );
				try {
					this.instanceStorage.updateInstance( instance );
				}
				finally {
					this.activeThreads.decreaseAndGetCount( currThrd );
				}

				// Without clearing, the next top-level getInstance would find changed properties
				// or nodes and discard this entry.
				if( instance instanceof ExecutableInstancePropertyTracker ) {
					((ExecutableInstancePropertyTracker) instance).clearChangedProperties();
				}

				this.instanceCache.put( instanceID, instance );
				// The reference is dropped, not rebuilt; the next getInstanceReference loads it
				// with the caller's status provider.
				this.instanceReferenceCache.remove( instanceID );
			}
			finally {
				try {
					this.instanceCacheLock.unlockObject( true, instanceID );
				}
				catch( LockException le ) {
					throwISEWriteInstance( instanceID, le );
				}
			}
		}
		catch( InterruptedException ie ) {
			currThrd.interrupt();
			String msg = String .format( "Interrupted while updating the instance '%s'.", instanceID );
			logger.log( Level.SEVERE, msg );
			throw new InvalidServiceStateException( msg, ie );
		}
	}

	/**
	 * A structural change can create or alter the template the instance refers to. The instance
	 * entries are dropped under the instance lock. The four template entries of the instance's
	 * template ID read before the update are dropped afterwards under the template write lock.
	 */
	@Override
	public UUID updateChangeableInstance( ChangeableInstance instance, Template embeddedReplacedTemplate ) throws DataSourceException {
		UUID templateID = instance.getTemplate().getID();
		UUID instanceID = instance.getID();
		final Thread currThrd = Thread.currentThread();
		try {
			// The backing update runs with no cache lock held, so a concurrent reader can still be
			// served the old entries until the drops below.
			this.activeThreads.increaseAndGetCount( currThrd );
			UUID ret;
			try {
				ret = this.instanceStorage.updateChangeableInstance( instance, embeddedReplacedTemplate );
			}
			finally {
				this.activeThreads.decreaseAndGetCount( currThrd );
			}

			// Instance entries are dropped before template entries, and each lock is released
			// before the next is taken. The instance status and the parent-ID entry are not
			// touched.
			this.instanceCacheLock.getLockForObject( true, instanceID );
			try {
				this.instanceCache.remove( instanceID );
				this.instanceReferenceCache.remove( instanceID );
			}
			finally {
				try {
					this.instanceCacheLock.unlockObject( true, instanceID );
				}
				catch( LockException le ) {
					throwISEWriteInstance( instanceID, le );
				}
			}

			this.templateCacheLock.getLockForObject( true, templateID );
			try {
				this.templateCache.remove( templateID );
				this.templateReferenceCache.remove( templateID );
				this.templateStatusCache.remove( templateID );
				this.baseTemplateIDCache.remove( templateID );
			}
			finally {
				try {
					this.templateCacheLock.unlockObject( true, templateID );
				}
				catch( LockException le ) {
					throwISEWriteTemplate( templateID, le );
				}
			}

			return ret;
		}
		catch( InterruptedException ie ) {
			currThrd.interrupt();
			String msg = String .format( "Interrupted while updating the changeable instance '%s'.", instanceID );
			logger.log( Level.SEVERE, msg );
			throw new InvalidServiceStateException( msg, ie );
		}
	}

	@Override
	public void updateInstanceStatus( InstanceStatus instanceStatus ) throws DataSourceException {
		UUID instanceID = instanceStatus.getInstanceID();

		final Thread currThrd = Thread.currentThread();
		try {
			this.instanceCacheLock.getLockForObject( true, instanceID );
			try {
				this.activeThreads.increaseAndGetCount( currThrd );
				try {
					this.instanceStorage.updateInstanceStatus( instanceStatus );
				}
				finally {
					this.activeThreads.decreaseAndGetCount( currThrd );
				}
				this.instanceStatusCache.remove( instanceID );
				this.instanceReferenceCache.remove( instanceID );
			}
			finally {
				try {
					this.instanceCacheLock.unlockObject( true, instanceID );
				}
				catch( LockException le ) {
					throwISEWriteInstance( instanceID, le );
				}
			}
		}
		catch( InterruptedException ie ) {
			currThrd.interrupt();
			String msg = String .format( "Interrupted while updating the instance status '%s'.", instanceID );
			this.logger.log( Level.SEVERE, msg );
			throw new InvalidServiceStateException( msg, ie );
		}
	}

	@Override
	public int lockInstanceForChanging( UUID instanceID, QualifiedAgent lockingAgent ) throws DataSourceException {
		return this.instanceStorage.lockInstanceForChanging( instanceID, lockingAgent );
	}

	@Override
	public int unlockInstanceForChanging( UUID instanceID ) throws DataSourceException {
		return this.instanceStorage.unlockInstanceForChanging( instanceID );
	}

	@Override
	public Map<UUID, QualifiedAgent> getChangeLocks() throws DataSourceException {
		return this.instanceStorage.getChangeLocks();
	}

	@Override
	public void removeInstanceData( Instance instance, QualifiedAgent agent ) throws DataSourceException, DataConsistencyException {
		final Thread currThrd = Thread.currentThread();

		UUID instanceID = instance.getID();
		try {
			this.instanceCacheLock.getLockForObject( true, instanceID );
			try {
				this.activeThreads.increaseAndGetCount( currThrd );
				try {
					this.instanceStorage.removeInstanceData( instance, agent );
				}
				finally {
					this.activeThreads.decreaseAndGetCount( currThrd );
				}

				// remove logical instance references
				synchronized( this.logicalInstanceIDCache ) {
					Iterator<Map.Entry<UUID, UUID>> iterator = this.logicalInstanceIDCache.entrySet().iterator();
					while( iterator.hasNext() ) {
						Map.Entry<UUID, UUID> logicalInstanceID = iterator.next();
						if( instanceID.equals( logicalInstanceID.getValue() ) ) {
							iterator.remove();
						}
					}
				}

				this.instanceStatusCache.remove( instanceID );
				this.instanceReferenceCache.remove( instanceID );

				// The removed cached instance is checked only so that unsaved changes show up in
				// the log; the result is ignored and the removal goes ahead.
				hasUnsavedChanges( this.instanceCache.remove( instanceID ), "removing" );
			}
			finally {
				try {
					this.instanceCacheLock.unlockObject( true, instanceID );
				}
				catch( LockException le ) {
					throwISEWriteInstance( instanceID, le );
				}
			}
		}
		catch( InterruptedException ie ) {
			currThrd.interrupt();
			String msg = String .format( "Interrupted while removing instance ID '%s'.", instanceID );
			this.logger.log( Level.SEVERE, msg );
			throw new InvalidServiceStateException( msg, ie );
		}
	}

	/**
	 * Returns true and logs at info level when the instance tracks changed properties or changed
	 * nodes; null and untracked instances give false. The message lists the changes, the current
	 * stack and any recorded retrieval stacks.
	 */
	private boolean hasUnsavedChanges( ExecutableInstance instance, String operation ) {
		boolean ret = false;

		if( instance instanceof ExecutableInstancePropertyTracker ) {
			ExecutableInstancePropertyTracker propertyTracker = (ExecutableInstancePropertyTracker) instance;
			Set<ExecutableInstancePropertyTracker.ExecutableInstanceProperty> props = propertyTracker.getChangedProperties();
			Set<Integer> nodes = propertyTracker.getChangedNodes();

			// Example: properties {A, B} and nodes {3, 7} give "(changed properties: A, B; changed
			// nodes: 3, 7) "; properties {A} alone gives "(changed properties: A) "; nodes {3}
			// alone gives "(changed nodes: 3) ".
			if( props.size() > 0 || nodes.size() > 0 ) {
				StringBuilder propsSb = new StringBuilder( "" );
				StringBuilder nodesSb = new StringBuilder( "" );
				if( props.size() > 0 ) {
					propsSb.append( "(changed properties: " );
					for( ExecutableInstancePropertyTracker.ExecutableInstanceProperty prop : props ) {
						propsSb.append( prop );
						propsSb.append( ", " );
					}
					// Cuts the trailing ", " left by the loop; the set is non-empty here, so those
					// two characters exist.
					propsSb.delete( propsSb.length() - 2, propsSb.length() );
					if( nodes.size() > 0 ) {
						propsSb.append( "; " );
					}
					else {
						propsSb.append( ") " );
					}
				}
				if( nodes.size() > 0 ) {
					// When properties are present, the opening parenthesis has already been
					// written by the properties part.
					if( props.size() <= 0 ) {
						nodesSb.append( "(" );
					}
					nodesSb.append( "changed nodes: " );
					for( Integer node : nodes ) {
						nodesSb.append( node );
						nodesSb.append( ", " );
					}
					nodesSb.delete( nodesSb.length() - 2, nodesSb.length() );
					nodesSb.append( ") " );
				}

				UUID id = instance.getID();
				// With recording disabled this is null, and the formatted message shows it as the
				// text null.
				String prev = getStackTracesOfInstance( id );
				StackTraceElement[] currStack = StackTraceTools.headTrim( new Throwable().getStackTrace(), 1 );
				String curr = StackTraceTools.stackTracesToString( currStack );
				String msg = "Discovered unsaved changes %s%sin cached instance with ID %s when %s. This is detected\n%s\nPrevious known instance retrievals that may have caused this unsaved changes\n%s";
				msg = String.format( msg, propsSb.toString(), nodesSb.toString(), id, operation, curr, prev );
				this.logger.info( msg );
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * Records the caller's stack for an instance ID and keeps at most maxStackAmount traces per
	 * ID, dropping the oldest first. Example: with maxStackAmount 3 and three traces stored, the
	 * first is removed and the new one is appended, which leaves three.
	 */
	protected void rememberCurrentStackTrace( UUID id ) {
		// remember stack traces only if the feature is enabled
		if( instRetrStacks == null ) {
			return;
		}

		List<StackTraceElement[]> stackList = this.instRetrStacks.get( id );
		if( stackList == null ) {
			stackList = new ArrayList<StackTraceElement[]>();
			// putIfAbsent settles a race between two threads creating the list: the losing thread
			// adopts the winner's list, so neither trace is lost.
			List<StackTraceElement[]> old = this.instRetrStacks.putIfAbsent( id, stackList );
			if( old != null ) {
				// concurrent method call, the list was already added by another thread
				stackList = old;
			}
		}

		// The list is a plain ArrayList shared between threads, so the size check, the removal and
		// the append happen under its monitor; getStackTracesOfInstance reads under the same
		// monitor.
		synchronized( stackList ) {
			// remove first element if configured maximal amount of list entries was reached
			if( stackList.size() >= this.maxStackAmount ) {
				stackList.remove( 0 );
			}
			// add current stacktrace to the list
			stackList.add( StackTraceTools.headTrim( new Throwable().getStackTrace(), 1 ) );
		}
	}

	/**
	 * Returns null when recording is off, a fixed notice when nothing was recorded for the ID, and
	 * otherwise the traces joined by "\nand\n", with a placeholder for an empty trace.
	 */
	protected String getStackTracesOfInstance( UUID id ) {
		String ret = null;
		if( this.instRetrStacks != null ) {
			List<StackTraceElement[]> stackList = this.instRetrStacks.get( id );
			if( stackList == null ) {
				ret = String.format( "No stacktraces available for instance '%s'.", id );
			}
			else {
				StringBuilder sb = new StringBuilder();
				synchronized( stackList ) {
					boolean first = true;
					for( StackTraceElement[] stack : stackList ) {
						if( !first ) {
							sb.append( "\nand\n" );
						}
						first = false;
						if( stack.length > 0 ) {
							sb.append( StackTraceTools.stackTracesToString( stack ) );
						}
						else {
							sb.append( "no stacktrace available\n" );
						}
					}
				}
				ret = sb.toString();
			}
		}
		return ret;
	}

	/**
	 * Turns a failed unlock of a lock that this thread has just taken into an
	 * InternalServiceException. The four helpers differ only in the lock kind and the subject
	 * named in the message.
	 */
	private void throwISEReadTemplate( UUID templateID, LockException le ) {
		String msg = "Unlocking template '%s' failed, it is not read locked by the current thread although the current thread has locked it recently. This is an implementation problem.";
		throw new InternalServiceException( String.format( msg, templateID ), le );
	}

	private void throwISEWriteTemplate( UUID templateID, LockException le ) {
		String msg = "Unlocking template '%s' failed, it is not write locked by the current thread although the current thread has locked it recently. This is an implementation problem.";
		throw new InternalServiceException( String.format( msg, templateID ), le );
	}

	private void throwISEReadInstance( UUID instanceID, LockException le ) {
		String msg = "Unlocking instance '%s' failed, it is not read locked by the current thread although the current thread has locked it recently. This is an implementation problem.";
		throw new InternalServiceException( String.format( msg, instanceID ), le );
	}

	private void throwISEWriteInstance( UUID instanceID, LockException le ) {
		String msg = "Unlocking instance '%s' failed, it is not write locked by the current thread although the current thread has locked it recently. This is an implementation problem.";
		throw new InternalServiceException( String.format( msg, instanceID ), le );
	}
}
