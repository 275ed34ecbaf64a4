/*
 * Wraps a process manager and its instance manager so that an instance is checked and repaired for
 * inconsistencies the first time it is locked for execution after being registered. init fills a
 * synchronized set of instance IDs and a matching counter. getAndLockInstanceForExecution removes
 * the ID on first lock, runs the instance execution's fix, stores the instance if it changed, then
 * adapts its execution status. Nearly all other calls pass straight through to the wrapped
 * managers. getInstanceManager returns the wrapper itself, so callers that reach the instance
 * manager through it still get the check.
 */
package de.bellero.adept2.core.executionmanager.defaultimplementation.instanceexecution;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.executionmanager.defaultimplementation.activityexecution.DefaultActivityTermination;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.core.processmanager.ProcessManager;
import de.bellero.adept2.core.processmanager.TemplateManager;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.jmx.MBeanProvider;
import de.bellero.adept2.model.processmodel.ChangeReport;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InstanceNode;
import de.bellero.adept2.model.processmodel.InstanceReference;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.SerialisablePair;
import de.bellero.adept2.util.types.SerialisableTriple;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Wrapper class for a ProcessManagement, that tries to fix inconsistencies when getting the executable instance for
 * execution.
 *
 */
public class ConsistencyProcessManager implements ProcessManager, InstanceManager, MBeanProvider {
	protected final Logger logger;
	protected final ProcessManager processMgr;
	protected final InstanceManager instMgr;
	protected final InstanceExecution instExec;
	protected final DefaultActivityTermination actTerm;

	/**
	 * IDs registered by init that have not yet been checked. The set is synchronized so that adds
	 * and removes from different callers do not corrupt it.
	 */
	protected final Set<UUID> uncheckedInstances;
	/**
	 * Mirrors the set's size so that the lock path can skip the set lookup once every instance has
	 * been handled. It is set by init and decremented once for each ID removed on the lock path.
	 */
	protected final AtomicLong numberOfUncheckedInstances = new AtomicLong();

	/**
	 * Creates a new ConsistencyProcessManager and decorates the given process manager and instance execution
	 *
	 * @param processManager
	 * @param instanceExecution
	 * @param actTerm
	 * @param logger
	 */
	public ConsistencyProcessManager( ProcessManager processManager, InstanceExecution instanceExecution,
			DefaultActivityTermination actTerm, Logger logger ) {
		this.logger = logger;
		this.processMgr = processManager;
		// Taken once at construction. All instance operations delegate to this manager directly,
		// not through processMgr.
		this.instMgr = processManager.getInstanceManager();
		this.instExec = instanceExecution;
		this.actTerm = actTerm;
		this.uncheckedInstances = Collections.synchronizedSet( new HashSet<>() );
	}

	/**
	 * Registers all instances matching the given status filter as not yet checked for inconsistencies.
	 *
	 * @param session
	 * @param statusFilter
	 */
	public void init(SessionToken session, Filter statusFilter) {
		// Null template IDs with recursive lookup and no instance filter, so only the status
		// filter narrows the result. The map keys are ignored; only the ID sets in its values are
		// collected.
		Map<UUID, Set<UUID>> instanceIdMap = instMgr.findInstanceIDsOf( session, null, true, null, statusFilter );
		for ( Set<UUID> instances : instanceIdMap.values() ) {
			uncheckedInstances.addAll( instances );
		}
		// Calling init again adds to the set, and the counter is reset to the set's size, so an ID
		// registered twice counts once. If init is never called, the counter stays 0 and no
		// instance is ever checked.
		numberOfUncheckedInstances.set( uncheckedInstances.size() );
	}

	@Override
	public TemplateManager getTemplateManager() {
		return processMgr.getTemplateManager();
	}

	@Override
	public InstanceManager getInstanceManager() {
		// Returns the wrapper rather than instMgr, so execution locks requested through the
		// returned manager still pass through the consistency check.
		return this;
	}

