/*
 * Declares how the objects of the worklist model are built: internal, administrative and client
 * work items, individual settings, delegations, worklists, revisions, updates, update
 * configurations and instance references. Internal items and worklists carry the manager's full
 * records; a client item is one worklist owner's view, and one overload derives it from an
 * internal item plus that owner's settings and substitution origin. Worklists and updates each
 * have an incremental method that wraps a finished object so remote callers fetch its contents
 * piecewise.
 */
package de.bellero.adept2.model.worklistmodel;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.CommonModelFactory;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.globals.WorklistConstants.WorklistItemState;
import de.bellero.adept2.model.globals.WorklistConstants.WorklistItemUpdateType;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;

import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Creates the objects of the worklist model.
 */
public interface WorklistModelFactory extends CommonModelFactory
{
	/**
	 * Parameters mirror InternalWorklistItem: worklistIds are the current worklists,
	 * availableStateWorklistIds the stored state read back by getAvailableStateWorklistIDs,
	 * itemSettings hold one owner's settings each, and substitutionOriginators is keyed by
	 * worklist ID as getSubstitutionOriginators returns it.
	 */
	public InternalWorklistItem createInternalWorklistItem(UUID id, String title, String description,
			ActivityReference activityReference, UUID iconId, UUID groupId, String staffAssignmentRule,
			WorklistItemState state, boolean suppressed, UUID[] worklistIds, UUID[] availableStateWorklistIds,
			Set<IndividualWorklistItemSettings> itemSettings, int priority, long complexity, long activationDate,
			long assignmentDate, QualifiedAgent assignedAgent, long escalationDate, long dueDate,
			int currentEscalationLevel, String escalationHandlingProcedureId, int delegationLevel,
			String delegationHandlingProcedureId, List<WorklistItem.Delegation> delegations, Enquiry repliedEnquiry,
			List<Enquiry> enquiries, String distributionHandlingProcedureId, String processType,
			String processTemplateVersion, String processTemplateName, String processInstanceName,
			Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginDatas,
			ParameterDataContext parameterDataContext, Map<String, String> userAttributes,
			Map<UUID, Set<QualifiedAgent>> substitutionOriginators);

	/**
	 * Unlike a client item, this takes the whole delegation history and enquiry stack, and it has
	 * no suppression flag or individual settings.
	 */
	public AdministrativeWorklistItem createAdministrativeWorklistItem(UUID id, UUID[] worklistIds, String title,
			String description, ActivityReference activityReference, UUID iconId, UUID groupId, int priority,
			long escalationDate, long dueDate, WorklistItemState state, QualifiedAgent assignedAgent,
			int currentEscalationLevel, String escalationHandlingProcedureId, String distributionHandlingProcedureId,
			String staffAssignmentRule, long activationDate, long assignmentDate, long complexity,
			int currentDelegationLevel, List<WorklistItem.Delegation> delegationHistory,
			String delegationHandlingProcedureId, Enquiry repliedEnquiry, List<Enquiry> enquiryStack,
			String processType, String processTemplateVersion, String processTemplateName, String processInstanceName,
			ParameterDataContext attachedDataContext, Map<String, Set<String>> supportedPlugins,
			Map<String, PluginData> pluginDatas, Map<String, String> userAttributes);

	/**
	 * A client item belongs to one worklist and holds only the current delegation and enquiry;
	 * each individual value (title, description, priority, dates, plug-ins, user attributes) sits
	 * beside the shared one, together with the resubmission date and the agents it was substituted
	 * from.
	 */
	public ClientWorklistItem createClientWorklistItem(UUID id, UUID worklistId, String title, String description,
			ActivityReference activityReference, UUID iconId, UUID groupId, WorklistItemState state, int priority,
			long complexity, long activationDate, long assignmentDate, QualifiedAgent assignedAgent,
			long escalationDate, long dueDate, int currentEscalationLevel, int currentDelegationLevel,
			WorklistItem.Delegation currentDelegation, Enquiry currentEnquiry, Enquiry repliedEnquiry,
			String processType, String processTemplateVersion, String processTemplateName, String processInstanceName,
			String individualTitle, String individualDescription, int individualPriority, long individualEscalationDate,
			long individualDueDate, String individualEscalationHandlingProcedureId, long resubmissionDate,
			Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginDatas,
			Map<String, Set<String>> individualSupportedPlugins, Map<String, PluginData> individualPluginDatas,
			Map<String, String> userAttributes, Map<String, String> individualUserAttributes,
			Set<QualifiedAgent> substitutedFrom);

	/**
	 * Creates the view of an internal item for the client worklist of the worklist.
	 *
	 * @param worklistId the worklist
	 * @param item the internal item
	 * @param settings the individual settings of the owner of the worklist, may be null
	 * @param substitutedFrom the absent agents the item reached the worklist for, may be null
	 */
	public ClientWorklistItem createClientWorklistItem(UUID worklistId, InternalWorklistItem item,
			IndividualWorklistItemSettings settings, Set<QualifiedAgent> substitutedFrom);

