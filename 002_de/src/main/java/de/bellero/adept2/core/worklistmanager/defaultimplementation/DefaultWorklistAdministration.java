/*
 * Answers administrative read requests on worklists and their items, and schedules the
 * asynchronous redistribution and reassessment of worklist items. Each public method marks the
 * caller's session active, works against the worklist and item storage reached through the
 * manager, and releases the session in a finally block. Storage failures are rethrown as
 * InternalServiceException. Redistribution requests wrap a nested AbstractRedistributeItems
 * subclass in a Runnable and hand it to the executor built in init, so init must run before any
 * redistribute or reassess call, and shutdown drains that executor. Each runnable scans every
 * stored item ID, keeps the items its select accepts, then locks, redistributes, stores and
 * unlocks each one in a fresh child session.
 */
package de.bellero.adept2.core.worklistmanager.defaultimplementation;

import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.worklistmanager.ReconnectionFailedException;
import de.bellero.adept2.core.worklistmanager.WorklistAdministration;
import de.bellero.adept2.core.worklistmanager.storage.WorklistItemStorage;
import de.bellero.adept2.core.worklistmanager.storage.WorklistStorage;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.globals.WorklistConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.worklistmodel.ActivityReference;
import de.bellero.adept2.model.worklistmodel.AdministrativeWorklistItem;
import de.bellero.adept2.model.worklistmodel.IncrementalWorklist;
import de.bellero.adept2.model.worklistmodel.InternalWorklist;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItem;
import de.bellero.adept2.model.worklistmodel.InvalidWorklistItemStateException;
import de.bellero.adept2.model.worklistmodel.Worklist;
import de.bellero.adept2.model.worklistmodel.WorklistModelFactory;
import de.bellero.adept2.model.worklistmodel.WorklistRevision;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.threading.Adept2ThreadFactory;
import de.bellero.adept2.util.threading.ExecutorTools;
import de.bellero.adept2.util.threading.executor.ObjectOneWorkExecutor;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.commons.configuration2.Configuration;

/**
 * Default implementation of the WorklistAdministration subservice.
 */
public class DefaultWorklistAdministration extends AbstractSubService<AbstractWorklistManager> implements WorklistAdministration {

	/** key for a config parameter to set the maximum number of core threads for the re-distribution service **/
	protected static final String CFG_REDISTRIBUTION_CORE_THREAD_COUNT = "RedistributionCoreThreadCount";

	/** key for a config parameter to enable/disable the redistribution of TLP instance references **/
	protected static final String CFG_REDISTRIBUTE_TLP_INSTANCE_REFERENCES = "RedistributeTLPInstanceReferences";

	/** how many core threads are used when (re-)distributing worklist items */
	private final int REDISTRIBUTION_CORE_THREAD_COUNT;

	/** determines if TLP instance references are redistributed or not */
	private final boolean REDISTRIBUTE_TLP_INSTANCE_REFERENCES;

	/**
	 * Executor service to asynchronously redistribute the worklist items.
	 */
	protected ObjectOneWorkExecutor<String> executorService;

	/**
	 * Creates a new DefaultWorklistAdministration
	 * 
	 * @param config
	 *            the configuration
	 * @param wlm
	 *            the worklist manager
	 */
	public DefaultWorklistAdministration(Configuration config, AbstractWorklistManager wlm) {
		// Hands the manager to the base subservice; every method below reaches the manager through
		// the inherited service field.
		super(wlm);

		// Both settings are read once here with Commons Configuration's primitive getters, which
		// throw when a key is absent, so both keys are required and later configuration changes
		// have no effect on this instance.
		REDISTRIBUTION_CORE_THREAD_COUNT = config.getInt(CFG_REDISTRIBUTION_CORE_THREAD_COUNT);
		REDISTRIBUTE_TLP_INSTANCE_REFERENCES = config.getBoolean(CFG_REDISTRIBUTE_TLP_INSTANCE_REFERENCES);
	}

	@Override
	public void init() {
		// The thread factory gets the logger of ObjectOneWorkExecutor and names its threads for
		// redistribution work, so worker output is grouped under the executor class.
		Logger tfLogger = service.getClassSpecificJulLogger(ObjectOneWorkExecutor.class);
		Adept2ThreadFactory tf = new Adept2ThreadFactory("RedistributeWLItems", tfLogger);
		// The configured count is passed as both thread-count arguments. Until this runs,
		// executorService is null and every redistribute or reassess call would fail.
		executorService = new ObjectOneWorkExecutor<>(false, REDISTRIBUTION_CORE_THREAD_COUNT, REDISTRIBUTION_CORE_THREAD_COUNT, true,
				tf);

	}