	@Override
	public URI[] getExecutionLogManager(SessionToken session) {
		return processMgr.getExecutionLogManager( session );
	}

	@Override
	public long ping() {
		return processMgr.ping();
	}

	@Override
	public SerialisablePair<String, String> getRelease() {
		return processMgr.getRelease();
	}

	@Override
	public SerialisableTriple<String, String, String> getServiceInstanceName() {
		return processMgr.getServiceInstanceName();
	}

	@Override
	public String[] getStartupRequiredServices() {
		return processMgr.getStartupRequiredServices();
	}

	@Override
	public String[] getRuntimeRequiredServices() {
		return processMgr.getRuntimeRequiredServices();
	}

	@Override
	public URI[] getLocalUris() {
		return processMgr.getLocalUris();
	}

	@Override
	public URI[] getURIs() {
		return processMgr.getURIs();
	}

	/**
	 * The lifecycle methods do nothing. The wrapper neither initialises, starts nor shuts down the
	 * wrapped process manager.
	 */
	@Override
	public void init(URI[] localExportedUris, URI[] globalExportedUris) throws AbortServiceException {}

	@Override
	public void start() {}

	@Override
	public void preShutdown(boolean emergency) {}

	@Override
	public void shutdown(boolean emergency) {}

	/**
	 * Reads and queries from here on delegate unchanged. They do not look at or alter the
	 * unchecked set.
	 */
	@Override
	public UUID getLogicalInstanceID(SessionToken session, UUID logID) {
		return instMgr.getLogicalInstanceID( session, logID );
	}

	@Override
	public Instance getInstance(SessionToken session, UUID instanceID) {
		return instMgr.getInstance( session, instanceID );
	}

	@Override
	public InstanceReference getInstanceReference(SessionToken session, UUID instanceID) {
		return instMgr.getInstanceReference( session, instanceID );
	}

	@Override
	public Set<UUID> getAllInstanceIDsOf(SessionToken session, UUID templateId, boolean recursively) {
		return instMgr.getAllInstanceIDsOf( session, templateId, recursively );
	}

	@Override
	public Map<UUID, Set<UUID>> getAllInstanceIDsOf(SessionToken session, UUID[] templateIds, boolean recursively) {
		return instMgr.getAllInstanceIDsOf( session, templateIds, recursively );
	}

	@Override
	public RemoteIterator<List<SerialisablePair<UUID, UUID>>> getAllInstanceIDsOfIterator(SessionToken session,
			UUID[] templateIds, boolean recursively) {
		return instMgr.getAllInstanceIDsOfIterator( session, templateIds, recursively );
	}

	@Override
	public Map<UUID, Set<UUID>> findInstanceIDsOf(SessionToken session, UUID[] templateIds, boolean recursively,
			Filter instanceFilter, Filter instanceStatusFilter) {
		return instMgr.findInstanceIDsOf( session, templateIds, recursively, instanceFilter, instanceStatusFilter );
	}

	@Override
	public RemoteIterator<List<SerialisablePair<UUID, UUID>>> findInstanceIDsOfIterator(SessionToken session,
			UUID[] templateIDs, boolean recursively, Filter instanceFilter, Filter instanceStatusFilter) {
		return instMgr.findInstanceIDsOfIterator( session, templateIDs, recursively, instanceFilter,
				instanceStatusFilter );
	}

	@Override
	public Map<UUID, Set<InstanceReference>> findInstanceRefsOf(SessionToken session, UUID[] templateIds,
			boolean recursively, Filter instanceFilter, Filter instanceStatusFilter) {
		return instMgr.findInstanceRefsOf( session, templateIds, recursively, instanceFilter, instanceStatusFilter );
	}