	/**
	 * The settings are bound to one worklist by worklistId; escalation date and handling procedure
	 * are passed together, as setIndividualEscalation also sets them as a pair.
	 */
	public IndividualWorklistItemSettings createIndividualWorklistItemSettings(UUID worklistId, String title,
			String description, long escalationDate, long dueDate, String escalationHandlingProcedureId, int priority,
			long resubmissionDate, Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginDatas,
			Map<String, String> userAttributes);

	/**
	 * The same shape WorklistItem.getCurrentDelegation returns: one delegator, its recipients and
	 * a comment.
	 */
	public WorklistItem.Delegation createDelegation(QualifiedAgent delegator, Set<QualifiedAgent> recipients,
			String comment);

	/**
	 * nextClientWorklistId seeds the counter read by getNextClientWorklistId; the substitution
	 * rule and absence dates are those setAbsent takes, and no client worklists are kept up to
	 * date yet.
	 */
	public InternalWorklist<InternalWorklistItem> createInternalWorklist(UUID id, long nextClientWorklistId,
			QualifiedAgent agent, long revision, List<InternalWorklistItem> items, String substitutionRule,
			long absenceFrom, long absenceTo, Map<String, String> userAttributes);

	/**
	 * Adds the client worklists to keep up to date, keyed by client worklist ID as
	 * getUpdateableClientWorklists returns them.
	 */
	public InternalWorklist<InternalWorklistItem> createInternalWorklist(UUID id, long nextClientWorklistId,
			QualifiedAgent agent, long revision, List<InternalWorklistItem> items, String substitutionRule,
			long absenceFrom, long absenceTo, Map<String, String> userAttributes,
			Map<Long, ClientWorklist> updateableClientWorklists);

	/**
	 * Here the revision is a WorklistRevision object rather than a plain long, and there is no
	 * absence data or client worklist.
	 */
	public Worklist<AdministrativeWorklistItem> createAdministrativeWorklist(UUID id, QualifiedAgent agent,
			List<AdministrativeWorklistItem> items, WorklistRevision revision, Map<String, String> userAttributes);

	/**
	 * worklistId names the worklist, clientWorklistId the client among that worklist's clients,
	 * the kind of long ID getNextClientWorklistId hands out.
	 */
	public ClientWorklist createClientWorklist(UUID worklistId, long clientWorklistId, QualifiedAgent agent,
			long initialisationDate, long revision, WorklistUpdateConfiguration configuration,
			Map<String, String> userAttributes);

	/** @return the items of the client worklist to be fetched piecewise */
	public IncrementalWorklist<ClientWorklistItem> createWorklistIncrementally(ClientWorklist worklist,
			boolean respectAggregation);

	/**
	 * aggregateGroups and respectAggregation come back unchanged from getAggregateGroups and
	 * getRespectAggregation of the result.
	 */
	public IncrementalWorklist<AdministrativeWorklistItem> createWorklistIncrementally(UUID id, QualifiedAgent agent,
			List<AdministrativeWorklistItem> items, WorklistRevision revision, boolean aggregateGroups,
			boolean respectAggregation, Map<String, String> userAttributes);

	/**
	 * A revision is the pair of an initialisation date and an update count.
	 */
	public WorklistRevision createWorklistRevision(long initialisationDate, long updateCount);

	/**
	 * The map form allows each item only once, with one update type per key.
	 */
	public WorklistUpdate createWorklistUpdate(UUID worklistId, WorklistRevision sourceRevision, long targetRevision,
			int maxPriority, Map<ClientWorklistItem, WorklistItemUpdateType> itemUpdates,
			Map<String, String> userAttributes);

	/**
	 * The collection form can hold several updates of the same item, each with its own type; the
	 * source revision is an object while the target is a long.
	 */
	public WorklistUpdate createWorklistUpdate(UUID worklistId, WorklistRevision sourceRevision, long targetRevision,
			int maxPriority, Collection<WorklistItemUpdate<ClientWorklistItem>> itemUpdates,
			Map<String, String> userAttributes);

	/**
	 * Wraps a complete update so its item updates can be fetched in parts.
	 */
	public IncrementalWorklistUpdate createWorklistUpdateIncrementally(WorklistUpdate update);

	/**
	 * The full form; the pull and push methods below need only a filter, or a filter and one
	 * update interval.
	 */
	public WorklistUpdateConfiguration createWorklistConfiguration(int updateModeThreshold,
			Map<Integer, Long> updateIntervals, int incrementalUpdateThreshold, Filter worklistFilter,
			Map<String, String> userAttributes);

	/** @return a configuration for clients that fetch their updates themselves */
	public WorklistUpdateConfiguration createPullWorklistConfiguration(Filter worklistFilter);

	/** @return a configuration for clients that get their updates pushed in the interval */
	public WorklistUpdateConfiguration createPushWorklistConfiguration(long updateInterval, Filter worklistFilter);

	/**
	 * Takes no runtime manager URIs, unlike the fullest LWPActivityReference constructor.
	 */
	public EBPInstanceReference createEBPInstanceReference(EBPType type, UUID instanceId, UUID instanceLogId,
			UUID baseTemplateId, int nodeId, int nodeIteration, URI[] executionManagerUris);
}
