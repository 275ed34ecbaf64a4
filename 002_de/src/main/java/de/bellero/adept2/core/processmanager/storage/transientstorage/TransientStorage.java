/*
 * Keeps process templates, running instances, their status objects and per-item lock counts in
 * in-memory maps, all guarded by one ReentrantReadWriteLock. The class serves as template storage
 * and instance storage at once, handing itself out for both roles. Query methods take the read
 * lock and mutating methods take the write lock, and they freely call each other while holding it,
 * which works because the lock is reentrant and a write-lock holder may also take the read lock.
 * Creating an instance registers it under its template; applying a changeable instance may give it
 * a new ID and record its modified template against the original one in baseTemplateIDs.
 */
package de.bellero.adept2.core.processmanager.storage.transientstorage;

import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.core.processmanager.TemplateManager;
import de.bellero.adept2.core.processmanager.TemplateStatusProvider;
import de.bellero.adept2.core.processmanager.storage.InstanceStorage;
import de.bellero.adept2.core.processmanager.storage.ProcessManagerStorage;
import de.bellero.adept2.core.processmanager.storage.ProcessManagerStorageTools;
import de.bellero.adept2.core.processmanager.storage.TemplateStorage;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.common.collection.MemoryBasedCopyingRemoteIterator;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.execution.ExecutableInstancePropertyTracker;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.execution.tools.ExecutionModelTools;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.FilterNotSupportedException;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InstanceReference;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.model.processmodel.tools.InstanceReferenceComparator;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.UUIDTools;
import de.bellero.adept2.util.types.SerialisablePair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Logger;

/**
 * Transient (RAM) based storage for core process manager.
 */