	@Override
	public void shutdown(boolean emergencyShutdown) {
		// An emergency shutdown uses shutdownNow. The run loops poll Thread.interrupted between
		// items, so an interrupted worker stops its scan before it takes the next item.
		if (emergencyShutdown) {
			executorService.shutdownNow();
		} else {
			executorService.shutdown();
		}
		// In both branches the call waits, through ExecutorTools, for the executor to finish
		// before returning.
		ExecutorTools.awaitTermination(executorService);
	}

	@Override
	public Worklist<AdministrativeWorklistItem> getInternalWorklist(SessionToken token, UUID instanceID) {
		// A null filter keeps every item, because the list builders only test items when a filter
		// is given.
		return getInternalWorklist(token, instanceID, null);
	}

	@Override
	public IncrementalWorklist<AdministrativeWorklistItem> getInternalWorklistIncrementally(SessionToken token, UUID instanceID,
			boolean returnModified, boolean returnDeleted) {

		// A null filter keeps every item, and the two flags are passed through unchanged to the
		// incremental builder.
		return getInternalWorklistIncrementally(token, instanceID, null, returnModified, returnDeleted);
	}

	@Override
	public Worklist<AdministrativeWorklistItem> getInternalWorklist(SessionToken token, UUID instanceID, Filter filter) {
		// Every public method follows the same bracket: sessionActive first, then sessionFinished
		// in a finally block, so the session is released even when the lookup throws.
		sessionActive(token);

		try {
			// An unknown worklist ID raises IllegalArgumentException inside the builder; it is not
			// a DataSourceException, so it reaches the caller unwrapped.
			return createAdministrativeWorklist(instanceID, filter);
		} catch (DataSourceException dse) {
			throw new InternalServiceException("Could not retrieve Worklist due to a DataSource Exception!", dse);
		} finally {
			sessionFinished(token);
		}
	}

	@Override
	public IncrementalWorklist<AdministrativeWorklistItem> getInternalWorklistIncrementally(SessionToken token, UUID worklistId,
			Filter filter, boolean returnModified, boolean returnDeleted) {

		sessionActive(token);

		try {
			return createAdministrativeWorklistIncrementally(worklistId, filter, returnModified, returnDeleted);
		} catch (DataSourceException dse) {
			String msg = "Could not retrieve incremental worklist due to a DataSource Exception!";
			throw new InternalServiceException(msg, dse);
		} finally {
			sessionFinished(token);
		}
	}

	@Override
	public Worklist<AdministrativeWorklistItem> getGlobalWorklist(SessionToken token) {
		// A null filter keeps every item.
		return getGlobalWorklist(token, null);
	}

	@Override
	public IncrementalWorklist<AdministrativeWorklistItem> getGlobalWorklistIncrementally(SessionToken token, boolean returnModified,
			boolean returnDeleted) {

		// A null filter keeps every item, and the two flags are passed through unchanged.
		return getGlobalWorklistIncrementally(token, null, returnModified, returnDeleted);
	}

	@Override
	public Worklist<AdministrativeWorklistItem> getGlobalWorklist(SessionToken token, Filter filter) {
		// The session is marked active here and again inside the delegated call. Each level
		// releases only its own mark in its own finally block.
		sessionActive(token);
		try {
			// The global worklist is read through the same path as any internal worklist, using
			// the ID the manager reports for it.
			return getInternalWorklist(token, service.getGlobalWorklistID(), filter);
		} finally {
			sessionFinished(token);
		}
	}

	@Override
	public IncrementalWorklist<AdministrativeWorklistItem> getGlobalWorklistIncrementally(SessionToken token,
			Filter filter, boolean returnModified, boolean returnDeleted) {

		sessionActive(token);
		try {
			// Same nesting as the non-incremental variant: the session is marked active twice, and
			// the ID comes from service.getGlobalWorklistID().
			return getInternalWorklistIncrementally(token, service.getGlobalWorklistID(), filter, returnModified, returnDeleted);
		} finally {
			sessionFinished(token);
		}
	}

	@Override
	public UUID getWorklistID(SessionToken token, QualifiedAgent agent) {
		sessionActive(token);
		try {
			// The agent is passed straight to the worklist storage; only DataSourceException is
			// translated.
			return service.getWorklistStorage().getWorklistID(agent);
		} catch (DataSourceException dse) {
			throw new InternalServiceException("Could not retrieve worklist ID due to a DataSource Exception", dse);
		} finally {
			sessionFinished(token);
		}
	}

