package de.bellero.adept2.core.executionmanager.defaultimplementation.worklistinteraction;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.executionmanager.WorklistInteraction;
import de.bellero.adept2.core.executionmanager.defaultimplementation.DefaultExecutionManager;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.core.worklistmanager.WorklistNotification;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.execution.ExecutableBusinessProcessInstance;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.threading.AFThreadPoolExecutor;
import de.bellero.adept2.util.threading.ExecutorTools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.logging.Level;

/**
 * 
 * Provides methods for handling interactions between the ExecutionManager and the worklist managers
 * that receive the activities of business processes executed with that ExecutionManager.
 * 
 */
public class DefaultWorklistInteraction extends AbstractSubService<DefaultExecutionManager> implements
		WorklistInteraction, WorklistAccess
{

	/** reference to the execution manager instance related to this WorklistInteraction */
	protected final DefaultExecutionManager executionManager;

	/** the worklist managers relevant for this worklist interaction instance */
	protected final Set<WorklistNotification> worklistManagers;

	/** the pending initial update tasks per worklist manager */
	protected final Map<WorklistNotification, Collection<Future<?>>> worklistUpdatesSignalling;

	/** size of the thread pool for worklist interaction */
	final int interactionPoolSize;

	/** a pool of update threads for invoking worklist managers */
	protected ExecutorService updateThreads;

	/**
	 * constructs a DefaultWorklistInteraction and configures the thread pool for worklist updates /
	 * interaction
	 * 
	 * @param executionManager
	 *            the ExecutionManager for which this is the subservice
	 * 
	 * @param interactionPoolSize
	 *            size of the thread pool for worklist interaction. The maximum task queue size is
	 *            initially 50,000 times this size and 50 times this size after an initial worklist
	 *            update has finished.
	 * 
	 */
	public DefaultWorklistInteraction(DefaultExecutionManager executionManager, int interactionPoolSize)
	{
		super(new String[] { "ProcessManager", "DataManager" }, new String[] {}, executionManager);

		this.executionManager = executionManager;

		worklistManagers = Collections.synchronizedSet(new HashSet<WorklistNotification>());
		worklistUpdatesSignalling = Collections
				.synchronizedMap(new HashMap<WorklistNotification, Collection<Future<?>>>());

		this.interactionPoolSize = interactionPoolSize;
	}

	/**
	 * in addition to the base-class init method, creates the thread pool for the updates of worklist
	 * managers we're interacting with. The configuration of the thread pool is given by the constructor
	 * call.
	 */
	@Override
	public void init() throws AbortServiceException
	{
		super.init();

		// The queue limit starts at 50,000 tasks per thread so an initial update that submits one
		// task per instance is not rejected; it is lowered after an initial update completes.
		this.updateThreads = ExecutorTools.createExecutor(interactionPoolSize,
				"WorklistInteraction_UpdateThreads", logger, true, interactionPoolSize * 50000);
	}

	/**
	 * this implementation completely ignores the given parameter, in that it just removes all worklist
	 * managers, shuts down the thread pool and waits for its termination.
	 */
	@Override
	public void shutdown(boolean emergency)
	{
		removeManagersAndWait();
	}

	/**
	 * Removes all registered WorklistManagers, shuts down the update threads and waits for them to be
	 * done.
	 */
	protected void removeManagersAndWait()
	{
		// Iterates a copy because internalRemoveWorklistManager modifies the live set.
		for (WorklistNotification worklistManager : getWorklistManagers())
		{
			internalRemoveWorklistManager(worklistManager);
		}

		// Managers are removed first so their pending initial updates are cancelled before waiting
		// for the pool to terminate.
		updateThreads.shutdown();
		ExecutorTools.awaitTermination(updateThreads);
	}

	/**
	 * Adds a WorklistNotification instance to this WorklistInteraction. This initializes the new
	 * worklist manager, i.e., all instances matching the initial instance status filter will be
	 * retrieved once and their activities will be passed to the new worklist manager.
	 * 
	 * @param parentSession
	 *            the session of the new worklist manager
	 * @param worklistManager
	 *            a WorklistNotification implementation
	 */
	@Override
	public void addWorklistManager(SessionToken parentSession, WorklistNotification worklistManager)
	{
		super.sessionActive(parentSession);

		try
		{
			// The manager is added before the initial update starts, so live notifications reach
			// it while its initial update is still running.
			this.worklistManagers.add(worklistManager);

			SessionToken subSession = this.executionManager.subSession(parentSession);

			Set<UUID> templateIDs = this.executionManager.getProcessManager().getTemplateManager()
					.getAllTemplateIDs(subSession);

			List<Future<?>> updateTransactions = new ArrayList<Future<?>>(templateIDs.size());

			// only load relevant instances for worklist updating
			Filter statusFilter = executionManager.getInitialInstStatusFilter();

			InstanceManager instMgr = this.executionManager.getProcessManager().getInstanceManager();
			UUID[] tempArr = templateIDs.toArray(new UUID[templateIDs.size()]);

			if (logger.isLoggable(Level.FINER))
			{
				String msg = "Finding instances of templates '%s' with filter.";
				logger.finer(String.format(msg, templateIDs));
			}

			subSession = this.executionManager.subSession(parentSession);
			Map<UUID, Set<UUID>> instanceIDMap = instMgr.findInstanceIDsOf(subSession, tempArr, true, null,
					statusFilter);

			// iterate over all templates
			for (UUID templateId : templateIDs)
			{
				// Assumes findInstanceIDsOf returns an entry for every requested template; a
				// missing entry leads to a NullPointerException here.
				Set<UUID> instanceIds = instanceIDMap.get(templateId);

				if (logger.isLoggable(Level.FINEST))
				{
					String msg = "Retrieved %,d relevant instance IDs of template '%s' with filter.";
					logger.finest(String.format(msg, instanceIds.size(), templateId));
				}

				if (logger.isLoggable(Level.FINER))
				{
					String msg = "Iterating %,d instances of template '%s'.";
					logger.finer(String.format(msg, instanceIds.size(), templateId));
				}

				// iterate over all relevant instances
				for (UUID instanceId : instanceIds)
				{

					// An interrupt only leaves the instance loop of the current template; the
					// remaining templates are still iterated, and the check clears the interrupt
					// flag.
					if (Thread.interrupted())
					{
						String msg = "Interrupted while iterating instances of template '%s'. Aborting.";
						logger.fine(String.format(msg, templateId));
						break;
					}

					// Each update task gets its own sub-session because the tasks run concurrently
					// on pool threads.
					subSession = this.executionManager.subSession(parentSession);

					Runnable updateWorker = new InitialWorklistUpdater(subSession, worklistManager,
							templateId, instanceId, getURIs(), executionManager);

					updateTransactions.add(this.updateThreads.submit(updateWorker));
				}
			}

			// The signalling task is submitted before updateTransactions is stored in
			// worklistUpdatesSignalling; this latch keeps it from reporting completion or removing
			// the map entry before the put below has happened.
			final CountDownLatch added = new CountDownLatch(1);

			// The signalling task reads this same list object, so any update task added to it
			// before the latch opens is awaited as well.
			final List<Future<?>> latchUpdateTransactions = updateTransactions; 
			
			// submit a signalling worker for triggering a worklist update complete for the worklist
			// manager if all tasks are terminated
			this.updateThreads.submit(new Runnable()
			{
				@Override
				public void run()
				{
					// don't trigger the "updateComplete" call until the subscription is complete
					boolean aborted = false;

					try
					{
						// If interrupted here, every update is cancelled below and the worklist
						// manager is told the initial update failed.
						added.await();
					}
					catch (InterruptedException ie)
					{
						String msg = "Interrupted before awaiting the termination of updating a worklist manager, aborting updates.";
						logger.log(Level.INFO, msg, ie);
						aborted = true;
					}

					// The first failure, interruption or runtime exception stops waiting; every
					// later update is then cancelled instead of awaited, so a single failed
					// instance aborts the whole initial update.
					for (Future<?> singleUpdate : latchUpdateTransactions)
					{
						if (!aborted)
						{
							try
							{
								singleUpdate.get();
							}
							catch (ExecutionException ee)
							{
								aborted = true;

								String msg = "An exception occured while updating the worklist due to the adding of a "
										+ "worklist manager.";
								logger.log(Level.WARNING, msg, ee);
							}
							catch (InterruptedException ie)
							{
								String msg = "Interrupted while awaiting the termination of updating a worklist manager, aborting update.";
								logger.log(Level.INFO, msg, ie);
								singleUpdate.cancel(true);
								aborted = true;
							}
							catch (RuntimeException re)
							{
								aborted = true;
								String msg = "A runtime exception occurred while updating the worklist"
										+ "due to the adding of a worklist manager.";
								logger.log(Level.INFO, msg, re);
							}
						}
						else
						{
							singleUpdate.cancel(true);
						}
					}

					if (!aborted)
					{
						worklistManager.initialUpdateComplete();
					}
					else
					{
						worklistManager.initialUpdateFailed();
					}

					// the initial update is over, so reduce the task queue limit
					if (DefaultWorklistInteraction.this.updateThreads instanceof AFThreadPoolExecutor)
					{
						((AFThreadPoolExecutor) DefaultWorklistInteraction.this.updateThreads)
								.updateQueueLimit(DefaultWorklistInteraction.this.interactionPoolSize * 50);
					}

					// Removing the entry means a later removeWorklistManager finds no futures to
					// cancel for this manager.
					worklistUpdatesSignalling.remove(worklistManager);
				}
			});

			// Registered only after all update tasks are submitted, so a removal racing with this
			// call before this point cancels nothing.
			this.worklistUpdatesSignalling.put(worklistManager, updateTransactions);

			// now, signalling can occur for the worklist manager
			added.countDown();

		}
		finally
		{
			super.sessionFinished(parentSession);
		}
	}

	/**
	 * Removes a WorklistNotification instance from this WorklistInteraction and cancels all running
	 * update threads related to the given WorklistNotification instance. If the WorklistNotification
	 * instance has never been added with addWorklistManager(), this does nothing and returns
	 * seemlessly.
	 * 
	 * @param session
	 *            the current session. This is ignored in this implementation.
	 * @param worklistManager
	 *            a WorklistNotification implementation
	 */
	@Override
	public void removeWorklistManager(SessionToken session, WorklistNotification worklistManager)
	{
		internalRemoveWorklistManager(worklistManager);
	}

	/**
	 * Removes a WorklistManager internally.
	 * 
	 * @param worklistManager
	 *            to remove
	 */
	private void internalRemoveWorklistManager(WorklistNotification worklistManager)
	{
		// Cancelling interrupts running updates; the signalling task then sees a
		// CancellationException, which is a RuntimeException, and reports initialUpdateFailed.
		Collection<Future<?>> updates = worklistUpdatesSignalling.remove(worklistManager);

		if (updates != null)
		{
			// cancel the pending and running updates
			for (Future<?> update : updates)
			{
				update.cancel(true);
			}
		}

		this.worklistManagers.remove(worklistManager);

	}

	protected Set<WorklistNotification> getWorklistManagers()
	{
		// Returns a snapshot, so callers can iterate without holding the synchronized set's lock
		// while notifying managers.
		synchronized (this.worklistManagers)
		{
			return new HashSet<WorklistNotification>(this.worklistManagers);
		}
	}

	/**
	 * Removes all activities of the given nodes and of the nodes in the given states from the worklist
	 * 
	 * @param session
	 *            the current session
	 * @param instanceID
	 *            of the active instance
	 * @param nodes
	 *            nodes of the process instance whose referenced activities shall be removed from
	 *            worklist (may be empty)
	 * @param nodeStates
	 *            states of nodes whose referenced activities shall be removed from worklist
	 */
	@Override
	public void removeActivitiesFromWorklist(SessionToken session, UUID instanceID, Collection<Integer> nodes,
			NodeState... nodeStates)
	{
		deactivateInWlm(session, false, instanceID, nodes, nodeStates);
	}

	/**
	 * Deactivates/suppresses all activites associated with the given nodes or node stati. Either
	 * suppress or remove them, depending on the provided flag.
	 * 
	 * @param session
	 *            the current session
	 * @param suppressOnly
	 *            <code>true</code> to suppress activities only, <code>false</code> to remove them.
	 * @param instId
	 *            ID of the instance whose activities are to suppress/remove
	 * @param nodes
	 *            (empty) or nodes whose activities are to suppress/remove.
	 * @param nodeStates
	 *            one or multiple node stati for whose nodes the activities are to suppress/remove.
	 */
	protected void deactivateInWlm(SessionToken session, boolean suppressOnly, UUID instId,
			Collection<Integer> nodes, NodeState... nodeStates)
	{
		super.sessionActive(session);
		try
		{

			// Nothing to deactivate, so the instance is neither fetched nor locked.
			if (nodes.size() == 0 && nodeStates.length == 0)
				return;

			InstanceManager instanceManager = executionManager.getProcessManager().getInstanceManager();

			// get executable instance to get references to EBPs
			ExecutableInstance instance;
			try
			{
				// The instance stays locked until the finally block below, so its node states and
				// iterations do not change while the references are built.
				instance = instanceManager.getAndLockInstanceForExecution(session, instId);
			}
			catch (LockException e)
			{
				String warningMessage = String.format("Cannot get a lock for the given instance '%s'!",
						instId);
				logger.log(Level.WARNING, warningMessage, e);
				throw new InternalServiceException(warningMessage, e);
			}

			try
			{

				Template template = instance.getTemplate();

				// Collecting into a set drops duplicates, so a node given explicitly and also
				// matching a state is notified only once.
				Set<Integer> affectedNodes = new HashSet<Integer>(nodes.size() + 9);
				affectedNodes.addAll(nodes);

				// add nodes matching specified stati to the node IDs that are to handle
				for (NodeState nodeState : nodeStates)
				{
					int[] nodesInState = instance.getNodesInState(nodeState);
					for (int i : nodesInState)
					{
						affectedNodes.add(i);
					}
				}

				// for every given or state specified node
				for (int affectedNodeID : affectedNodes)
				{
					Node affectedNode = template.getNode(affectedNodeID);

					// omit start and end event
					if (affectedNode.getID() == template.getStartNode().getID()
							|| affectedNode.getID() == template.getEndNode().getID())
					{
						continue;
					}

					// get the reference to the EBP of the instantiated node and remove or suppress the
					// associated activity
					ExecutableBusinessProcess ebp = affectedNode.getExecutableBusinessProcess();
					EBPType ebpType = ProcessModelTools.getEBPType(ebp);
					// The current iteration is part of the activity reference, so only the
					// activity of the node's latest loop run is addressed.
					int nodeIteration = instance.getNodeIteration(affectedNodeID);

					EBPInstanceReference ebpIR = executionManager.getProcessModelFactory()
							.createEBPInstanceReference(ebpType, instId, instance.getLogID(),
									instance.getBaseTemplateID(), affectedNodeID, nodeIteration, getURIs());

					Set<WorklistNotification> wlManagers = this.getWorklistManagers();
					for (WorklistNotification worklistManager : wlManagers)
					{
						// Rechecks the live set so a manager removed after the snapshot was taken
						// is not notified; the same pattern is used in every notification method
						// below.
						if (worklistManagers.contains(worklistManager))
						{
							if (suppressOnly)
							{
								worklistManager.suppressActivity(ebpIR, false);
							}
							else
							{
								worklistManager.removeActivity(ebpIR);
							}
						}
					}

				}
			}
			finally
			{

				// unlock the executable instance
				try
				{
					// A failed unlock throws from the finally block and replaces any exception
					// thrown while notifying managers.
					instanceManager.unlockExecutableInstance(session, instance.getID());
				}
				catch (LockException le)
				{
					String msg = String
							.format("removeActivitiesFromWorklist: Cannot unlock the instance '%1$s' for execution. Another method may have unlocked it.",
									instance.getID());
					logger.log(Level.SEVERE, msg, le);
					throw new InternalServiceException(msg, le);
				}

			}

		}
		finally
		{
			super.sessionFinished(session);
		}
	}

	@Override
	public void addActivity(SessionToken session, ExecutableBusinessProcessInstance ebpInst,
			NodeState state, boolean suppressed, EBPInstanceReference activity, String sar)
	{
		super.sessionActive(session);
		try
		{
			Set<WorklistNotification> wlManagers = this.getWorklistManagers();
			for (WorklistNotification worklistManager : wlManagers)
			{
				if (worklistManagers.contains(worklistManager))
				{
					worklistManager.addActivity(ebpInst, state, suppressed, activity, sar, false);
				}
			}

		}
		finally
		{
			super.sessionFinished(session);
		}

	}

	@Override
	public void addAndAssignActivity(SessionToken session, ExecutableBusinessProcessInstance ebpInst,
			NodeState state, boolean suppressed, EBPInstanceReference activity, String sar,
			QualifiedAgent agent)
	{
		super.sessionActive(session);
		try
		{
			Set<WorklistNotification> wlManagers = this.getWorklistManagers();
			for (WorklistNotification worklistManager : wlManagers)
			{
				if (worklistManagers.contains(worklistManager))
				{
					worklistManager.addAndAssignActivity(ebpInst, state, suppressed, activity, sar, agent, false);
				}

			}
		}
		finally
		{
			super.sessionFinished(session);
		}
	}

	@Override
	public void assignAndUpdateActivity(SessionToken session, EBPInstanceReference activity, NodeState state,
			QualifiedAgent agent)
	{
		super.sessionActive(session);
		try
		{

			Set<WorklistNotification> wlManagers = this.getWorklistManagers();
			for (WorklistNotification worklistManager : wlManagers)
			{
				if (worklistManagers.contains(worklistManager))
				{
					worklistManager.assignAndUpdateActivity(activity, state, agent);
				}
			}
		}
		finally
		{
			super.sessionFinished(session);
		}
	}

	@Override
	public void removeActivity(SessionToken session, EBPInstanceReference activity)
	{
		super.sessionActive(session);
		try
		{
			Set<WorklistNotification> wlManagers = this.getWorklistManagers();

			for (WorklistNotification worklistManager : wlManagers)
			{
				if (worklistManagers.contains(worklistManager))
				{
					worklistManager.removeActivity(activity);
				}
			}
		}
		finally
		{
			super.sessionFinished(session);
		}
	}

	@Override
	public void updateActivityState(SessionToken session, EBPInstanceReference activity, NodeState state)
	{
		super.sessionActive(session);
		try
		{
			Set<WorklistNotification> wlManagers = this.getWorklistManagers();
			for (WorklistNotification worklistManager : wlManagers)
			{
				if (worklistManagers.contains(worklistManager))
				{

					worklistManager.updateActivityState(activity, state);
				}
			}
		}
		finally
		{
			super.sessionFinished(session);
		}
	}

	@Override
	public void removeAllActivities(SessionToken session)
	{
		super.sessionActive(session);
		try
		{
			Set<WorklistNotification> wlManagers = this.getWorklistManagers();
			for (WorklistNotification worklistManager : wlManagers)
			{
				if (worklistManagers.contains(worklistManager))
				{
					worklistManager.removeAllActivities();
				}
			}
		}
		finally
		{
			super.sessionFinished(session);
		}
	}

	@Override
	public void enquireActivity(SessionToken session, EBPInstanceReference activity, Enquiry enquiry)
	{
		super.sessionActive(session);
		try
		{

			Set<WorklistNotification> wlManagers = this.getWorklistManagers();
			for (WorklistNotification worklistManager : wlManagers)
			{
				if (worklistManagers.contains(worklistManager))
				{
					worklistManager.enquireActivity(activity, enquiry, false);
				}
			}
		}
		finally
		{
			super.sessionFinished(session);
		}
	}

	@Override
	public void replyActivity(SessionToken session, EBPInstanceReference activity, Enquiry enquiry)
	{
		super.sessionActive(session);
		try
		{
			Set<WorklistNotification> wlManagers = this.getWorklistManagers();
			for (WorklistNotification worklistManager : wlManagers)
			{
				if (worklistManagers.contains(worklistManager))
				{
					worklistManager.replyEnquiry(activity, enquiry, false);
				}
			}
		}
		finally
		{
			super.sessionFinished(session);
		}
	}

	@Override
	public void suppressActivity(SessionToken session, EBPInstanceReference activity)
	{
		super.sessionActive(session);
		try
		{
			Set<WorklistNotification> wlManagers = this.getWorklistManagers();
			for (WorklistNotification worklistManager : wlManagers)
			{
				if (worklistManagers.contains(worklistManager))
				{
					worklistManager.suppressActivity(activity, false);
				}
			}
		}
		finally
		{
			super.sessionFinished(session);
		}
	}

	@Override
	public void suppressActivities(SessionToken session, UUID instanceId, Collection<Integer> nodes,
			NodeState... nodeStates)
	{
		deactivateInWlm(session, true, instanceId, nodes, nodeStates);
	}

	@Override
	public void promoteActivity(SessionToken session, NodeState state,
			EBPInstanceReference ebpInstanceReference, String staffAssignmentRule, QualifiedAgent agent)
	{
		super.sessionActive(session);
		try
		{
			Set<WorklistNotification> wlManagers = this.getWorklistManagers();
			for (WorklistNotification worklistManager : wlManagers)
			{
				if (worklistManagers.contains(worklistManager))
				{
					worklistManager.promoteActivity(ebpInstanceReference, state, staffAssignmentRule, agent);
				}
			}
		}
		finally
		{
			super.sessionFinished(session);
		}
	}

	@Override
	public boolean isOnWorklist(SessionToken session, EBPInstanceReference activity, QualifiedAgent agent)
	{
		super.sessionActive(session);
		try
		{
			boolean ret = false;
			Set<WorklistNotification> wlManagers = this.getWorklistManagers();
			for (WorklistNotification worklistManager : wlManagers)
			{
				if (worklistManagers.contains(worklistManager))
				{
					// Returns as soon as one manager reports the activity; an activity counts as
					// on the worklist if any manager has it.
					ret |= worklistManager.isOnWorklist(session, activity, agent);
					if (ret)
					{
						return ret;
					}
				}
			}
			return ret;
		}
		finally
		{
			super.sessionFinished(session);
		}
	}

}
