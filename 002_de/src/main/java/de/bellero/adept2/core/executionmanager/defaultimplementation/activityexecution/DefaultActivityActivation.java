package de.bellero.adept2.core.executionmanager.defaultimplementation.activityexecution;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.base.sessionmanagement.SignedSecurityToken;
import de.bellero.adept2.core.datamanager.ProcessAwareAccess;
import de.bellero.adept2.core.executionmanager.defaultimplementation.DefaultExecutionManager;
import de.bellero.adept2.core.executionmanager.defaultimplementation.ParameterRefResolver;
import de.bellero.adept2.core.executionmanager.defaultimplementation.components.ADEPT2DefaultComponentFactory;
import de.bellero.adept2.core.executionmanager.defaultimplementation.worklistinteraction.WorklistAccess;
import de.bellero.adept2.core.executionmanager.instanceexecution.InstanceNotificationManager;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistory;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.core.runtimemanager.RuntimeManager;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.datamanagement.InputDataContainer;
import de.bellero.adept2.model.execution.AgentUnknownException;
import de.bellero.adept2.model.execution.ExecutableBusinessProcessInstance;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.execution.InvalidRuntimeManagerException;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.execution.WrongAgentException;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.threading.Adept2ThreadFactory;
import de.bellero.adept2.util.threading.ExecutorTools;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;

/**
 * Default implementation of the {@link ActivityActivation}.
 */
public class DefaultActivityActivation extends AbstractSubService<DefaultExecutionManager> implements ActivityActivation {
	/*
	 * Technical Information regarding automatically started activities:
	 * 
	 * When an activity is activated we check whether we can and should start it
	 * automatically (tryAutoStart(...)).
	 * 
	 * If we should start this activity directly by our own, we use the stored
	 * session token for creating a new session for starting the activity.
	 * 
	 * If the runtime manager wants to be notified instead, an auto start
	 * notification is sent.
	 */

	protected final int corePoolSize;

	protected final int maxPoolSize;

	protected ExecutorService executorService;

	protected final DefaultExecutionManager executionManager;

	protected final StartEndNodeHandling startEndNodeHandling;

	protected final WorklistAccess worklistAccess;

	protected final InstanceNotificationManager instanceNotification;

	/**
	 * Constructs a new activity activation component.
	 * 
	 * @param executionManager
	 *            the corresponding execution manager
	 * @param startEndNodeHandling
	 *            provides operations for dealing with start/end activities
	 * @param worklistAccess
	 *            provides access to the worklist
	 * @param instanceNotification
	 *            provides methods for notifying the user being responsible for
	 *            an instance about incidental events (e.g., auto start)
	 * @param corePoolSize
	 *            the core thread pool size for auto starting activities
	 * @param maxPoolSize
	 *            the maximum thread pool size for auto starting activities
	 */
	public DefaultActivityActivation(DefaultExecutionManager executionManager, StartEndNodeHandling startEndNodeHandling,
			WorklistAccess worklistAccess, InstanceNotificationManager instanceNotification, int corePoolSize,
			int maxPoolSize) {
		// Declares the services this component requires; it depends on no optional services.
		super(new String[] { "ProcessManager", "DataManager", "LogManager",
				"UpdateManager" }, new String[] {}, executionManager);

		this.executionManager = executionManager;
		this.startEndNodeHandling = startEndNodeHandling;
		this.worklistAccess = worklistAccess;
		this.instanceNotification = instanceNotification;

		this.corePoolSize = corePoolSize;
		this.maxPoolSize = maxPoolSize;
	}

	@Override
	public void init() throws AbortServiceException {
		super.init();
		// The executor exists only after init, so shutdown and auto starts must not run before
		// init.
		this.executorService = ExecutorTools.createCachedExecutor(corePoolSize, maxPoolSize, true,
				new Adept2ThreadFactory("AutoStartActivities", 3, logger));
	}