	@Override
	public Map<QualifiedAgent, UUID> getWorklistsContaining(SessionToken token, EBPInstanceReference activity) {
		sessionActive(token);

		try {
			try {
				WorklistItemStorage storage = service.getWorklistItemStorage();
				// A null ID means no item exists for this activity, and the method then returns an
				// empty immutable map.
				UUID itemID = storage.getInternalWorklistItemID(activity);

				Map<QualifiedAgent, UUID> ret;
				if (itemID != null) {
					// check if there is such a worklist item
					InternalWorklistItem item = storage.getInternalWorklistItemReadonly(itemID);
					// These are the worklists the item is currently listed on. The loop turns them
					// into a map from owning agent to worklist ID.
					UUID[] worklistIDs = item.getWorklistIDs();
					WorklistStorage wlStorage = service.getWorklistStorage();
					// The map is sized for the worst case, in which every listed worklist
					// contributes one entry.
					ret = new HashMap<>(worklistIDs.length);
					for (UUID id : worklistIDs) {
						// Special worklists, such as the global one, are left out of the result.
						if (service.isSpecialWorklist(id)) {
							continue;
						}
						let:
						{
							// The labeled block lets a worklist that no longer exists be skipped
							// without ending the loop: break let jumps past the put.
							InternalWorklist<InternalWorklistItem> wl = wlStorage.getInternalWorklistReadonly(id);
							if (null == wl) {
								break let;
							}
							// Entries are keyed by agent, so if two listed worklists report the
							// same agent, the later ID overwrites the earlier one.
							ret.put(wl.getAgent(), id);
						}
					}
					// make the map unmodifiable
					ret = Collections.unmodifiableMap(ret);
				} else {
					ret = Collections.<QualifiedAgent, UUID>emptyMap();
				}

				return ret;
			} catch (DataSourceException dse) {
				throw new InternalServiceException("Could not retrieve worklist (item ID) due to a DataSourceException", dse);
			}
		} finally {
			sessionFinished(token);
		}
	}

	@Override
	public boolean isOnWorklist(SessionToken token, EBPInstanceReference activity, QualifiedAgent agent) {
		// Delegates directly to the manager with the token and opens no session bracket of its
		// own.
		return service.isOnWorklist(token, activity, agent);
	}

	@Override
	public AdministrativeWorklistItem getWorklistItem(SessionToken token, EBPInstanceReference activity) {
		sessionActive(token);

		try {
			WorklistItemStorage storage = service.getWorklistItemStorage();
			// The item is found in two steps: first its ID from the activity reference, then a
			// read-only copy by that ID.
			UUID itemID = storage.getInternalWorklistItemID(activity);
			InternalWorklistItem item = storage.getInternalWorklistItemReadonly(itemID);
			WorklistModelFactory wmf = service.getWorklistModelFactory();
			// Every field of the internal item is copied into an administrative item, using the
			// same argument list as the worklist builders below.
			return wmf.createAdministrativeWorklistItem(item.getID(), item.getWorklistIDs(), item.getTitle(),
					item.getDescription(), item.getActivityReference(), item.getIconID(), item.getGroupId(), item.getPriority(),
					item.getEscalationDate(), item.getDueDate(), item.getState(), item.getAssignedAgent(),
					item.getCurrentEscalationLevel(), item.getEscalationHandlingProcedureID(), item.getDistributionHandlingProcedureID(),
					item.getStaffAssignmentRule(), item.getActivationDate(), item.getAssignmentDate(), item.getComplexity(),
					item.getCurrentDelegationLevel(), item.getDelegationHistory(), item.getDelegationHandlingProcedureID(),
					item.getRepliedEnquiry(), item.getEnquiryStack(), item.getProcessType(), item.getProcessTemplateVersion(),
					item.getProcessTemplateName(), item.getProcessInstanceName(), item.getAttachedDataContext(),
					item.getSupportedPlugins(), item.getPluginDatas(), item.getUserAttributes());
		} catch (DataSourceException dse) {
			throw new InternalServiceException("Could not retrieve worklist item due to a DataSourceException.", dse);
		} finally {
			sessionFinished(token);
		}
	}

	@Override
	public void redistributeItems(SessionToken token, final String staffAssignmentRulePrefix) {
		sessionActive(token);
		try {

			String msg = "Asynchronously redistributing worklist items containing staff assignment rule '%s'.";
			// The message is formatted even when FINE is disabled; the redistribution itself runs
			// later on a worker thread.
			logger.fine(String.format(msg, staffAssignmentRulePrefix));
			// Despite the parameter name, SARContainsRedistributeItems selects rules that contain
			// the string anywhere in them. The configured TLP flag decides whether TLP instance
			// references are included.
			Runnable redistributor = new SARContainsRedistributeItems(service, staffAssignmentRulePrefix,
					REDISTRIBUTE_TLP_INSTANCE_REFERENCES);
			// The rule text is passed as the executor key. The call returns right away, so the
			// caller never sees the outcome or any failure of the redistribution.
			executorService.execute(staffAssignmentRulePrefix, redistributor);
		} finally {
			sessionFinished(token);
		}
	}

	@Override
	public void redistributeItemsRegExp(SessionToken token, final String sarRegExp) {
		sessionActive(token);
		try {
			if (logger.isLoggable(Level.FINE)) {
				String msg = "Asynchronously redistributing worklist items matching regular expression '%s'.";
				logger.fine(String.format(msg, sarRegExp));
			}
			// The expression is compiled in this constructor, on the caller's thread, so a
			// malformed pattern throws before anything is submitted; the finally block still
			// releases the session.
			Runnable redistributor = new SarMatchesRedistributeItems(service, sarRegExp, REDISTRIBUTE_TLP_INSTANCE_REFERENCES);
			// The regular expression text is the executor key here, in the same way the rule
			// string is in the contains variant.
			executorService.execute(sarRegExp, redistributor);
		} finally {
			sessionFinished(token);
		}
	}