	@Override
	public RemoteIterator<List<InstanceReference>> findInstanceRefsOfIterator(SessionToken session, UUID[] templateIds,
			boolean recursively, Filter instanceFilter, Filter instanceStatusFilter) {
		return instMgr.findInstanceRefsOfIterator( session, templateIds, recursively, instanceFilter,
				instanceStatusFilter );
	}

	@Override
	public Collection<InstanceNode> getInstanceTreesOf(SessionToken session, UUID[] rootTemplateIds,
			UUID[] selectedTemplateIds, Filter instanceFilter, Filter instanceStatusFilter) {
		return instMgr.getInstanceTreesOf( session, rootTemplateIds, selectedTemplateIds, instanceFilter,
				instanceStatusFilter );
	}

	@Override
	public ExecutableInstance createInstanceOf(SessionToken session, UUID templateID, String instanceName,
			QualifiedAgent supervisorAgent, long creationTime) throws LockException {
		return instMgr.createInstanceOf( session, templateID, instanceName, supervisorAgent, creationTime );
	}

	@Override
	public ExecutableInstance createSubInstanceOf(SessionToken session, UUID templateID, String instanceName,
			QualifiedAgent supervisorAgent, EBPInstanceReference superInstanceActivity, long creationTime)
			throws LockException {
		return instMgr.createSubInstanceOf( session, templateID, instanceName, supervisorAgent, superInstanceActivity,
				creationTime );
	}

	/**
	 * Locks first, then checks. If the lock itself throws, nothing has been removed from the set,
	 * and a later call still checks the instance.
	 */
	@Override
	public ExecutableInstance getAndLockInstanceForExecution(SessionToken session, UUID instanceID)
			throws LockException {
		ExecutableInstance ret = instMgr.getAndLockInstanceForExecution( session, instanceID );

		try {
			// The cheap counter test comes first. remove returns true only for the caller that
			// actually removed the ID, so two concurrent lockers cannot both check the same
			// instance. The ID is gone before the check runs, so a failed check is not retried on
			// a later lock.
			if ( numberOfUncheckedInstances.get() > 0 && uncheckedInstances.remove( instanceID ) ) {
				String msg = "Requested executable instance '%s' by '%s'. "
						+ "The instance has not been checked for inconsistencies since the "
						+ "start of the execution manager. Doing that before returning it.";

				// The level guard avoids the cost of String.format when FINE logging is off.
				if ( logger.isLoggable( Level.FINE ) ) {
					logger.fine( String.format( msg, instanceID, session ) );
				}

				numberOfUncheckedInstances.decrementAndGet();

				try {
					// A true result means the fix changed the instance, judging by the message
					// below. Only then is the repaired instance written back through
					// setExecutableInstance, which delegates to instMgr while the execution lock
					// is still held.
					if ( instExec.fixInconsistency( session, ret, false, false ) ) {
						setExecutableInstance( session, ret );

						msg = "Found and fixed an inconsistency in executable instance '%s' when requested by '%s'. "
								+ "The consistent instance has been stored.";

						if ( logger.isLoggable( Level.INFO ) ) {
							logger.info( String.format( msg, instanceID, session ) );
						}
					}
				} catch ( DataConsistencyException dce ) {
					// The data consistency failure is wrapped with the instance ID so the caller
					// sees which instance could not be locked.
					msg = "Instance '%s' is in an inconsistent state. Cannot lock it. Please investigate.";
					msg = String.format( msg, instanceID );
					throw new InternalServiceException( msg, dce );
				}

				// Runs after any repair, so status adaptation sees the consistent instance. Per
				// the log text, a pair whose two entries differ means the status was changed and
				// stored. For example, two equal entries log nothing.
				Pair<ProcessConstants.InstanceExecutionStatus, ProcessConstants.InstanceExecutionStatus> pair = actTerm
						.adaptInstExecStatus( session, ret );

				if ( pair.getFirst() != pair.getSecond() ) {
					msg = "Found and fixed the inconsistent instance execution status of instance '%s'. "
							+ "The consistent instance execution status has been stored.";

					// Unlike the other messages, this one is logged without a level guard and
					// without the session.
					logger.info( String.format( msg, instanceID ) );
				}
			}

			// The instance goes back still locked. The caller must later store it or unlock it.
			return ret;
		} catch ( RuntimeException | Error e ) {
			// in case any exception happens, just unlock the instance and re-throw the exception
			instMgr.unlockExecutableInstance( session, instanceID );
			throw e;
		}
	}