	@Override
	public void shutdown(boolean emergency) {
		// An emergency shutdown interrupts running auto starts; a normal one lets queued and
		// running auto starts complete. Both wait for termination afterwards.
		if (emergency) {
			this.executorService.shutdownNow();
		} else {
			this.executorService.shutdown();
		}

		ExecutorTools.awaitTermination(executorService);
	}

	@Override
	public void activateActivity(SessionToken pSession, ExecutableInstance instance, EBPInstanceReference activity)
			throws InvalidActivityStateException, InvalidInstanceStateException {
		// Marks the parent session active for the whole activation; the finally block below ends
		// it even if a check throws.
		super.sessionActive(pSession);
		try {
			// check for valid EBPInstanceReference
			ActivityExecutionTools.checkEBPInstanceReference(activity, executionManager.getMergedUris(), instance);

			// check activity state
			ActivityExecutionTools.checkActivityForActivation(instance, activity, logger);

			// Get data context and node data container only once.
			SessionToken session = executionManager.subSession(pSession);
			// The instance must be running; otherwise the check throws before any data or worklist
			// entry is touched.
			InstanceStatus instanceStatus = getInstanceManager().getInstanceStatus(session, activity.getInstanceID());
			ActivityExecutionTools.checkIsInstanceRunning(instanceStatus, "Activation", activity.getNodeID(),
					activity.getInstanceID(), logger);

			ProcessAwareAccess paa = executionManager.getResolvedDataManager(session, instance.getID())
					.getProcessAwareAccess();
			ParameterDataContext dataContext = paa.getPublicDataContext(session, instance, activity.getNodeID());

			// A fresh sub session is derived from the parent before each further call, here and in
			// the following steps, instead of reusing the previous one.
			session = executionManager.subSession(pSession);
			InputDataContainer nodeDataContainer = paa.getNodeDataContainer(session, instance, activity.getNodeID());

			// create EBPInstance that is added to the worklist
			ExecutableBusinessProcessInstance ebpInstance = ActivityExecutionTools.setUpEBPInstance(session,
					activity, instance, getComponentFactory(), getExecutionFactory(), dataContext, nodeDataContainer,
					executionManager.getPluginRegistry(), executionManager.getFormatterFactory());

			session = executionManager.subSession(pSession);
			Node node = instance.getTemplate().getNode(activity.getNodeID());
			// Proxy resolving parameter references of the node against the node data container, so
			// the staff assignment rule handed to the worklist is the resolved one.
			Node resolvingNode = ParameterRefResolver.getProxy(node, Node.class, nodeDataContainer, session,
					executionManager.getPluginRegistry(), executionManager.getFormatterFactory());

			// no virtual nodes:
			if (instance.getTemplate().getStartNode().getID() != activity.getNodeID()
					&& instance.getTemplate().getEndNode().getID() != activity.getNodeID()) {

				// add to worklist
				session = executionManager.subSession(pSession);
				worklistAccess.addActivity(session, ebpInstance, ProcessConstants.NodeState.NS_ACTIVATED, false, activity,
						resolvingNode.getStaffAssignmentRule());

				// log activation
				session = executionManager.subSession(pSession);
				long timestamp = System.currentTimeMillis();
				// A failed history write is only logged, so the activation remains effective even
				// though the history lacks this entry.
				try {
					getExecutionHistory(session, instance.getID()).getWriteAccess().logNodeActivated(session, timestamp,
							instance, activity.getNodeID(), activity.getNodeIteration());
				} catch (DataSourceException ex) {
					String msg = "The node activation could not be logged to the execution history! "
							+ "[Timestamp(%s), Instance(%s), Node(%s), Iteration(%s), StateChange(%s)";
					msg = String.format(msg, timestamp, instance.getID(), activity.getNodeID(),
							activity.getNodeIteration(), ExecutionHistory.StateChange.NODE_ACTIVATED);
					logger.log(Level.SEVERE, msg, ex);
				}
			}

			// perform update handler
			session = executionManager.subSession(pSession);
			// Runs for every activated node, including start and end nodes, before the auto start
			// attempt.
			activityIsActivated(session, instance, activity);
			// Gets the parent session rather than a sub session; tryAutoStart marks it active
			// itself and derives its own sessions.
			tryAutoStart(pSession, instance, activity);
		} finally {
			super.sessionFinished(pSession);
		}
	}