	@Override
	public void redistributeItems(SessionToken token, Collection<UUID> worklistItemIDs) {
		sessionActive(token);

		try {
			String msg = "Asynchronously redistributing worklist items with the following IDs: %s.";
			// The IDs are joined with ", " only to build the log message.
			logger.fine(String.format(msg, StringTools.join(", ", worklistItemIDs.toArray())));
			// The two-argument constructor always includes TLP instance references, whatever the
			// configured setting.
			Runnable redistributor = new IDListRedistributeItems(service, worklistItemIDs);
			// Submitted with the keyless execute overload, unlike the two rule-based variants
			// above.
			executorService.execute(redistributor);
		} finally {
			sessionFinished(token);
		}
	}

	@Override
	public boolean removeInternalWorklist(SessionToken token, UUID worklistId) {
		sessionActive(token);

		boolean ret = false;
		try {
			WorklistStorage dsm = service.getWorklistStorage();
			// The lock is taken even if no worklist exists for this ID. The inner finally unlocks
			// it in every case.
			InternalWorklist<InternalWorklistItem> worklist = dsm.getAndLockInternalWorklist(token, worklistId);
			try {
				// Only an existing worklist with no items is removed. A missing or non-empty
				// worklist leaves ret false, so the method returns false without an exception.
				if (null != worklist && 0 >= worklist.getWorklistItems().size()) {
					QualifiedAgent agent = worklist.getAgent();
					// A logged-on owner blocks removal. The exception message lists the clients
					// the agent is logged on from.
					if (service.isUserLoggedOn(agent)) {
						// Builds a suffix for the message. For example, two logons with URI arrays
						// [a] and [b] give " at {[a]}, {[b]}.", and an agent with no logon details
						// gives just ".".
						StringBuilder client = new StringBuilder();
						Collection<URI[]> uris = service.getLogonDetails(agent);
						if (null != uris && 0 < uris.size()) {
							client.append(" at ");
							boolean one = false;
							for (URI[] uri : uris) {
								if (null != uri && 0 < uri.length) {
									client.append('{').append(Arrays.toString(uri)).append("}, ");
									one = true;
								}
							}
							if (one) {
								// The last "}, " entry leaves a trailing comma and space. They are
								// removed only if at least one entry was written.
								client.delete(client.length() - 2, client.length()); // remove trailing comma and space
							}
						}
						client.append('.');

						String msg = "Cannot remove worklist '%s', the corresponding agent '%s' is currently logged on%s";
						msg = String.format(msg, worklistId, agent, client.toString());
						throw new IllegalArgumentException(msg);
					}

					// Removal happens while the lock is still held, so no other locker can add
					// items between the emptiness check and the removal.
					dsm.removeInternalWorklist(worklistId);
					ret = true;

					if (logger.isLoggable(Level.FINE)) {
						String msg = "Removed internal worklist %s.";
						logger.fine(String.format(msg, worklistId));
					}
				}
			} finally {
				// Runs on every path, including when the worklist is missing and when the
				// logged-on check throws IllegalArgumentException.
				dsm.unlockInternalWorklist(token, worklistId);
			}
		} catch (LockException le) {
			String msg = "Cannot remove worklist '%s' due to lock problems.";
			msg = String.format(msg, worklistId);
			throw new InternalServiceException(msg, le);
		} catch (DataSourceException dse) {
			String msg = "Cannot remove worklist '%s' due to problems with the data source.";
			msg = String.format(msg, worklistId);
			throw new InternalServiceException(msg, dse);
		} finally {
			sessionFinished(token);
		}

		return ret;
	}

	@Override
	public void reconnectToExecutionManager(SessionToken token) throws ReconnectionFailedException {

		sessionActive(token);
		try {
			// ReconnectionFailedException from the manager passes through unchanged; only the
			// session bracket is added here.
			service.reconnectToExecutionManager(token);
		} finally {
			sessionFinished(token);
		}
	}

	/**
	 * Asychronously (re-)assigns the given worklist items according to the priorities.
	 * 
	 * @param token
	 *            the session token
	 * @param reassessment
	 *            the re-calculated priorities
	 */
	@Override
	public void reassess(SessionToken token, Map<UUID, Map<QualifiedAgent, Integer>> reassessment) {
		sessionActive(token);

		try {
			String msg = "Asynchronously reassessing worklist items with the following IDs: %s.";
			if (logger.isLoggable(Level.FINE)) {
				logger.fine(String.format(msg, reassessment.entrySet()));
			}
			// Each key of the map is a worklist item ID. The worker later removes null-valued
			// entries from the caller's inner maps, so the passed map is changed after this call
			// returns.
			Runnable redistributor = new ReassessItems(service, reassessment);
			// Submitted without a key, just like the ID-list redistribution.
			executorService.execute(redistributor);
		} finally {
			sessionFinished(token);
		}
	}

