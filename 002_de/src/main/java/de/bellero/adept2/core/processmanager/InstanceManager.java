package de.bellero.adept2.core.processmanager;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ChangeReport;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InstanceNode;
import de.bellero.adept2.model.processmodel.InstanceReference;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.types.SerialisablePair;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The part of the process manager handling process instances: creating them, reading and locking
 * them for execution and for changes, their status and archiving.
 */
public interface InstanceManager extends ADEPT2Service {

	/**
	 * @param session
	 *            The session of the caller.
	 * @param logID
	 *            The ID of an instance.
	 * @return The logical ID of the instance (the same for all versions of the instance).
	 */
	public UUID getLogicalInstanceID(SessionToken session, UUID logID);

	/**
	 * @param session
	 *            The session of the caller.
	 * @param instanceID
	 *            The ID of an instance.
	 * @return The instance.
	 */
	public Instance getInstance(SessionToken session, UUID instanceID);

	/**
	 * @param session
	 *            The session of the caller.
	 * @param instanceID
	 *            The ID of an instance.
	 * @return The reference (ID, name, template, ...) of the instance.
	 */
	public InstanceReference getInstanceReference(SessionToken session, UUID instanceID);

	/**
	 * @param session
	 *            The session of the caller.
	 * @param templateId
	 *            The ID of a template.
	 * @param recursively
	 *            Whether the instances of the templates embedded in it are included.
	 * @return The IDs of the instances of the template.
	 */
	public Set<UUID> getAllInstanceIDsOf(SessionToken session, UUID templateId, boolean recursively);

	/**
	 * @param session
	 *            The session of the caller.
	 * @param templateIds
	 *            The IDs of templates.
	 * @param recursively
	 *            Whether the instances of the templates embedded in them are included.
	 * @return The IDs of the instances by the IDs of their templates.
	 */
	public Map<UUID, Set<UUID>> getAllInstanceIDsOf(SessionToken session, UUID[] templateIds, boolean recursively);

	/**
	 * @see #getAllInstanceIDsOf(SessionToken, UUID[], boolean)
	 * @return An iterator over pairs of template ID and instance ID.
	 */
	public RemoteIterator<List<SerialisablePair<UUID, UUID>>> getAllInstanceIDsOfIterator(SessionToken session,
			UUID[] templateIds, boolean recursively);

	/**
	 * @param session
	 *            The session of the caller.
	 * @param templateIds
	 *            The IDs of templates.
	 * @param recursively
	 *            Whether the instances of the templates embedded in them are included.
	 * @param instanceFilter
	 *            The filter on the instances, may be <code>null</code>.
	 * @param instanceStatusFilter
	 *            The filter on the instance status, may be <code>null</code>.
	 * @return The IDs of the instances passing the filters by the IDs of their templates.
	 */
	public Map<UUID, Set<UUID>> findInstanceIDsOf(SessionToken session, UUID[] templateIds, boolean recursively,
			Filter instanceFilter, Filter instanceStatusFilter);

	/**
	 * @see #findInstanceIDsOf(SessionToken, UUID[], boolean, Filter, Filter)
	 * @return An iterator over pairs of template ID and instance ID.
	 */
	public RemoteIterator<List<SerialisablePair<UUID, UUID>>> findInstanceIDsOfIterator(SessionToken session,
			UUID[] templateIds, boolean recursively, Filter instanceFilter, Filter instanceStatusFilter);

	/**
	 * @see #findInstanceIDsOf(SessionToken, UUID[], boolean, Filter, Filter)
	 * @return The references of the instances passing the filters by the IDs of their templates.
	 */
	public Map<UUID, Set<InstanceReference>> findInstanceRefsOf(SessionToken session, UUID[] templateIds,
			boolean recursively, Filter instanceFilter, Filter instanceStatusFilter);