public class TransientStorage
implements ProcessManagerStorage, TemplateStorage, InstanceStorage {

    /** User attribute key for template UUIDs. */
    public static final String UA_TEMPLATE_UUID = "UUID";

    /**
     * Class-specific logger from the log service; used for warnings on unknown IDs and for the
     * severe message when reading the template reference iterator fails.
     */
    protected final Logger logger;

    /**
     * Passed on to ProcessManagerStorageTools for default instance status, changeable conversion
     * and ID rewriting, so those helpers can reach the same registered factories.
     */
    protected final Registry registry;

    /**
     * Shared factory used to clone templates and status objects and to build template and instance
     * references.
     */
    protected final ProcessModelFactory pmf;

    /**
     * Shared factory used to create executable instances, both fresh ones and ones rebuilt from a
     * changeable instance.
     */
    protected final ExecutionFactory ef;

    /** All templates: template-ID --> Template. */
    protected final Map<UUID, Template> templates;

    /** All templates: template-ID --> TemplateStatus. */
    protected final Map<UUID, TemplateStatus> allTemplateStatus;

    /** All instances: template-ID --> set(instance-ID). */
    protected final Map<UUID, Set<UUID>> instancesOf;

    /**
     * Maps embedded model's ID to the ID of the next parent.
     *
     * <ul>
     * <li>key: ID of embedded template
     * <li>value: ID of parent template
     * </ul>
     */
    protected final Map<UUID, UUID> parentTemplates;

    /**
     * Lock information for templates.
     *
     * <ul>
     * <li>key: template ID
     * <li>value: locking agent
     * </ul>
     */
    protected final Map<UUID, QualifiedAgent> templateUpdateLocks;

    /**
     * Counts for template locks.
     *
     * <ul>
     * <li>key: template ID
     * <li>value: lock count ({@link Integer})
     * </ul>
     */
    protected final Map<UUID, Integer> templateUpdateLockCount;

    /**
     * Lock information for instances.
     *
     * <ul>
     * <li>key: instance ID
     * <li>value: locking agent
     * </ul>
     */
    protected final Map<UUID, QualifiedAgent> instanceChangeLocks;

    /**
     * Counts for instance change locks.
     *
     * <ul>
     * <li>key: instance ID
     * <li>value: lock count ({@link Integer})
     * </ul>
     */
    protected final Map<UUID, Integer> instanceChangeLockCount;

    /** Instances: instance-ID --> ExecutableInstance. */
    protected final Map<UUID, ExecutableInstance> instances;

    /**
     * Map for logical instance IDs.
     * <ul>
     * <li>key: logical instance ID
     * <li>value: instance ID
     * </ul>
     */
    protected final Map<UUID, UUID> logicalInstanceIDs;

    /** All instance status: instance-ID --> InstanceStatus. */
    protected final Map<UUID, InstanceStatus> allInstanceStatus;

    /** Changed template -> original template. */
    protected final Map<UUID, UUID> baseTemplateIDs;

    /** Lock. */
    protected final ReentrantReadWriteLock lock;

    /**
     * Create transient storage and remember given services.
     *
     * @param registry via which to get required model factories
     * @param logService via which to get logger
     * @throws ServiceNotKnownException if model factories are missing in {@code registry}
     */
    public TransientStorage(Registry registry, LogService logService)
    throws ServiceNotKnownException {
        super();
        this.logger = logService.getClassSpecificJulLogger(getClass());
        this.registry = registry;

        // Both factory lookups run before any map is created, so a missing factory ends
        // construction with the exception declared on the constructor.
        this.pmf = registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
        this.ef  = registry.getModelFactory("ExecutionFactory",    ExecutionFactory.class);

        // Tree maps keep the IDs sorted.
        this.templates                 = new TreeMap<>();
        // Tree maps are used where IDs may be listed; the hash maps below are only looked up by
        // key or scanned in full, so their order never affects a result.
        this.allTemplateStatus         = new TreeMap<>();
        this.instancesOf               = new TreeMap<>();
        this.parentTemplates           = new HashMap<>();
        this.templateUpdateLocks       = new HashMap<>();
        this.templateUpdateLockCount   = new HashMap<>();
        this.instanceChangeLocks       = new HashMap<>();
        this.instanceChangeLockCount   = new HashMap<>();
        this.instances                 = new HashMap<>();
        this.logicalInstanceIDs        = new HashMap<>();
        this.allInstanceStatus         = new TreeMap<>();
        this.baseTemplateIDs           = new HashMap<>();

        // A single lock covers all twelve maps, so a write to any one of them blocks every reader
        // of the storage.
        this.lock = new ReentrantReadWriteLock();
    }

    @Override
    public InstanceStorage getInstanceStorage() {
        // Returning this means helpers given getInstanceStorage() or getTemplateStorage() work on
        // the very same maps and the same lock.
        return this;
    }

    @Override
    public TemplateStorage getTemplateStorage() {
        return this;
    }

    @Override
    public void createTemplate(Template template, TemplateStatus templateStatus)
    throws DataSourceException {
        // Write lock, because both the flag change on the shared factory and the map updates must
        // not interleave with readers or other writers.
        this.lock.writeLock().lock();
        try {
            // Force storage-internal creation of template.
            this.pmf.setCreateChangeable(false);
            // The map receives the result of cloneTemplate, not the argument; an existing entry
            // under the same ID is replaced without any error, and the factory flag set just
            // before stays set after this method returns.
            this.templates.put(template.getID(), ProcessModelTools.cloneTemplate(template, this.pmf));

            // With a null status no status entry is made, and since updateTemplateStatus only
            // replaces existing entries, getTemplateStatus and updateTemplateStatus will then both
            // reject this ID.
            if (templateStatus != null) {
                this.allTemplateStatus.put(template.getID(), templateStatus);
            }
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    @Override
    public Set<UUID> getAllTemplateIDs(int kindMask)
    throws DataSourceException {
        this.lock.readLock().lock();
        try {
            Set<UUID> ret = new TreeSet<>();
            // Any mask of 47 or more returns every stored ID without inspecting it; smaller masks
            // are checked ID by ID below.
            if (kindMask >= 47) {
                ret.addAll(this.templates.keySet());
            } else {
                for (UUID uuid : this.templates.keySet()) {
                    // IDs that UUIDTools does not report as negative are only ever included when
                    // the mask is 32 or more; for smaller masks they are skipped entirely.
                    if (kindMask >= 32 && !UUIDTools.isNegative(uuid)) {
                        ret.add(uuid);
                    } else if (UUIDTools.isNegative(uuid)) {
                        // A mask of exactly 15 takes every negative ID. Otherwise the bit tests
                        // below split negative IDs by their baseTemplateIDs entry: bit 1 takes
                        // those with no entry, bit 2 those whose base is non-negative, bit 8 those
                        // whose base is negative. Example: mask 40 (32 plus 8) yields all
                        // non-negative IDs plus the negative IDs whose base is also negative.
                        if (kindMask == 15) {
                            ret.add(uuid);
                        } else {
                            if ((kindMask & 1) > 0
                                    && !this.baseTemplateIDs.containsKey(uuid)) {
                                ret.add(uuid);
                            }
                            if ((kindMask & 2) > 0
                                    && this.baseTemplateIDs.containsKey(uuid)
                                    && !UUIDTools.isNegative(this.baseTemplateIDs.get(uuid))) {
                                ret.add(uuid);
                            }
                            if ((kindMask & 8) > 0
                                    && this.baseTemplateIDs.containsKey(uuid)
                                    && UUIDTools.isNegative(this.baseTemplateIDs.get(uuid))) {
                                ret.add(uuid);
                            }
                        }
                    }
                }
            }
            // The TreeSet gives ascending ID order, and the unmodifiable wrapper stops callers
            // from altering the result.
            return Collections.unmodifiableSet(ret);
        } finally {
            this.lock.readLock().unlock();
        }
    }

    @Override
    public RemoteIterator<List<UUID>> getAllTemplateIDsIterator(int kindMask)
    throws DataSourceException {
        this.lock.readLock().lock();
        try {
            // The iterator is built from the finished set while the read lock is held, so walking
            // it later needs no lock and is not affected by later changes to the maps.
            return new MemoryBasedCopyingRemoteIterator<>(getAllTemplateIDs(kindMask));
        } finally {
            this.lock.readLock().unlock();
        }
    }

    @Override
    public Template getTemplate(UUID templateID)
    throws DataSourceException {
        this.lock.readLock().lock();
        try {
            // An unknown ID is reported as IllegalArgumentException rather than returned as null.
            if (!this.templates.containsKey(templateID)) {
                throw new IllegalArgumentException(String.format(
                        "Template with ID '%1$s' does not exist!", templateID));
            }
            // The stored object itself is returned, so a caller who changes it changes what this
            // storage holds.
            return this.templates.get(templateID);
        } finally {
            this.lock.readLock().unlock();
        }
    }

    @Override
    public TemplateReference getTemplateReference(
            UUID templateID, TemplateStatusProvider statusProvider)
    throws DataSourceException {
        this.lock.readLock().lock();
        try {
            // Fails with IllegalArgumentException for an unknown ID; re-entering the read lock
            // already held here is allowed.
            Template template = getTemplate(templateID);
            // Status comes from the caller's provider, not from allTemplateStatus, so the
            // reference flags reflect the provider's view; a null status from the provider makes
            // the first flag call below throw NullPointerException.
            TemplateStatus templateStatus = statusProvider.getTemplateStatus(template.getID());

            // READ parameters become the reference's inputs and WRITE parameters its outputs;
            // collecting them into hash sets merges duplicates.
            Set<ProcessModelParameter> inputParameters
                = new HashSet<>(template.getParameters(ActivityConstants.AccessType.READ));
            Set<ProcessModelParameter> outputParameters
                = new HashSet<>(template.getParameters(ActivityConstants.AccessType.WRITE));

            // Each status question that takes a boolean is asked twice, with true and then false,
            // and both answers go into the reference, so the argument order here must match the
            // factory method exactly.
            return this.pmf.createTemplateReference(
                    template.getID(), template.getProcessType(), template.getVersion(),
                    template.getName(), template.getDescription(),
                    template.getSupervisorAgent(),
                    inputParameters, outputParameters,
                    template.getSupportedPlugins(), template.getPluginDatas(),
                    template.getUserAttributes(),
                    templateStatus.isTopLevelUsable(),
                    templateStatus.getUsageAsSubprocess(),
                    templateStatus.getBuildtimeState(),
                    templateStatus.isDerivable(),
                    templateStatus.isOutdated(true), templateStatus.isOutdated(false),
                    templateStatus.isInstantiable(true), templateStatus.isInstantiable(false),
                    templateStatus.areInstancesMigratableTo(true),
                    templateStatus.areInstancesMigratableTo(false),
                    templateStatus.areInstancesChangeable(true), templateStatus.areInstancesChangeable(false));
        } finally {
            this.lock.readLock().unlock();
        }
    }

    @Override
    public Set<TemplateReference> getAllTemplateReferences(
        TemplateStatusProvider statusProvider)
    throws DataSourceException {
        this.lock.readLock().lock();
        try {
            // All references are built through the iterator variant, collected with getAll, and
            // the iterator is then released with drop.
            RemoteIterator<List<TemplateReference>> it = getAllTemplateReferencesIterator(statusProvider);
            Set<TemplateReference> ret = new HashSet<>(it.getAll());
            it.drop();
            return ret;
        } catch (DataConsistencyException dce) {
            String msg = "Failed when accessing the template storage iterator for retrieval of all template references.";
            this.logger.severe(msg);
            throw new DataSourceException(msg, dce);
        } finally {
            this.lock.readLock().unlock();
        }
    }

    @Override
    public RemoteIterator<List<TemplateReference>> getAllTemplateReferencesIterator(
        TemplateStatusProvider statusProvider)
    throws DataSourceException {
        this.lock.readLock().lock();
        try {
            // Only IDs that match the NORMAL template kind mask are included, using the same
            // selection rules as getAllTemplateIDs.
            Set<UUID> allIDs = getAllTemplateIDs(TemplateManager.TemplateKind.NORMAL.getMask());
            Collection<TemplateReference> ret = new ArrayList<>(allIDs.size());
            for (UUID uuid : allIDs) {
                // Each ID was just read from the templates map under the same read lock, so
                // getTemplateReference cannot fail on an unknown ID here; the status provider is
                // asked once per template.
                ret.add(getTemplateReference(uuid, statusProvider));
            }
            return new MemoryBasedCopyingRemoteIterator<>(ret);
        } finally {
            this.lock.readLock().unlock();
        }
    }

    @Override
    public TemplateStatus getTemplateStatus(UUID templateID, boolean forChanges)
    throws DataSourceException {
        this.lock.readLock().lock();
        try {
            // Templates created with a null status, and unknown IDs, both end up here with
            // IllegalArgumentException.
            if (!this.allTemplateStatus.containsKey(templateID)) {
                throw new IllegalArgumentException(
                String.format("Template with ID '%s' does not exist.", templateID));
            }
            TemplateStatus ret = this.allTemplateStatus.get(templateID);
            if (forChanges) {
                ProcessModelTools.cloneTemplateStatus(ret, this.pmf);
            }
            return ret;
        } finally {
            this.lock.readLock().unlock();
        }
    }

    @Override
    public void updateTemplateStatus(TemplateStatus templateStatus)
    throws DataSourceException {
        this.lock.writeLock().lock();
        try {
            // Only replaces an existing status; the key is taken from the status object itself,
            // and the given object is stored as passed.
            if (!this.allTemplateStatus.containsKey(templateStatus.getTemplateID())) {
                throw new IllegalArgumentException(String.format(
                    "Template with ID '%s' does not exist.", templateStatus.getTemplateID()));
            }
            this.allTemplateStatus.put(templateStatus.getTemplateID(), templateStatus);
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    @Override
    public void updateEmbeddedTemplateIDs(UUID embeddedID, UUID parentID)
    throws DataSourceException {
        this.lock.writeLock().lock();
        try {
            // A later call for the same embedded ID overwrites its parent; a null parent is stored
            // as is, which getParentTemplateID cannot tell apart from no entry.
            this.parentTemplates.put(embeddedID, parentID);
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    @Override
    public UUID getParentTemplateID(UUID embeddedID)
    throws DataSourceException {
        this.lock.readLock().lock();
        try {
            // Yields null when no parent is recorded; removeTemplateData relies on that null to
            // decide whether a status may be dropped.
            return this.parentTemplates.get(embeddedID);
        } finally {
            this.lock.readLock().unlock();
        }
    }

    @Override
    public int lockTemplateForUpdates(UUID templateID, QualifiedAgent lockingAgent)
    throws DataSourceException {
        // The first lock on a template starts at count 1.
        int ret = 1;
        this.lock.writeLock().lock();
        try {
            // Locking is counted, not exclusive: a template already locked has its count raised by
            // one, and the recorded agent is replaced by the latest caller whoever held it before.
            // Example: two calls return 1 and then 2.
            if (this.templateUpdateLocks.containsKey(templateID)) {
                ret = this.templateUpdateLockCount.get(templateID);
                ret++;
            }
            this.templateUpdateLocks.put(templateID, lockingAgent);
            this.templateUpdateLockCount.put(templateID, ret);
        } finally {
            this.lock.writeLock().unlock();
        }
        return ret;
    }

    @Override
    public int unlockTemplateForUpdates(UUID templateID)
    throws DataSourceException {
        this.lock.writeLock().lock();
        try {
            // The count is unboxed directly, so unlocking a template that holds no lock throws
            // NullPointerException.
            int ret = this.templateUpdateLockCount.get(templateID);
            ret--;
            // A count still above zero is kept; reaching zero removes both the count and the agent
            // entry. Example: count 2 gives 1 and keeps the lock, count 1 gives 0 and clears it.
            if (ret > 0) {
                this.templateUpdateLockCount.put(templateID, ret);
            } else {
                this.templateUpdateLockCount.remove(templateID);
                this.templateUpdateLocks.remove(templateID);
            }
            return ret;
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    @Override
    public Map<UUID, QualifiedAgent> getUpdateLocks()
    throws DataSourceException {
        this.lock.readLock().lock();
        try {
            // The caller receives a new map filled from the current locks, so later locking does
            // not show up in it.
            return new HashMap<>(this.templateUpdateLocks);
        } finally {
            this.lock.readLock().unlock();
        }
    }

    @Override
    public void removeTemplateData(
            Template template, QualifiedAgent agent, boolean instanceSpecific)
    throws DataSourceException, DataConsistencyException {
        this.lock.writeLock().lock();
        try {
            // The tools check runs before any map is touched, so a rejected removal leaves the
            // storage unchanged.
            ProcessManagerStorageTools.checkTemplateRemoval(
                    template, agent, getTemplateStorage(), getInstanceStorage(), instanceSpecific);

            UUID templateID = template.getID();

            // Make sure that there are no modified models based on this model that uses a different
            // ID as their base model.
            for (Map.Entry<UUID, UUID> baseID : this.baseTemplateIDs.entrySet()) {
                // A template recorded as its own base does not block removal; only another
                // template that names this one as its base does.
                if (baseID.getValue().equals(templateID) && !baseID.getKey().equals(templateID)) {
                    String msg = String.format("Cannot remove data of template '%s' since "
                        + "there are modified templates based on it. One of these is '%s'. "
                        + "Aborting removal.", templateID, baseID.getKey());
                    throw new DataConsistencyException(msg);
                }
            }

            // The status is kept when the template has a base other than itself or a recorded
            // parent, because getBaseTemplateID falls back to the ID itself. Example: modified
            // template M with base A gives A, which differs from M, so M's status stays. This must
            // be computed before the entries are removed below, or both lookups would always
            // report no base and no parent.
            boolean removeStatus = getBaseTemplateID(templateID).equals(templateID)
                    && getParentTemplateID(templateID) == null;

            this.parentTemplates.remove(templateID);
            this.baseTemplateIDs.remove(templateID);
            // Drops the template's entry in the instance index together with its set of instance
            // IDs.
            this.instancesOf.remove(templateID);
            if (removeStatus) {
                this.allTemplateStatus.remove(templateID);
            }
            this.templates.remove(templateID);
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    @Override
    public ExecutableInstance createInstance(
            UUID templateID, String instanceName, QualifiedAgent supervisorAgent,
            QualifiedAgent initiatorAgent, EBPInstanceReference parentActivity, long creationTime)
            throws DataSourceException {
        ExecutableInstance instance;
        this.lock.writeLock().lock();
        try {
            // An unknown template fails here with IllegalArgumentException before any map is
            // changed.
            Template template = getTemplate(templateID);
            // The instance gets two freshly generated UUIDs, one from createPositiveUUID and one
            // from createRandomUUID, and keeps a reference to the stored template object.
            instance = this.ef.createExecutableInstance(
                    UUIDTools.createPositiveUUID(),
                    UUIDTools.createRandomUUID(),
                    instanceName,
                    templateID, template,
                    supervisorAgent, initiatorAgent, parentActivity,
                    creationTime);

            // Update template-specific set of instance-IDs.
            Set<UUID> instanceSet = this.instancesOf.get(templateID);
            // The per-template ID set is created on first use as a TreeSet, so its IDs stay
            // sorted.
            if (instanceSet == null) {
                instanceSet = new TreeSet<>();
                this.instancesOf.put(templateID, instanceSet);
            }
            instanceSet.add(instance.getID());

            // The instance is registered in three more maps: by its ID, by its logical ID pointing
            // to its ID, and with a default status, so every lookup below finds it straight away.
            this.instances.put(instance.getID(), instance);
            this.logicalInstanceIDs.put(instance.getLogID(), instance.getID());

            InstanceStatus defaultIS = ProcessManagerStorageTools.getDefaultInstanceStatus(instance.getID(), this.registry);
            this.allInstanceStatus.put(instance.getID(), defaultIS);
        } finally {
            this.lock.writeLock().unlock();
        }
        // Returned after the lock is released; the caller holds the same object that is stored.
        return instance;
    }

    @Override
    public UUID getLogicalInstanceID(UUID logID) {
        this.lock.readLock().lock();
        try {
            // An unknown logical ID is logged as a warning before the IllegalArgumentException is
            // thrown.
            if (!this.logicalInstanceIDs.containsKey(logID)) {
                String message = String.format("Instance with logical ID '%s' not known.", logID);
                this.logger.warning(message);
                throw new IllegalArgumentException(message);
            }
            return this.logicalInstanceIDs.get(logID);
        } finally {
            this.lock.readLock().unlock();
        }
    }

    @Override
    public ExecutableInstance getInstance(UUID instanceID, boolean forChanges)
    throws DataSourceException {
        this.lock.readLock().lock();
        try {
            if (!this.instances.containsKey(instanceID)) {
                throw new IllegalArgumentException(String.format(
                    "Instance with ID '%1$s' does not exist!", instanceID));
            }
            ExecutableInstance ret = this.instances.get(instanceID);
            // With forChanges the caller gets the result of cloneExecutableInstance instead of the
            // stored object; without it, the stored object itself.
            if (forChanges) {
                ret = ExecutionModelTools.cloneExecutableInstance(ret, false, this.ef, null);
            }
            return ret;
        } finally {
            this.lock.readLock().unlock();
        }
    }

    @Override
    public InstanceReference getInstanceReference(
            UUID instanceID, TemplateStatusProvider statusProvider)
    throws DataSourceException {
        this.lock.readLock().lock();
        try {
            // Read without forChanges, so the stored instance is used directly.
            ExecutableInstance instance = getInstance(instanceID, false);
            InstanceStatus instanceStatus = getInstanceStatus(instanceID, false);
            // The template reference is built from the instance's own template, which for a
            // modified instance is the modified template stored by updateChangeableInstance.
            TemplateReference templateRef = getTemplateReference(
                    instance.getTemplate().getID(), statusProvider);

            UUID parentInstanceID = null;
            // Top-level instances have no parent reference and get a null parent instance ID.
            if (instance.getParentEBPReference() != null) {
                parentInstanceID = instance.getParentEBPReference().getInstanceID();
            }

            return this.pmf.createInstanceReference(
                    instance.getID(), instance.getLogID(),
                    instance.getName(), instance.isModified(),
                    templateRef, instance.getSupervisorAgent(), instance.getInitiatorAgent(),
                    instance.getCreationTime(), parentInstanceID,
                    instanceStatus.getExecutionStatus(),
                    instance.getSupportedPlugins(), instance.getPluginDatas(),
                    instance.getUserAttributes());
        } finally {
            this.lock.readLock().unlock();
        }
    }

    @Override
    public ChangeableInstance getInstanceChangeable(UUID instanceID)
    throws DataSourceException {
        this.lock.readLock().lock();
        try {
            if (!this.instances.containsKey(instanceID)) {
                throw new IllegalArgumentException(String.format(
                    "Instance with ID '%1$s' does not exist!", instanceID));
            }

            ExecutableInstance exec = this.instances.get(instanceID);

            // Conversion happens under the read lock, so the stored instance cannot be replaced
            // while it is being read.
            return ProcessManagerStorageTools.executableToChangeableInstance(exec, this.registry);
        } finally {
            this.lock.readLock().unlock();
        }
    }

    @Override
    public Set<UUID> getInstanceIdsForTemplate(UUID templateId, boolean recursively) {
        this.lock.readLock().lock();
        try {
            Set<UUID> ret;

            // Unknown templates are rejected even when recursion is requested.
            if (!this.templates.containsKey(templateId)) {
                throw new IllegalArgumentException(String.format(
                        "Template with ID '%1$s' does not exist!", templateId));
            }
            // A template without its own index entry, such as a modified template, is resolved
            // through its base: the base's instances are scanned and the first whose template ID
            // equals this one is taken, so at most one ID is returned. Example: base A holds {i1,
            // i2} and i2 runs on modified template M, so M gives {i2}.
            if (!this.instancesOf.containsKey(templateId)) {
                UUID baseTemplateID = this.baseTemplateIDs.get(templateId);
                if (baseTemplateID != null) {
                    ret = new HashSet<>(1);
                    Set<UUID> potentialInstances = this.instancesOf.get(baseTemplateID);
                    for (UUID instanceID : potentialInstances) {
                        if (templateId.equals(this.instances.get(instanceID).getTemplate().getID())) {
                            ret.add(instanceID);
                            break;
                        }
                    }
                } else {
                    // A template with neither an index entry nor a base gets an empty set.
                    ret = new HashSet<>();
                }
            } else {
                // The indexed set is copied into a new set so the caller cannot alter the index.
                ret = new HashSet<>(this.instancesOf.get(templateId));
            }

            // Descendant templates are walked breadth first with a queue, starting from the direct
            // children of the given template.
            if (recursively) {
                UUID child = templateId;
                Template childTemplate = this.templates.get(child);
                Queue<UUID> children = new LinkedList<>();
                children.addAll(ProcessModelTools.getDirectChildTemplates(childTemplate, true));

                while (!children.isEmpty()) {
                    child = children.poll();
                    // Unlike the top-level lookup, a child with a base entry is always resolved
                    // through its base, even if it also has its own index entry, and contributes
                    // at most one instance.
                    if (this.baseTemplateIDs.containsKey(child)) {
                        UUID baseTemplateID = this.baseTemplateIDs.get(child);
                        if (baseTemplateID != null) {
                            Set<UUID> potentialInstances = this.instancesOf.get(baseTemplateID);
                            for (UUID instanceID : potentialInstances) {
                                if (child.equals(this.instances.get(instanceID).getTemplate().getID())) {
                                    ret.add(instanceID);
                                    break;
                                }
                            }
                        }
                    } else if (this.instancesOf.containsKey(child)) {
                        ret.addAll(this.instancesOf.get(child));
                    }
                    // The children of each visited child are queued as well, so every level below
                    // the given template is reached; the result set merges any instance found
                    // twice.
                    childTemplate = this.templates.get(child);
                    children.addAll(ProcessModelTools.getDirectChildTemplates(childTemplate, true));
                }
            }
            return ret;
        } finally {
            this.lock.readLock().unlock();
        }
    }

    @Override
    public Map<UUID, Set<UUID>> getInstanceIdsForTemplates(UUID[] templateIds, boolean recursively)
    throws DataSourceException {
        this.lock.readLock().lock();
        try {
            // Nulls in the array are rejected before any lookup; an unknown ID later aborts the
            // whole call with IllegalArgumentException.
            ArgChecks.noNulls(templateIds, "templateIds");

            Map<UUID, Set<UUID>> ret = new HashMap<>();
            // All IDs are resolved under one read lock, so the sets reflect a single state of the
            // storage; a duplicate ID simply overwrites its own equal entry.
            for (UUID templateId : templateIds) {
                Set<UUID> instIDs = getInstanceIdsForTemplate(templateId, recursively);
                ret.put(templateId, instIDs);
            }
            return ret;
        } finally {
            this.lock.readLock().unlock();
        }
    }

    @Override
    public RemoteIterator<List<SerialisablePair<UUID, UUID>>> getInstanceIdsForTemplatesIterator(
            UUID[] templateIds, boolean recursively)
            throws DataSourceException {
        // No lock of its own is taken; the map is gathered under the lock inside the called
        // method.
        Map<UUID, Set<UUID>> instIDs = getInstanceIdsForTemplates(templateIds, recursively);
        List<SerialisablePair<UUID, UUID>> ret = new ArrayList<>(instIDs.size());
        List<UUID> templIDs = new ArrayList<>(instIDs.keySet());
        // Template IDs are sorted so the pairs come grouped by template in ascending ID order;
        // within a template the order follows the hash set. Example: {A: {i1, i2}, B: {i3}} with A
        // before B gives (A, i1), (A, i2), (B, i3).
        Collections.sort(templIDs);
        for (UUID templID : templIDs) {
            for (UUID instID : instIDs.get(templID)) {
                ret.add(new SerialisablePair<>(templID, instID));
            }
        }
        return new MemoryBasedCopyingRemoteIterator<>(ret);
    }

    @Override
    public Map<UUID, Set<UUID>> getInstanceIdsForTemplates(
            UUID[] templateIds, boolean recursively, Filter instanceFilter, Filter instanceStatusFilter)
            throws FilterNotSupportedException, DataSourceException {
        // Every filtered variant throws unconditionally, so callers must use the unfiltered method
        // and apply the filters themselves.
        String msg = "Transient storage does not support filtering. Apply filter manually.";
        throw new FilterNotSupportedException(msg);
    }

    @Override
    public RemoteIterator<List<SerialisablePair<UUID, UUID>>> getInstanceIdsForTemplatesIterator(
            UUID[] templateIds, boolean recursively, Filter instanceFilter, Filter instanceStatusFilter)
            throws FilterNotSupportedException, DataSourceException {
        String msg = "Transient storage does not support filtering. Apply filter manually.";
        throw new FilterNotSupportedException(msg);
    }

    @Override
    public Map<UUID, Set<InstanceReference>> getInstanceRefsForTemplates(
            UUID[] templateIds, boolean recursively, TemplateStatusProvider statusProvider)
            throws DataSourceException {
        this.lock.readLock().lock();
        try {
            // With recursion, one instance can appear in the sets of several requested templates
            // and is then referenced once in each.
            Map<UUID, Set<UUID>> instIDs = getInstanceIdsForTemplates(templateIds, recursively);
            Map<UUID, Set<InstanceReference>> ret = new HashMap<>(instIDs.size());
            for (Map.Entry<UUID, Set<UUID>> templID : instIDs.entrySet()) {
                Set<InstanceReference> refs = new HashSet<>(templID.getValue().size());
                for (UUID instID : templID.getValue()) {
                    // Each reference also builds a template reference, so the status provider is
                    // consulted once per instance.
                    refs.add(getInstanceReference(instID, statusProvider));
                }
                ret.put(templID.getKey(), refs);
            }
            return ret;
        } finally {
            this.lock.readLock().unlock();
        }
    }

    @Override
    public RemoteIterator<List<InstanceReference>> getInstanceRefsForTemplatesIterator(
            UUID[] templateIds, boolean recursively, TemplateStatusProvider statusProvider)
            throws DataSourceException {
        // No lock is taken here; a reference appearing under several templates is added to the
        // list once per template, since the list does not merge duplicates.
        Map<UUID, Set<InstanceReference>> instRefs
            = getInstanceRefsForTemplates(templateIds, recursively, statusProvider);
        List<InstanceReference> ret = new ArrayList<>(instRefs.size());
        for (Set<InstanceReference> insts : instRefs.values()) {
            ret.addAll(insts);
        }
        // The combined list is ordered by InstanceReferenceComparator, not by template.
        Collections.sort(ret, new InstanceReferenceComparator());
        return new MemoryBasedCopyingRemoteIterator<>(ret);
    }

    @Override
    public Map<UUID, Set<InstanceReference>> getInstanceRefsForTemplates(
            UUID[] templateIds, boolean recursively, TemplateStatusProvider statusProvider,
            Filter instanceFilter, Filter instanceStatusFilter)
            throws FilterNotSupportedException, DataSourceException {
        String msg = "Transient storage does not support filtering. Apply filter manually.";
        throw new FilterNotSupportedException(msg);
    }

    @Override
    public RemoteIterator<List<InstanceReference>> getInstanceRefsForTemplatesIterator(
            UUID[] templateIDs, boolean recursively, TemplateStatusProvider statusProvider,
            Filter instanceFilter, Filter instanceStatusFilter)
            throws FilterNotSupportedException, DataSourceException {
        String msg = "Transient storage does not support filtering. Apply filter manually.";
        throw new FilterNotSupportedException(msg);
    }

    @Override
    public void updateInstance(ExecutableInstance instance)
    throws DataSourceException {
        this.lock.writeLock().lock();
        try {
            // Only known instances may be updated; an unknown ID is logged before the exception is
            // thrown.
            if (!this.instances.containsKey(instance.getID())) {
                String message = String.format("Instance object with ID '%s' not known", instance.getID());
                this.logger.warning(message);
                throw new IllegalArgumentException(message);
            }
            // The given object replaces the stored one under the same ID; the index, logical ID
            // and status entries are left alone because the ID does not change here.
            this.instances.put(instance.getID(), instance);
            // Property trackers have their changed-property record cleared once stored, so later
            // changes are tracked from the stored state.
            if (instance instanceof ExecutableInstancePropertyTracker) {
                ((ExecutableInstancePropertyTracker) instance).clearChangedProperties();
            }
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    @Override
    public UUID updateChangeableInstance(
            ChangeableInstance origInstance, Template embdReplacedTemplate)
    throws DataSourceException {
        ChangeableInstance instance = origInstance;
        UUID newInstanceID;
        this.lock.writeLock().lock();
        try {
            if (!this.instances.containsKey(instance.getID())) {
                String msg = "Instance object with ID '%s' not known";
                throw new IllegalArgumentException(String.format(msg, instance.getID()));
            }

            // The base template ID is read before the instance object is replaced below; it
            // selects the index set that holds the instance.
            UUID baseTemplateID = instance.getBaseTemplateID();

            // find old instance-id
            UUID oldInstanceID = instance.getID();

            // The old ID is passed in as the proposed new one; the actual new ID is read back from
            // the returned instance, so it may or may not differ.
            newInstanceID = oldInstanceID;

            // The replacement template goes through cloneTemplate before it is handed to the value
            // change.
            embdReplacedTemplate = ProcessModelTools.cloneTemplate(embdReplacedTemplate, this.pmf);
            // the new instanceID is the one used to change the executable instance
            instance = ProcessManagerStorageTools.changeInstanceValues(instance, newInstanceID, embdReplacedTemplate, this.registry);

            newInstanceID = instance.getID();

            // create the new executable instance from the changed and the old executable instance
            ExecutableInstance execNew;
            // The new executable instance combines the changed instance with the stored old one,
            // read without forChanges.
            execNew = this.ef.createExecutableInstance(instance, getInstance(oldInstanceID, false));
            InstanceStatus status = getInstanceStatus(oldInstanceID, false);
            // The old status is carried over and rewritten to the new ID.
            status = ProcessManagerStorageTools.changeInstanceStatusValues(status, newInstanceID, this.registry);

            // Each map removes the old ID before adding the new one, so when the ID is unchanged
            // the entry survives; the reverse order would delete it. The base template must
            // already have an index set, which get assumes.
            this.instances.remove(oldInstanceID);
            this.instances.put(newInstanceID, execNew);
            this.instancesOf.get(baseTemplateID).remove(oldInstanceID);
            this.instancesOf.get(baseTemplateID).add(newInstanceID);

            this.allInstanceStatus.remove(oldInstanceID);
            this.allInstanceStatus.put(newInstanceID, status);

            // A modified instance registers its template as a modified template: it is mapped to
            // its base and stored under its own ID, which is what getAllTemplateIDs and
            // getInstanceIdsForTemplate use to find it.
            if (instance.isModified()) {
                this.baseTemplateIDs.put(instance.getTemplate().getID(), instance.getBaseTemplateID());
                this.templates.put(instance.getTemplate().getID(), instance.getTemplate());
            }
        } finally {
            this.lock.writeLock().unlock();
        }
        return newInstanceID;
    }

    @Override
    public InstanceStatus getInstanceStatus(UUID instanceID, boolean forChanges)
    throws DataSourceException {
        this.lock.readLock().lock();
        try {
            // Unknown instance IDs fail with IllegalArgumentException.
            if (!this.allInstanceStatus.containsKey(instanceID)) {
                throw new IllegalArgumentException(
                String.format("Instance with ID '%s' does not exist.", instanceID));
            }
            InstanceStatus ret = this.allInstanceStatus.get(instanceID);
            if (forChanges) {
                ProcessModelTools.cloneInstanceStatus(ret, this.pmf);
            }
            return ret;
        } finally {
            this.lock.readLock().unlock();
        }
    }

    @Override
    public void updateInstanceStatus(InstanceStatus instanceStatus)
    throws DataSourceException {
        this.lock.writeLock().lock();
        try {
            // Only replaces an existing status; the key comes from the status object itself.
            if (!this.allInstanceStatus.containsKey(instanceStatus.getInstanceID())) {
                throw new IllegalArgumentException(
                String.format("Instance with ID '%s' does not exist.", instanceStatus.getInstanceID()));
            }
            this.allInstanceStatus.put(instanceStatus.getInstanceID(), instanceStatus);
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    @Override
    public int lockInstanceForChanging(UUID instanceID, QualifiedAgent lockingAgent)
    throws DataSourceException {
        // Same counting as template locks: the first lock gives 1, and each further lock raises
        // the count and records the latest agent.
        int ret = 1;
        this.lock.writeLock().lock();
        try {
            if (this.instanceChangeLocks.containsKey(instanceID)) {
                ret = this.instanceChangeLockCount.get(instanceID);
                ret++;
            }
            this.instanceChangeLocks.put(instanceID, lockingAgent);
            this.instanceChangeLockCount.put(instanceID, ret);
        } finally {
            this.lock.writeLock().unlock();
        }
        return ret;
    }

    @Override
    public int unlockInstanceForChanging(UUID instanceID)
    throws DataSourceException {
        this.lock.writeLock().lock();
        try {
            // Unboxing throws NullPointerException for an instance that holds no lock; at zero
            // both the count and the agent entry are removed.
            int ret = this.instanceChangeLockCount.get(instanceID);
            ret--;
            if (ret > 0) {
                this.instanceChangeLockCount.put(instanceID, ret);
            } else {
                this.instanceChangeLockCount.remove(instanceID);
                this.instanceChangeLocks.remove(instanceID);
            }
            return ret;
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    @Override
    public Map<UUID, QualifiedAgent> getChangeLocks()
    throws DataSourceException {
        this.lock.readLock().lock();
        try {
            // The caller receives a new map filled from the current locks.
            return new HashMap<>(this.instanceChangeLocks);
        } finally {
            this.lock.readLock().unlock();
        }
    }

    @Override
    public void removeInstanceData(Instance instance, QualifiedAgent agent)
    throws DataSourceException, DataConsistencyException {
        this.lock.writeLock().lock();
        try {
            // The removal check runs before any map is touched.
            ProcessManagerStorageTools.checkInstanceRemoval(instance, agent, getInstanceStorage());

            UUID instanceID = instance.getID();

            this.allInstanceStatus.remove(instanceID);
            // The logical ID map is keyed by logical ID, so it is scanned by value; removing
            // through the iterator avoids ConcurrentModificationException and drops every logical
            // ID that points to this instance.
            Iterator<Map.Entry<UUID, UUID>> iterator
                = this.logicalInstanceIDs.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<UUID, UUID> logicalInstanceID = iterator.next();
                if (instanceID.equals(logicalInstanceID.getValue())) {
                    iterator.remove();
                }
            }
            // The index set is found through the instance's base template ID, matching how
            // createInstance and updateChangeableInstance key it; the set itself stays even when
            // it becomes empty.
            Set<UUID> instanceIDs = this.instancesOf.get(instance.getBaseTemplateID());
            instanceIDs.remove(instanceID);
            this.instances.remove(instanceID);
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    @Override
    public UUID getBaseTemplateID(UUID templateID)
    throws DataSourceException {
        // Takes no lock itself and falls back to the given ID, so a template without an entry is
        // its own base. Example: unmodified A gives A, and modified M with base A gives A.
        UUID ret = templateID;
        if (this.baseTemplateIDs.containsKey(templateID)) {
            ret = this.baseTemplateIDs.get(templateID);
        }
        return ret;
    }
}