	/**
	 * Returns all worklist items of the given administrative worklist which match the given filter.
	 * 
	 * @param agent
	 *            the ID of the administrative worklist
	 * @param filter
	 *            the filter
	 */
	private Worklist<AdministrativeWorklistItem> createAdministrativeWorklist(UUID agent, Filter filter) throws DataSourceException {
		// The parameter named agent holds the ID of the worklist to read, not an agent.
		WorklistStorage storage = service.getWorklistStorage();

		InternalWorklist<InternalWorklistItem> worklist = storage.getInternalWorklistReadonly(agent);
		// A missing worklist is reported as an argument error rather than a storage error, so the
		// caller receives IllegalArgumentException.
		if (null == worklist) {
			String msg = "Cannot create administrative worklist '%s'. Either the agent is not in the organisational model or has never been logged on.";
			msg = String.format(msg, agent);
			throw new IllegalArgumentException(msg);
		}

		// create the administrative worklist
		List<AdministrativeWorklistItem> worklistList = new ArrayList<>();

		WorklistModelFactory wmf = service.getWorklistModelFactory();

		for (InternalWorklistItem item : worklist.getWorklistItemsFlat(true)) {

			// apply filter
			if ((filter != null) && !filter.matches(item)) {
				continue;
			}

			// create the administration worklist item
			AdministrativeWorklistItem gi = wmf.createAdministrativeWorklistItem(item.getID(), item.getWorklistIDs(), item.getTitle(),
					item.getDescription(), item.getActivityReference(), item.getIconID(), item.getGroupId(), item.getPriority(),
					item.getEscalationDate(), item.getDueDate(), item.getState(), item.getAssignedAgent(),
					item.getCurrentEscalationLevel(), item.getEscalationHandlingProcedureID(), item.getDistributionHandlingProcedureID(),
					item.getStaffAssignmentRule(), item.getActivationDate(), item.getAssignmentDate(), item.getComplexity(),
					item.getCurrentDelegationLevel(), item.getDelegationHistory(), item.getDelegationHandlingProcedureID(),
					item.getRepliedEnquiry(), item.getEnquiryStack(), item.getProcessType(), item.getProcessTemplateVersion(),
					item.getProcessTemplateName(), item.getProcessInstanceName(), item.getAttachedDataContext(),
					item.getSupportedPlugins(), item.getPluginDatas(), item.getUserAttributes());

			worklistList.add(gi);
		}

		// create and return worklist
		return wmf.createAdministrativeWorklist(agent, worklist.getAgent(), worklistList, worklist.getRevision(),
				worklist.getUserAttributes());
	}

	/**
	 * Returns all worklist items of the given administrative worklist which match the given filter.
	 * 
	 * @param agent
	 *            the ID of the administrative worklist
	 * @param filter
	 *            the filter
	 */
	private IncrementalWorklist<AdministrativeWorklistItem> createAdministrativeWorklistIncrementally(UUID agent,
			Filter filter, boolean returnModified, boolean returnDeleted) throws DataSourceException {

		WorklistStorage storage = service.getWorklistStorage();

		// Apart from the final factory call, this method builds its list in the same way as the
		// non-incremental one above.
		InternalWorklist<InternalWorklistItem> worklist = storage.getInternalWorklistReadonly(agent);
		if (null == worklist) {
			String msg = "Cannot create administrative worklist '%s'. Either the agent is not in the organisational model or has never been logged on.";
			msg = String.format(msg, agent);
			throw new IllegalArgumentException(msg);
		}

		// create the administrative worklist
		List<AdministrativeWorklistItem> worklistList = new ArrayList<>();

		WorklistModelFactory wmf = service.getWorklistModelFactory();

		for (InternalWorklistItem item : worklist.getWorklistItemsFlat(true)) {

			// apply filter
			if ((filter != null) && !filter.matches(item)) {
				continue;
			}

			// create the administration worklist item
			AdministrativeWorklistItem gi = wmf.createAdministrativeWorklistItem(item.getID(), item.getWorklistIDs(), item.getTitle(),
					item.getDescription(), item.getActivityReference(), item.getIconID(), item.getGroupId(), item.getPriority(),
					item.getEscalationDate(), item.getDueDate(), item.getState(), item.getAssignedAgent(),
					item.getCurrentEscalationLevel(), item.getEscalationHandlingProcedureID(), item.getDistributionHandlingProcedureID(),
					item.getStaffAssignmentRule(), item.getActivationDate(), item.getAssignmentDate(), item.getComplexity(),
					item.getCurrentDelegationLevel(), item.getDelegationHistory(), item.getDelegationHandlingProcedureID(),
					item.getRepliedEnquiry(), item.getEnquiryStack(), item.getProcessType(), item.getProcessTemplateVersion(),
					item.getProcessTemplateName(), item.getProcessInstanceName(), item.getAttachedDataContext(),
					item.getSupportedPlugins(), item.getPluginDatas(), item.getUserAttributes());

			worklistList.add(gi);
		}

		// create and return worklist
		WorklistRevision baseRevision = worklist.getRevision();

		// The stored revision is passed as the base together with both flags, and the factory
		// decides how they shape the incremental result.
		return wmf.createWorklistIncrementally(agent, worklist.getAgent(), worklistList, baseRevision, returnModified, returnDeleted,
				worklist.getUserAttributes());
	}