	/**
	 * @see #findInstanceIDsOf(SessionToken, UUID[], boolean, Filter, Filter)
	 * @return An iterator over the references of the instances passing the filters.
	 */
	public RemoteIterator<List<InstanceReference>> findInstanceRefsOfIterator(SessionToken session, UUID[] templateIds,
			boolean recursively, Filter instanceFilter, Filter instanceStatusFilter);

	/**
	 * @param session
	 *            The session of the caller.
	 * @param rootTemplateIds
	 *            The IDs of the templates whose instances form the roots of the trees.
	 * @param selectedTemplateIds
	 *            The IDs of the templates whose instances are included below the roots.
	 * @param instanceFilter
	 *            The filter on the instances, may be <code>null</code>.
	 * @param instanceStatusFilter
	 *            The filter on the instance status, may be <code>null</code>.
	 * @return The trees of instances and their sub-instances.
	 */
	public Collection<InstanceNode> getInstanceTreesOf(SessionToken session, UUID[] rootTemplateIds,
			UUID[] selectedTemplateIds, Filter instanceFilter, Filter instanceStatusFilter);

	/**
	 * Creates an instance of a template, locked for execution by the session.
	 * 
	 * @param session
	 *            The session of the caller.
	 * @param templateID
	 *            The ID of the template.
	 * @param instanceName
	 *            The name of the instance.
	 * @param supervisorAgent
	 *            The supervisor of the instance.
	 * @param creationTime
	 *            The creation time.
	 * @return The new instance.
	 * @throws LockException
	 *             If the template or the instance cannot be locked.
	 */
	public ExecutableInstance createInstanceOf(SessionToken session, UUID templateID, String instanceName,
			QualifiedAgent supervisorAgent, long creationTime) throws LockException;

	/**
	 * Creates the instance of a sub-process, locked for execution by the session.
	 * 
	 * @see #createInstanceOf(SessionToken, UUID, String, QualifiedAgent, long)
	 * @param superInstanceActivity
	 *            The activity of the parent instance executing the sub-process.
	 */
	public ExecutableInstance createSubInstanceOf(SessionToken session, UUID templateID, String instanceName,
			QualifiedAgent supervisorAgent, EBPInstanceReference superInstanceActivity, long creationTime)
			throws LockException;

	/**
	 * Reads an instance and locks it for execution by the session.
	 * 
	 * @param session
	 *            The session of the caller.
	 * @param instanceID
	 *            The ID of the instance.
	 * @return The instance.
	 * @throws LockException
	 *             If the instance is locked by another session.
	 */
	public ExecutableInstance getAndLockInstanceForExecution(SessionToken session, UUID instanceID) throws LockException;

	/**
	 * Reads again an instance the session has locked for execution.
	 * 
	 * @param session
	 *            The session of the caller.
	 * @param instanceID
	 *            The ID of the instance.
	 * @return The instance.
	 * @throws LockException
	 *             If the session has not locked the instance.
	 */
	public ExecutableInstance regetInstanceForExecution(SessionToken session, UUID instanceID) throws LockException;

	/**
	 * Stores an instance the session has locked for execution; the lock is kept.
	 * 
	 * @param session
	 *            The session of the caller.
	 * @param executableInstance
	 *            The instance.
	 * @throws LockException
	 *             If the session has not locked the instance.
	 */
	public void setExecutableInstance(SessionToken session, ExecutableInstance executableInstance) throws LockException;

	/**
	 * Releases the execution lock of the session on an instance.
	 * 
	 * @param session
	 *            The session of the caller.
	 * @param instanceID
	 *            The ID of the instance.
	 * @throws LockException
	 *             If the session has not locked the instance.
	 */
	public void unlockExecutableInstance(SessionToken session, UUID instanceID) throws LockException;

	/**
	 * @param instanceID
	 *            The ID of an instance.
	 * @return The agent that has locked the instance for changing, <code>null</code> if none.
	 */
	public QualifiedAgent getChangeLockingAgent(UUID instanceID);