	@Override
	public ExecutableInstance regetInstanceForExecution(SessionToken session, UUID instanceId) throws LockException {
		// Re-fetching an instance already held for execution bypasses the check.
		return instMgr.regetInstanceForExecution( session, instanceId );
	}

	@Override
	public void setExecutableInstance(SessionToken session, ExecutableInstance executableInstance)
			throws LockException {
		instMgr.setExecutableInstance( session, executableInstance );
	}

	@Override
	public void unlockExecutableInstance(SessionToken session, UUID instanceID) throws LockException {
		instMgr.unlockExecutableInstance( session, instanceID );
	}

	@Override
	public QualifiedAgent getChangeLockingAgent(UUID instanceID) {
		return instMgr.getChangeLockingAgent( instanceID );
	}

	/**
	 * Locking for changing is not checked. Only execution locks go through the consistency path.
	 */
	@Override
	public ChangeableInstance getAndLockInstanceForChanging(SessionToken session, UUID instanceID)
			throws LockException {
		return instMgr.getAndLockInstanceForChanging( session, instanceID );
	}

	@Override
	public ChangeReport changeInstance(SessionToken session, ChangeableInstance instance, Locale... locales)
			throws LockException {
		return instMgr.changeInstance( session, instance, locales );
	}

	@Override
	public ChangeReport changeAndUnlockInstance(SessionToken session, ChangeableInstance instance, Locale... locales)
			throws LockException {
		return instMgr.changeAndUnlockInstance( session, instance, locales );
	}

	@Override
	public void unlockChangeableInstance(SessionToken session, UUID instanceID) throws LockException {
		instMgr.unlockChangeableInstance( session, instanceID );
	}

	@Override
	public InstanceStatus getInstanceStatus(SessionToken session, UUID instanceID) {
		return instMgr.getInstanceStatus( session, instanceID );
	}

	/**
	 * The status setters and lockers below go straight to instMgr and do not consult the unchecked
	 * set.
	 */
	@Override
	public void setExecutionStatus(SessionToken session, UUID instanceID,
			ProcessConstants.InstanceExecutionStatus executionStatus, String comment) throws LockException {
		instMgr.setExecutionStatus( session, instanceID, executionStatus, comment );
	}

	@Override
	public InstanceStatus getAndLockInstanceStatus(SessionToken session, UUID instanceID) throws LockException {
		return instMgr.getAndLockInstanceStatus( session, instanceID );
	}

	@Override
	public void setInstanceStatus(SessionToken session, InstanceStatus instanceStatus) throws LockException {
		instMgr.setInstanceStatus( session, instanceStatus );
	}

	@Override
	public void unlockInstanceStatus(SessionToken session, UUID instanceID) throws LockException {
		instMgr.unlockInstanceStatus( session, instanceID );
	}

	/**
	 * Archiving also delegates directly, with no consistency check first.
	 */
	@Override
	public Map<UUID, UUID> archiveInstance(SessionToken session, UUID instanceID)
			throws InvalidInstanceStateException, LockException, DataConsistencyException {
		return instMgr.archiveInstance( session, instanceID );
	}

	@Override
	public Object getMBean() {
		Object ret = null;
		// Yields null when the wrapped process manager offers no MBean. The wrapper contributes
		// none of its own.
		if ( processMgr instanceof MBeanProvider ) {
			ret = ( (MBeanProvider) processMgr ).getMBean();
		}

		return ret;
	}
}