	/**
	 * Redistribute worklist items asynchronously by calling the WorklistManager. Derived classes only decide which worklist items to
	 * redistribute (e.g., by providing an overriding method for {@link #select(InternalWorklistItem)}).
	 */
	static abstract class AbstractRedistributeItems implements Runnable {

		protected final Logger logger;

		protected final AbstractWorklistManager service;

		protected final boolean includeTLPInstanceReferences;

		protected AbstractRedistributeItems(AbstractWorklistManager service, boolean includeTLPInstanceReferences) {
			// The logger is looked up for the concrete subclass, so each selection strategy logs
			// under its own class.
			this.logger = service.getClassSpecificJulLogger(this.getClass());
			this.service = service;
			this.includeTLPInstanceReferences = includeTLPInstanceReferences;
		}

		/**
		 * An implementation should return a string representation of the selection criteria used to filter (potentially) affected worklist
		 * items. For example, this method could return a text such as "activities with the following prefix: AUDIT". This string is used
		 * for logging and exception reports.
		 */
		protected abstract String getFilterDescription();

		/**
		 * An implementation should return true for all worklist items that should be redistributed and false for all other items.
		 * 
		 * @param item
		 *            the worklist item to check
		 * @return whether the worklist item should be redistributed
		 */
		protected abstract boolean select(InternalWorklistItem item);

		/** run an asynchronous (re-)distribution */
		@Override
		public void run() {
			// This session is the parent of the per-item child sessions created in the second
			// loop.
			SessionToken parent = service.getSessionToken();
			// A HashSet removes duplicate IDs, and the second loop then visits the items in hash
			// order rather than storage order.
			Collection<UUID> affectedItems = new HashSet<>();
			String msg = "Filtering all worklist items for redistribution (%s).";
			logger.fine(String.format(msg, getFilterDescription()));
			try {
				WorklistItemStorage itemStorage = service.getWorklistItemStorage();
				// This is a snapshot of all item IDs taken once; items stored after this point are
				// not considered by this run.
				final UUID[] items = itemStorage.getInternalWorklistItems();
				for (UUID itemID : items) {

					// abort if the thread has been interrupted
					if (Thread.interrupted()) {
						msg = "Interrupted while filtering all worklist items for redistribution (%s). Aborting redistribution, no redistribution has occurred yet.";
						logger.info(String.format(msg, getFilterDescription()));
						return;
					}

					InternalWorklistItem item = itemStorage.getInternalWorklistItemReadonly(itemID);
					// An item deleted between the ID listing and this read comes back null and is
					// skipped.
					if (item != null) {
						ActivityReference actRef = item.getActivityReference();
						// skip TLP instance references unless they are configured to be
						// redistributed and always skip activity groups
						if ((!"de.bellero.TLPInstanceReference".equals(actRef.getActivityReferenceType()) || includeTLPInstanceReferences)
								&& !"de.bellero.ActivityGroupReference".equals(actRef.getActivityReferenceType())
								&& select(item)) {
							affectedItems.add(itemID);
						}
					}
				}
				int affectedSize = affectedItems.size();
				msg = "Adding %d worklist items that qualify for redistribution ('%s').";
				logger.fine(String.format(msg, affectedSize, getFilterDescription()));
				// The counter i only advances inside the FINER branch and is used only to number
				// those log lines.
				int i = 1;
				for (UUID itemID : affectedItems) {
					// abort if the thread has been interrupted
					if (Thread.interrupted()) {
						msg = "Interrupted while marking worklist items for redistribution ('%s'). Aborting redistribution. However, some of those items may have been redistributed already.";
						logger.warning(String.format(msg, getFilterDescription()));
						return;
					}
					// Each item gets its own child session of the parent token.
					SessionToken session = service.createChildSession(parent);
					if (logger.isLoggable(Level.FINER)) {
						msg = "Distribute worklist item %s (%d/%d)";
						logger.finer(String.format(msg, itemID, i++, affectedSize));
					}
					// distributeItem catches and logs storage, lock and state errors itself, so
					// one failing item does not stop the rest.
					distributeItem(session, itemID);
				}
			} catch (DataSourceException dse) {
				msg = "Could not retrive worklist items for redistribution ('%s') due to problems with the storage";
				msg = String.format(msg, getFilterDescription());
				throw new InternalServiceException(msg, dse);
			}
		}