	/**
	 * Reads an instance and locks it for changing by the session.
	 * 
	 * @param session
	 *            The session of the caller.
	 * @param instanceID
	 *            The ID of the instance.
	 * @return The instance to change.
	 * @throws LockException
	 *             If the instance is locked by another session.
	 */
	public ChangeableInstance getAndLockInstanceForChanging(SessionToken session, UUID instanceID) throws LockException;

	/**
	 * Stores a changed instance; the change lock is kept.
	 * 
	 * @param session
	 *            The session of the caller.
	 * @param instance
	 *            The changed instance.
	 * @param locales
	 *            The locales of the messages of the report.
	 * @return The report of the change.
	 * @throws LockException
	 *             If the session has not locked the instance.
	 */
	public ChangeReport changeInstance(SessionToken session, ChangeableInstance instance, Locale[] locales)
			throws LockException;

	/**
	 * Stores a changed instance and releases the change lock.
	 * 
	 * @see #changeInstance(SessionToken, ChangeableInstance, Locale[])
	 */
	public ChangeReport changeAndUnlockInstance(SessionToken session, ChangeableInstance instance, Locale[] locales)
			throws LockException;

	/**
	 * Releases the change lock of the session on an instance without changing it.
	 * 
	 * @param session
	 *            The session of the caller.
	 * @param instanceID
	 *            The ID of the instance.
	 * @throws LockException
	 *             If the session has not locked the instance.
	 */
	public void unlockChangeableInstance(SessionToken session, UUID instanceID) throws LockException;

	/**
	 * @param session
	 *            The session of the caller.
	 * @param instanceID
	 *            The ID of an instance.
	 * @return The status of the instance.
	 */
	public InstanceStatus getInstanceStatus(SessionToken session, UUID instanceID);

	/**
	 * Sets the execution status of an instance the session has locked for execution.
	 * 
	 * @param session
	 *            The session of the caller.
	 * @param instanceID
	 *            The ID of the instance.
	 * @param executionStatus
	 *            The new execution status.
	 * @param comment
	 *            A comment on the change, may be <code>null</code>.
	 * @throws LockException
	 *             If the session has not locked the instance.
	 */
	public void setExecutionStatus(SessionToken session, UUID instanceID,
			ProcessConstants.InstanceExecutionStatus executionStatus, String comment) throws LockException;

	/**
	 * Reads and locks the status of an instance for changing it.
	 * 
	 * @param session
	 *            The session of the caller.
	 * @param instanceID
	 *            The ID of the instance.
	 * @return The status.
	 * @throws LockException
	 *             If the status is locked by another session.
	 */
	public InstanceStatus getAndLockInstanceStatus(SessionToken session, UUID instanceID) throws LockException;

	/**
	 * Stores the changed status of an instance and releases its lock.
	 * 
	 * @param session
	 *            The session of the caller.
	 * @param instanceStatus
	 *            The changed status.
	 * @throws LockException
	 *             If the session has not locked the status.
	 */
	public void setInstanceStatus(SessionToken session, InstanceStatus instanceStatus) throws LockException;

	/**
	 * Releases the lock of the session on the status of an instance.
	 * 
	 * @param session
	 *            The session of the caller.
	 * @param instanceID
	 *            The ID of the instance.
	 * @throws LockException
	 *             If the session has not locked the status.
	 */
	public void unlockInstanceStatus(SessionToken session, UUID instanceID) throws LockException;

	/**
	 * Archives an instance with its sub-instances.
	 * 
	 * @param session
	 *            The session of the caller.
	 * @param instanceID
	 *            The ID of the instance.
	 * @return The IDs of the archived instances mapped to their logical IDs.
	 * @throws InvalidInstanceStateException
	 *             If the instance cannot be archived in its state.
	 * @throws LockException
	 *             If the instance is locked.
	 * @throws DataConsistencyException
	 *             If the data of the instance cannot be archived consistently.
	 */
	public Map<UUID, UUID> archiveInstance(SessionToken session, UUID instanceID)
			throws InvalidInstanceStateException, LockException, DataConsistencyException;
}