	/** Performs all operations necessary after activating an activity */
	private void activityIsActivated(SessionToken pSession, ExecutableInstance instance,
			EBPInstanceReference activity) {
		SessionToken session = executionManager.subSession(pSession);

		ProcessConstants.NodeType nodeType = instance.getTemplate().getNodeType(activity.getNodeID());
		// Only end flow nodes need the extra end node handling; all node types get the state
		// change event.
		if (nodeType.equals(ProcessConstants.NodeType.NT_ENDFLOW)) {
			startEndNodeHandling.endActivityIsActivated(session, activity);
		}

		session = executionManager.subSession(pSession);
		// trigger state change event
		ActivityExecutionTools.fireActivityStateChanged(getUpdateManager(session), activity, instance,
				ProcessConstants.NodeState.NS_ACTIVATED, logger);
	}

	/**
	 * Checks whether the given activity can be started automatically and
	 * triggers autostart in that case.
	 * 
	 * @param pSession
	 *            the current parent session
	 * @param instance
	 *            the instance.
	 * @param activity
	 *            the activity to autostart
	 */
	protected void tryAutoStart(SessionToken pSession, ExecutableInstance instance, EBPInstanceReference activity) {
		// Every path, including the early ones without auto start data, ends the session in the
		// finally block.
		super.sessionActive(pSession);
		try {
			int nodeID = activity.getNodeID();

			boolean autoStartEnabled = false;
			String secTokenString = null;
			URI[] runtimeManagerURIs = null;
			String timeString = null;

			// first check, whether the node has an auto start flag
			autoStartEnabled = instance.getTemplate().getNode(nodeID).isAutoStartEnabled();

			String msg, key;
			// if there is an auto start flag, it must be enabled.
			// so if the following variables are not set, we do not auto start
			// the activity.
			if (autoStartEnabled) {
				msg = "Found autostart flag for activity '%s'. Trying to start it automatically.";
				msg = String.format(msg, activity);
				logger.info(msg);

				String keyTempl = "%s.%s";
				key = String.format(keyTempl, "AutoStartUserData", nodeID);
				secTokenString = instance.getUserAttributeValue(key);
				// The serialised token is removed from the instance as soon as it is read, so it
				// can be used for at most one auto start attempt; the time attribute is only read
				// and stays in place.
				instance.removeUserAttributeValue(key);

				runtimeManagerURIs = instance.getAssignedRuntimeManager(nodeID);

				key = String.format(keyTempl, "AutoStartTime", nodeID);
				timeString = instance.getUserAttributeValue(key);

				msg = "Removed data needed for autostarting activity '%s'. Storing instance.";
				msg = String.format(msg, activity);
				logger.fine(msg);
			}

			// without a termination time we cannot auto start that activity
			// and we do not have to notify the user about that auto start
			if (null != timeString && 0 < timeString.length()) {
				boolean notify = true;

				try {
					long terminationTime = Long.parseLong(timeString);
					boolean rtmResolved = false;

					// now check whether the RTM may be informed on being
					// started automatically

					QualifiedAgent agent = instance.getPerformingAgent(nodeID);

					// Pushing the start directly needs both the stored token and the assigned
					// runtime managers; without either, notify stays true and the pending auto
					// start is only notified.
					if (null != secTokenString && null != runtimeManagerURIs) {
						SignedSecurityToken secToken = null;

						try {
							secToken = executionManager.deserialiseSecurityToken(secTokenString);
						} catch (ClassNotFoundException | IOException e) {
							msg = "Cannot start '%s' automatically since the security token cannot deserialised.Aborted autostarting.";
							msg = String.format(msg, activity);
							logger.info(msg);
						}

						if (secToken != null) {
							try {

								// get one of the assigned RTMs
								RuntimeManager rtMgr = null;
								try {
									// rtmResolved records whether an assigned runtime manager
									// could be reached; it is passed along with the notification.
									rtMgr = executionManager.getRuntimeManager(pSession, runtimeManagerURIs);
									rtmResolved = true;
								} catch (ServiceNotKnownException snke) {
									if (logger.isLoggable(Level.INFO)) {
										msg = "Cannot get the runtime manager '%s' for checking "
												+ "whether it prefers a notification instead of a pushed auto start for '%s'. Notifying autostart instead.";
										msg = String.format(msg, Arrays.toString(runtimeManagerURIs), activity);
										logger.log(Level.INFO, msg, snke);
									}
								} catch (IllegalArgumentException iae) {
									if (logger.isLoggable(Level.INFO)) {
										msg = "Cannot get the runtime manager '%s' for checking "
												+ "whether it prefers a notification instead of a pushed auto start for '%s'. Notifying autostart instead.";
										msg = String.format(msg, Arrays.toString(runtimeManagerURIs), activity);
										logger.log(Level.INFO, msg, iae);
									}
								}

								if (null != rtMgr) {
									// check whether the RTM prefers to be
									// notified instead of directly autostarting
									// the activity
									if (!rtMgr.preferAutoStartNotification()) {

										// auto start should happen within the
										// time threshold -> if the activity was
										// considered for automatic start but
										// was not started in time, we have to
										// notify the RTM instead

										if (terminationTime + executionManager.getAutoStartDelay() >= System
												.currentTimeMillis()) {

											activity.setRuntimeManagerURIs(runtimeManagerURIs);
											Map<String, String> asMap = Collections.singletonMap(
													"AutoStartTime", timeString);
											final SessionToken startSession = executionManager
													.newSubstituteSession(pSession, secToken, asMap);

											// privilege the parent session for
											// the auto start session
											super.privilegeSession(pSession, startSession);
											// The start runs asynchronously, so every failure
											// (wrong state, other agent, unknown agent, runtime
											// exception) can only be logged here and never reaches
											// the caller of activateActivity.
											executorService.execute(new Runnable() {
												@Override
												public void run() {
													try {
														executionManager.getActivityStarting().startActivity(
																startSession, activity,
																ProcessConstants.ExecutionMode.PRODUCTION);
													} catch (InvalidRuntimeManagerException irme) {
														String msg = "Cannot start '%s' automatically "
																+ "since the activity has no valid runtime manager assigned. Aborted autostarting.";
														msg = String.format(msg, activity);
														logger.log(Level.INFO, msg, irme);
													} catch (InvalidActivityStateException iase) {
														String msg = "Cannot start '%s' automatically "
																+ "since the activity has the wrong state. "
																+ "Maybe another user has already started it. Aborted autostarting.";
														msg = String.format(msg, activity);
														logger.log(Level.INFO, msg, iase);
													} catch (InvalidInstanceStateException iise) {
														String msg = "Cannot start '%s' automatically "
																+ "since the corresponding instance is in the wrong state. Aborted autostarting.";
														msg = String.format(msg, activity);
														logger.log(Level.INFO, msg, iise);
													} catch (WrongAgentException wae) {
														String msg = "Cannot start '%s' automatically "
																+ "since the activity has been selected by another agent. "
																+ "Aborted autostarting.";
														msg = String.format(msg, activity);
														logger.log(Level.INFO, msg, wae);
													} catch (AgentUnknownException aue) {
														String msg = "Cannot start '%s' automatically "
																+ "since the runtime manager '%s' does not know "
																+ "the agent '%s'. Maybe the agent has already logged off. "
																+ "Aborted autostarting.";
														msg = String.format(msg, activity,
																Arrays.toString(aue.getRuntimeManagerURIs()),
																aue.getAgent());
														logger.log(Level.INFO, msg, aue);
													} catch (RuntimeException re) {
														String msg = "Cannot start '%s' automatically "
																+ "due to a runtime exception. Aborted autostarting.";
														msg = String.format(msg, activity);
														logger.log(Level.INFO, msg, re);
													}
												}
											});
											// Cleared only after the start has been queued;
											// queuing does not mean the start succeeded, so a
											// start failing later produces no notification either.
											notify = false;
										}
									} else if (logger.isLoggable(Level.FINE)) {
										msg = "Runtime manager '%s' prefers to be notified "
												+ "about autostarting '%s' instead of autostarting it directly.";
										msg = String.format(msg, Arrays.toString(runtimeManagerURIs), activity);
										logger.fine(msg);
									}
								}
							} catch (NumberFormatException nfe) {
								msg = "Cannot parse the termination time of the preceding node for autostarting '%s'. Aborted autostarting.";
								msg = String.format(msg, activity);
								logger.log(Level.INFO, msg, nfe);
								notify = false;
							} catch (SecurityTokenIntegrityException stie) {
								msg = "Cannot get a new session token needed for auto starting '%s'. Notifying autostart instead.";
								msg = String.format(msg, activity);
								logger.log(Level.INFO, msg, stie);
							}
						} else {
							msg = "Cannot decode the stored session token for autostarting '%s'. Notifying autostart instead..";
							msg = String.format(msg, activity);
							logger.info(msg);
						}
					}

					if (notify) {
						// notify interested parties that the activity should
						// be auto started
						instanceNotification.instanceAutoStartPending(pSession, activity, terminationTime, agent,
								runtimeManagerURIs, rtmResolved);
					}
				} catch (NumberFormatException nfe) {
					if (logger.isLoggable(Level.WARNING)) {
						msg = "Cannot parse the termination time of the preceding node for autostarting '%s'. Aborted autostarting.";
						msg = String.format(msg, activity);

						logger.log(Level.WARNING, msg, nfe);
					}
				}
			} else {
				if (autoStartEnabled) {
					StringBuilder missing = new StringBuilder("Missing data: ");
					if (secTokenString == null) {
						missing.append("UserData, ");
					}
					if (runtimeManagerURIs == null) {
						missing.append("RuntimeManagerURIs, ");
					}
					if (timeString == null) {
						missing.append("Termination time of preceding node, ");
					}
					// Drops the trailing ", " of the last appended item. This branch also runs
					// when only the time is missing, so at least one item is always appended and
					// the deletion stays within bounds.
					missing.delete(missing.length() - 2, missing.length());

					msg = "Did not have all data for autostarting activity '%s'. %s.";
					msg = String.format(msg, activity, missing);
					logger.info(msg);
				}
			}
		} finally {
			super.sessionFinished(pSession);
		}
	}

	/** Gets the auto configured component factory. */
	protected ADEPT2DefaultComponentFactory getComponentFactory() {
		return executionManager.getADEPT2DefaultComponentFactory();
	}

	/** Gets the auto configured execution factory. */
	protected ExecutionFactory getExecutionFactory() {
		return executionManager.getExecutionFactory();
	}

	/** Gets the execution history of the given instance. */
	protected ExecutionHistory getExecutionHistory(SessionToken pSession, UUID instanceID) {
		return executionManager.getExecutionHistory(pSession, instanceID);
	}

	/** Gets the update handler. */
	protected UpdateManager getUpdateManager(SessionToken pSession) {
		return executionManager.getUpdateManager(pSession);
	}

	/** Gets the instance manager. */
	protected InstanceManager getInstanceManager() {
		return executionManager.getProcessManager().getInstanceManager();
	}
}