		protected void distributeItem(SessionToken token, UUID itemID) {
			WorklistItemStorage itemStorage = service.getWorklistItemStorage();
			try {
				// The item is locked for the whole check, distribution and update sequence. The
				// finally block unlocks it even when the item is null or an exception is thrown.
				InternalWorklistItem item = itemStorage.getAndLockInternalWorklistItem(token, itemID);
				try {
					if (null == item) {
						String msg = "The worklist item %s does no longer exist, skip it.";
						logger.fine(String.format(msg, itemID));
						return;
					}
					// The escalation marker is cleared before redistribution. select accepts
					// delegation level 1 only while this marker is present, so an item that has
					// been redistributed once is not picked again at level 1.
					item.removeUserAttributeValue("EscalatedDueToProblems");
					// Only AVAILABLE, ASSIGNED or SUSPENDED items with no open enquiry and a staff
					// assignment rule are redistributed. AVAILABLE items go through the rule; the
					// others go only to their assigned agent.
					if (((WorklistConstants.WorklistItemState.AVAILABLE == item.getState())
							|| (WorklistConstants.WorklistItemState.ASSIGNED == item.getState())
							|| (WorklistConstants.WorklistItemState.SUSPENDED == item.getState()))
							&& (item.getCurrentEnquiry() == null) && (item.getStaffAssignmentRule() != null)) {
						// if the item is suppressed: temporarily remove the suppressed flag
						if (item.isSuppressed()) {
							// A suppressed item is unsuppressed and marked as about to be
							// suppressed for the duration of the distribution, and it is
							// distributed with false instead of true as the last argument.
							item.setSuppressed(false);
							item.setAboutToBeSuppressed();
							try {
								// redistribute the item
								if (WorklistConstants.WorklistItemState.AVAILABLE == item.getState()) {
									// ... and allow users to see it and perform it
									service.distribute(token, item, item.getStaffAssignmentRule(), false);
								} else {
									// ... and allow the assigned agent (only) to see it and perform it
									service.distributeToWorklists(token, item, Collections.singleton(item.getAssignedAgent()), false);
								}
							} finally {
								// The suppressed flag is restored even if distribution throws, so
								// the stored item keeps its suppression.
								item.setSuppressed(true);
							}
						} else {
							// redistribute the item
							if (WorklistConstants.WorklistItemState.AVAILABLE == item.getState()) {
								// ... to allow users to see it and perform it
								service.distribute(token, item, item.getStaffAssignmentRule(), true);
							} else {
								// ... to allow the assigned agent (only) to see it and perform it
								service.distributeToWorklists(token, item, Collections.singleton(item.getAssignedAgent()), true);
							}
						}
					} else if (item.getStaffAssignmentRule() != null) {
						// An item outside the eligible states, or one with an open enquiry, that
						// still has a rule has its available state removed instead of being
						// redistributed.
						item.removeAvailableState();
					}
					// The item is written back on every non-null path, so the removal of the
					// escalation marker is stored even when nothing was distributed.
					itemStorage.updateInternalWorklistItem(token, item);
				} finally {
					itemStorage.unlockInternalWorklistItem(token, itemID);
				}
			} catch (DataSourceException dse) {
				String msg = "Accessing the worklist storage for locking or distributing the internal worklist item '%s' failed. The worklst item will not be (re-)distributed.";
				logger.log(Level.WARNING, String.format(msg, itemID), dse);
			} catch (LockException le) {
				String msg = "Could not (un-)lock internal internal worklist item '%s' for (re-)distribution. The worklst item will not be (re-)distributed.";
				logger.log(Level.WARNING, String.format(msg, itemID), le);
			} catch (InvalidWorklistItemStateException iwise) {
				String msg = "Could not (re-)distribute internal internal worklist item '%s' since it is in the wrong state. However, the state has been checked before while having the lock. The worklst item will not be (re-)distributed.";
				logger.log(Level.SEVERE, String.format(msg, itemID), iwise);
			}
		}
	}

	/**
	 * Selects all worklist items whose staff assignment rule contains the given string for redistribution.
	 */
	static class SARContainsRedistributeItems extends AbstractRedistributeItems {

		/**
		 * The value is matched anywhere in the rule through contains. For example, "AUDIT" selects
		 * the rule "x AUDIT y".
		 */
		protected final String staffAssignmentRulePrefix;

		protected SARContainsRedistributeItems(AbstractWorklistManager service, String staffAssignmentRulePrefix,
				boolean includeTLPInstanceReferences) {
			super(service, includeTLPInstanceReferences);
			this.staffAssignmentRulePrefix = staffAssignmentRulePrefix;
		}

		@Override
		protected String getFilterDescription() {
			String desc = "staff assignment rule contains '%s'";
			return String.format(desc, staffAssignmentRulePrefix);
		}

		@Override
		protected boolean select(InternalWorklistItem item) {
			// && binds tighter than ||. Level 0 always qualifies, level 1 qualifies only with the
			// EscalatedDueToProblems attribute set, and level 2 or higher never qualifies.
			boolean undelegated = 0 == item.getCurrentDelegationLevel();
			undelegated = undelegated || 1 == item.getCurrentDelegationLevel()
					&& null != item.getUserAttributeValue("EscalatedDueToProblems");
			return undelegated && item.getStaffAssignmentRule() != null
					&& item.getStaffAssignmentRule().contains(staffAssignmentRulePrefix);
		}
	}

	/**
	 * Selects all worklist items whose staff assignment rule matches the given regular expression for redistribution.
	 */
	static class SarMatchesRedistributeItems extends AbstractRedistributeItems {

		protected final Pattern regExp;

		protected SarMatchesRedistributeItems(AbstractWorklistManager service, String sarRegExp, boolean includeTLPInstanceReferences) {
			super(service, includeTLPInstanceReferences);
			// The pattern is compiled once and then reused for every item of the scan.
			this.regExp = Pattern.compile(sarRegExp);
		}

		@Override
		protected String getFilterDescription() {
			String desc = "staff assignment rule matches '%s'";
			return String.format(desc, regExp);
		}

		@Override
		protected boolean select(InternalWorklistItem item) {
			boolean undelegated = 0 == item.getCurrentDelegationLevel();
			undelegated = undelegated || 1 == item.getCurrentDelegationLevel()
					&& null != item.getUserAttributeValue("EscalatedDueToProblems");
			// matches() requires the whole rule to match. For example, "AUD.*" selects "AUDIT",
			// while "AUD" does not.
			return undelegated && item.getStaffAssignmentRule() != null
					&& regExp.matcher(item.getStaffAssignmentRule()).matches();
		}
	}

	/**
	 * Selects all internal worklist items with given IDs for redistribution.
	 */
	static class IDListRedistributeItems extends AbstractRedistributeItems {

		protected final Collection<UUID> worklistItemIDs;

		/**
		 * The only constructor that lets the caller choose the TLP flag; the two-argument
		 * constructor below always passes true.
		 */
		@Deprecated
		protected IDListRedistributeItems(AbstractWorklistManager service, Collection<UUID> worklistItemIDs,
				boolean includeTLPInstanceReferences) {
			super(service, includeTLPInstanceReferences);
			this.worklistItemIDs = worklistItemIDs;
		}

		protected IDListRedistributeItems(AbstractWorklistManager service, Collection<UUID> worklistItemIDs) {
			this(service, worklistItemIDs, true);
		}

		@Override
		protected String getFilterDescription() {
			String desc = "collection of specific worklist items";
			// With no arguments, String.format returns the text unchanged, because the text
			// contains no format specifiers.
			return String.format(desc);
		}

		@Override
		protected boolean select(InternalWorklistItem item) {
			// Selection is a plain membership test on the given IDs. TLP references are kept
			// because the flag is true, and activity groups are still removed by run.
			return worklistItemIDs.contains(item.getID());
		}
	}

	/**
	 * Reassesses the given worklist items before (re-)distribution.
	 */
	static class ReassessItems extends IDListRedistributeItems {

		protected final Map<UUID, Map<QualifiedAgent, Integer>> reassessment;

		protected ReassessItems(AbstractWorklistManager service, Map<UUID, Map<QualifiedAgent, Integer>> reassessment) {
			// The key set of the reassessment map serves as the ID list, so the selected items are
			// exactly the reassessed ones.
			super(service, reassessment.keySet());
			this.reassessment = reassessment;
		}

		@Override
		protected String getFilterDescription() {
			String desc = "collection of specific worklist items";
			return String.format(desc);
		}

		/**
		 * Use the reassessment matrix to reassess the given item. Then delegate to super#distributeItem(SessionToken, UUID).
		 */
		@Override
		protected void distributeItem(SessionToken token, UUID itemID) {
			// Every selected item is a key of the map, so this lookup finds the assessment entry
			// for the item.
			Map<QualifiedAgent, Integer> itemAssessment = reassessment.get(itemID);
			// drop agents without an assessment value
			for (Iterator<Map.Entry<QualifiedAgent, Integer>> iterator = itemAssessment.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry<QualifiedAgent, Integer> entry = iterator.next();
				if (null == entry.getValue()) {
					iterator.remove();
				}
			}
			// The filtered values are placed in the manager's assessment holder for the length of
			// one item's distribution. They are removed in the finally block so that the next item
			// on this worker starts without them.
			service.assessment.set(itemAssessment);
			try {
				super.distributeItem(token, itemID);
			} finally {
				service.assessment.remove();
			}
		}
	}
}
