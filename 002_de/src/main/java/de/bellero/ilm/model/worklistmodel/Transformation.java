/*
 * Converts worklist model objects between the ILM hierarchy and the ADEPT2 hierarchy in both
 * directions, and holds no state. The fromIlm methods build ADEPT2 objects, mostly through
 * WorklistModelFactory, while the toIlm methods create ILM objects and set their public fields
 * directly. The subtype converters layer their work on shared fill helpers, so fillAfEbpReference
 * calls fillActivityReference, and the item and worklist converters start from fillWorklistItem
 * and fillWorklist. Agents, enquiries, localisation data and user attributes are handed to the
 * other Transformation classes.
 */
package de.bellero.ilm.model.worklistmodel;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.core.worklistmanager.WorklistUpdateManager;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.worklistmodel.ADEPT2ActivityReference;
import de.bellero.adept2.model.worklistmodel.ADEPT2EBPReference;
import de.bellero.adept2.model.worklistmodel.ActivityGroupReference;
import de.bellero.adept2.model.worklistmodel.LWPActivityReference;
import de.bellero.adept2.model.worklistmodel.TLPInstanceReference;
import de.bellero.adept2.model.worklistmodel.WorklistFilters;
import de.bellero.adept2.model.worklistmodel.WorklistModelFactory;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.CollectionTools;
import de.bellero.adept2.util.ObjectTools;
import de.bellero.adept2.util.types.Pair;

import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Logger;

/**
 * Utility class with transformation "functions" for worklist management
 * classes. Methods named <code>fromIlm</code> differ from methods named
 * <code>toIlm</code> in that they generate output objects from the ADEPT2 API
 * hierarchy rather than from the ILM API hierarchy, while input objects are
 * from the ILM API hierarchy and the ADEPT2 API hierarchy, respectively.
 */
public class Transformation
{
	/**
	 * Dispatches on the runtime ILM subtype. AfActivityReference must be tested before
	 * AfEbpReference because it is a subclass (see fillAfEbpReference at 296); testing the other
	 * order would turn every activity reference into an LWPActivityReference. A null argument or
	 * any other subtype falls through and yields null.
	 */
	public static de.bellero.adept2.model.worklistmodel.ActivityReference fromIlm(ActivityReference ar)
	{
		de.bellero.adept2.model.worklistmodel.ActivityReference ret = null;

		if (ar instanceof AfActivityReference)
		{
			AfActivityReference ilm = (AfActivityReference) ar;

			// A null runtimeManagerUris selects the shorter constructor, which takes neither
			// runtime manager URIs nor a type. This mirrors fillAfEbpReference, which leaves the
			// field null when the ADEPT2 side has no runtime manager URIs. In this branch ilm.type
			// must be non-null, and its constant name must exist in EBPType, or valueOf throws
			// IllegalArgumentException.
			if (null != ilm.runtimeManagerUris)
			{
				ret = new ADEPT2ActivityReference(EBPType.valueOf(ilm.type
						.name()), ilm.instanceId, ilm.instanceLogId,
						ilm.baseTemplateId, ilm.nodeId, ilm.nodeIteration,
						ilm.executableComponentName, ilm.guiContextId,
						ilm.supportsViewOnly,
						ArrayTools
								.toArray(ilm.executionManagerUris, URI.class),
						ArrayTools.toArray(ilm.runtimeManagerUris, URI.class),
						de.bellero.ilm.model.common.Transformation
								.fromIlm(ilm.execControlProps),
						ilm.userAttributes);
			}
			else
			{
				// The argument order differs from the other constructor: supportsViewOnly comes
				// last and no EBP type is passed.
				ret = new ADEPT2ActivityReference(ilm.instanceId,
						ilm.instanceLogId, ilm.baseTemplateId, ilm.nodeId,
						ilm.nodeIteration, ilm.executableComponentName,
						ilm.guiContextId, ArrayTools.toArray(
								ilm.executionManagerUris, URI.class),
						de.bellero.ilm.model.common.Transformation
								.fromIlm(ilm.execControlProps),
						ilm.userAttributes, ilm.supportsViewOnly);
			}
		}
		else if (ar instanceof AfEbpReference)
		{
			AfEbpReference ilm = (AfEbpReference) ar;
			// Lightweight references take the same null test, but neither constructor receives
			// ilm.type, so the ILM type value is not carried over.
			if (null != ilm.runtimeManagerUris)
			{
				ret = new LWPActivityReference(ilm.instanceId,
						ilm.instanceLogId, ilm.baseTemplateId, ilm.nodeId,
						ilm.nodeIteration, ArrayTools.toArray(
								ilm.executionManagerUris, URI.class),
						ArrayTools.toArray(ilm.runtimeManagerUris, URI.class),
						de.bellero.ilm.model.common.Transformation
								.fromIlm(ilm.execControlProps),
						ilm.userAttributes);
			}
			else
			{
				ret = new LWPActivityReference(ilm.instanceId,
						ilm.instanceLogId, ilm.baseTemplateId, ilm.nodeId,
						ilm.nodeIteration, ArrayTools.toArray(
								ilm.executionManagerUris, URI.class),
						de.bellero.ilm.model.common.Transformation
								.fromIlm(ilm.execControlProps),
						ilm.userAttributes);
			}
		}
		else if (ar instanceof AfInstanceReference)
		{
			AfInstanceReference ilm = (AfInstanceReference) ar;
			// In this constructor the execution manager URIs come before baseTemplateId, unlike
			// the EBP constructors.
			ret = new TLPInstanceReference(ilm.instanceId, ilm.instanceLogId,
					ArrayTools.toArray(ilm.executionManagerUris, URI.class),
					ilm.baseTemplateId, ilm.userAttributes);
		}
		else if (ar instanceof GroupReference)
		{
			GroupReference ilm = (GroupReference) ar;
			ret = new ActivityGroupReference(ilm.groupId, ilm.groupName,
					ilm.groupExecutionContext, ilm.userAttributes);
		}

		// Null for a null input and for any reference kind not matched above.
		return ret;
	}

	/**
	 * Converts the nested ILM objects first, each with its own converter, then gathers the four
	 * localisation strings into one map. It turns that map into loc and plugin maps and passes
	 * everything to the factory in its fixed parameter order.
	 */
	public static de.bellero.adept2.model.worklistmodel.ClientWorklistItem fromIlm(WorklistModelFactory wmf,
			ExecutionFactory ef, ClientWorklistItem item)
	{
		QualifiedAgent assignedAgent = ObjectTools.transformNullSafe(
				item.assignedAgent,
				de.bellero.ilm.base.sessionmanagement.Transformation::fromIlm);
		// The lambda is needed because the delegation converter also needs the factory.
		de.bellero.adept2.model.worklistmodel.WorklistItem.Delegation currentDelegation = ObjectTools.transformNullSafe(
				item.currentDelegation, d -> fromIlm(wmf, d));
		Enquiry repliedEnquiry = ObjectTools.transformNullSafe(
				item.repliedEnquiry,
				e -> de.bellero.ilm.model.execution.Transformation.fromIlm(
						ef, e));
		Enquiry currentEnquiry = ObjectTools.transformNullSafe(
				item.currentEnquiry,
				e -> de.bellero.ilm.model.execution.Transformation.fromIlm(
						ef, e));

		// The ILM substitutedFrom collection becomes a Set of ADEPT2 agents.
		Set<QualifiedAgent> substitutionFrom = CollectionTools.transformColl(
				item.substitutedFrom,
				de.bellero.ilm.base.sessionmanagement.Transformation::fromIlm);

		Map<String, String> locData = null;
		locData = de.bellero.ilm.model.common.i18n.Transformation
				.addLocalisationData("Title", item.locTitle, locData);
		locData = de.bellero.ilm.model.common.i18n.Transformation
				.addLocalisationData("Description", item.locDesc, locData);
		locData = de.bellero.ilm.model.common.i18n.Transformation
				.addLocalisationData("ProcessTemplateName",
						item.locProcessTemplateName, locData);
		locData = de.bellero.ilm.model.common.i18n.Transformation
				.addLocalisationData("ProcessInstanceName",
						item.locProcessInstanceName, locData);
		
		// The pair's first map is passed as locs and its second as locPlugins.
		Pair<Map<String,Set<String>>, Map<String,PluginData>> pair = de.bellero.ilm.model.common.i18n.Transformation
				.createLocPlugin(wmf, locData);

		// The individual escalation date, the individual due date and the resubmission date go
		// through fromIlmNull, the counterpart of toIlmPositive used in the toIlm direction. The
		// process template loc maps are always null here.
		return wmf.createClientWorklistItem(
				item.id,															// id
				item.worklistId,													// worklistId
				item.title,															// title
				item.desc,															// description
				fromIlm(item.actRef),												// activityReference
				item.iconId,														// iconId
				item.groupId,														// groupId
				item.state,															// state
				item.priority, 														// priority
				item.complexity,													// complexity
				item.activationDate,												// activationDate
				item.assignmentDate,												// assignmentDate
				assignedAgent,														// assignedAgent
				item.escalationDate,												// escalationDate
				item.dueDate,														// dueDate
				item.currentEscalationLevel,										// currentEscalationLevel
				item.currentDelegationLevel,										// currentDelegationLevel
				currentDelegation,													// currentDelegation
				repliedEnquiry,														// repliedEnquiry
				currentEnquiry,														// currentEnquiry
				item.processType,													// processType
				item.processTemplateVersion,										// processTemplateVersion
				item.processTemplateName,											// processTemplateName
				item.processInstanceName,											// processInstanceName
				item.indTitle,														// individualTitle
				item.indDescription,												// individualDescription
				item.indPriority,													// individualPriority
				de.bellero.ilm.util.Transformation.fromIlmNull(item.indEscalationDate),	// individualEscalationDate
				de.bellero.ilm.util.Transformation.fromIlmNull(item.indDueDate),			// individualDueDate
				item.indEscalationProcId,											// individualEscalationProcId
				de.bellero.ilm.util.Transformation.fromIlmNull(item.resubmissionDate),	// resubmissionDate
				pair.getFirst(),													// locs
				pair.getSecond(),													// locPlugins
				null,																// processTemplateLocs
				null,																// processTemplateLocPlugins
				item.userAttributes,												// userAttributes
				item.indUserAttributes,												// individualUserAttributes
				substitutionFrom);													// substitutedFrom
	}

	/**
	 * Only the ILM WorklistUpdate subtype carries item updates and user attributes. Any other
	 * notification yields an update with an empty item set and null attributes, keeping only the
	 * id, the revisions and the maximum priority.
	 */
	public static de.bellero.adept2.model.worklistmodel.WorklistUpdate fromIlm(WorklistModelFactory wmf,
			ExecutionFactory ef, WorklistUpdateNotification notification)
	{

		Collection<de.bellero.adept2.model.worklistmodel.WorklistItemUpdate<de.bellero.adept2.model.worklistmodel.ClientWorklistItem>> itemUpdates;
		Map<String, String> userAttributes;
		if (notification instanceof de.bellero.ilm.model.worklistmodel.WorklistUpdate)
		{
			// Each item update is converted on its own, and a null entry is handed to
			// transformNullSafe instead of to the converter.
			itemUpdates = CollectionTools.transformColl(
					((de.bellero.ilm.model.worklistmodel.WorklistUpdate) notification).itemUpdates,
					u -> ObjectTools.transformNullSafe(u,
							up -> fromIlm(wmf, ef, up)));
			userAttributes = ((de.bellero.ilm.model.worklistmodel.WorklistUpdate) notification).userAttributes;
		}
		else
		{
			// Collections.emptySet() is immutable, so the factory receives a collection that
			// cannot be added to.
			itemUpdates = Collections.emptySet();
			userAttributes = null;
		}

		// Only the source revision is converted through the factory; the target revision is passed
		// as it is.
		return wmf.createWorklistUpdate(notification.worklistId,
				fromIlm(wmf, notification.sourceRevision),
				notification.targetRevision, notification.maxPriority,
				itemUpdates, userAttributes);
	}

	/**
	 * Keeps the update type and converts just the wrapped client item through the
	 * ClientWorklistItem overload.
	 */
	private static de.bellero.adept2.model.worklistmodel.WorklistItemUpdate<de.bellero.adept2.model.worklistmodel.ClientWorklistItem> fromIlm(
			WorklistModelFactory wmf, ExecutionFactory ef,
			de.bellero.ilm.model.worklistmodel.WorklistItemUpdate<de.bellero.ilm.model.worklistmodel.ClientWorklistItem> update)
	{
		return new de.bellero.adept2.model.worklistmodel.WorklistItemUpdate<>(fromIlm(wmf, ef, update
				.getItemAbstract()), update.updateType);
	}

	public static de.bellero.adept2.model.worklistmodel.WorklistRevision fromIlm(WorklistModelFactory wmf,
			de.bellero.ilm.model.worklistmodel.WorklistRevision revision)
	{
		return wmf.createWorklistRevision(revision.initialisationDate,
				revision.updateCount);
	}
	
	/**
	 * The boolean notifyOnly becomes an int threshold: true gives 0 and false gives
	 * Integer.MAX_VALUE. toIlm at 554 reverses this by testing for less than MAX_VALUE, so an
	 * ADEPT2 threshold of 5 reads as notifyOnly true and comes back as 0. Only the two extremes
	 * survive a round trip.
	 */
	public static de.bellero.adept2.model.worklistmodel.WorklistUpdateConfiguration fromIlm(WorklistModelFactory wmf,
			FilterFactory ff, de.bellero.ilm.model.worklistmodel.WorklistUpdateConfiguration conf)
	{
		int incUpdtThreshold = conf.notifyOnly ? 0 : Integer.MAX_VALUE;
		
		// The ILM updateIntervals map, keyed by threshold, is passed on unchanged.
		return wmf.createWorklistConfiguration(
				conf.updateModeThreshold, conf.updateIntervals, incUpdtThreshold,
				fromIlm(ff, conf.worklistFilter), conf.userAttributes);
	}
	
	public static de.bellero.adept2.model.worklistmodel.WorklistItem.Delegation fromIlm(WorklistModelFactory wmf, de.bellero.ilm.model.worklistmodel.Delegation delegation)
	{
		QualifiedAgent delegator = ObjectTools.transformNullSafe(delegation.delegator,
				de.bellero.ilm.base.sessionmanagement.Transformation::fromIlm);
		Set<QualifiedAgent> recipients = CollectionTools.transformColl(delegation.recipients,
				de.bellero.ilm.base.sessionmanagement.Transformation::fromIlm);
		return wmf.createDelegation(delegator, recipients, delegation.comment);
	}
	
	/**
	 * The null check is required because a switch on a null enum throws NullPointerException. A
	 * null filter, and any constant without a case here, yields null.
	 */
	public static Filter fromIlm(FilterFactory ff, PredefinedFilter filter)
	{
		Filter ret = null;
		if (null != filter)
		{	
			switch(filter)
			{
				case NO_TL:
					ret = WorklistFilters.noTopLevelInstances(ff);
					break;
				case TL_ONLY:
					ret = WorklistFilters.onlyTopLevelInstances(ff);
					break;
			}
		}
		return ret;
	}
	
	public static de.bellero.ilm.model.worklistmodel.ActivityReference toIlm(de.bellero.adept2.model.worklistmodel.ActivityReference ar)
	{
		de.bellero.ilm.model.worklistmodel.ActivityReference ret = null;
		if (ar instanceof ADEPT2EBPReference)
		{
			// The cast makes the compiler pick the more specific overload. Without it, the call
			// would resolve to this same method and recurse without end.
			ret = toIlm((ADEPT2EBPReference) ar);
		}
		else if (ar instanceof TLPInstanceReference)
		{
			ret = toIlm((TLPInstanceReference) ar);
		}
		else if (ar instanceof ActivityGroupReference)
		{
			ret = toIlm((ActivityGroupReference) ar);
		}
		
		return ret;
	}
	
	/**
	 * Sets the generic and EBP fields first through fillAfEbpReference, then adds the three fields
	 * specific to activities.
	 */
	public static AfActivityReference toIlm(ADEPT2ActivityReference aar)
	{
		AfActivityReference ret = 
				fillAfEbpReference(aar, new AfActivityReference());
		
		ret.executableComponentName = aar.getExecutableComponentName();
		ret.guiContextId = aar.getGUIContextID();
		ret.supportsViewOnly = aar.supportsViewOnly();
		return ret;
	}
	
	/**
	 * The instanceof test keeps activity references from losing their executable component, GUI
	 * context and view-only flag, which a plain AfEbpReference cannot hold.
	 */
	public static de.bellero.ilm.model.worklistmodel.AfEbpReference toIlm(ADEPT2EBPReference aer)
	{
		de.bellero.ilm.model.worklistmodel.AfEbpReference ret;
		if (aer instanceof ADEPT2ActivityReference)
		{
			ret = toIlm((ADEPT2ActivityReference) aer);
		}
		else
		{
			ret = fillAfEbpReference(aer, new de.bellero.ilm.model.worklistmodel.AfEbpReference());
		}
		
		return ret;
	}
	
	/**
	 * Sets the generic reference fields before the EBP fields. Both helpers return the object they
	 * were given, so callers can chain them.
	 */
	protected static <T extends ADEPT2EBPReference, I extends de.bellero.ilm.model.worklistmodel.AfEbpReference> I fillAfEbpReference(T actRef, I ret)
	{
		fillActivityReference(actRef, ret);
		
		ret.type = actRef.getType();
		ret.instanceId = actRef.getInstanceID();
		ret.instanceLogId = actRef.getInstanceLogId();
		ret.baseTemplateId = actRef.getBaseTemplateID();
		// Arrays.asList throws NullPointerException on a null array, so execution manager URIs
		// must be present. The result is a fixed-size list backed by that array.
		ret.executionManagerUris = Arrays.asList(actRef.getExecutionManagerURIs());
		ret.nodeId = actRef.getNodeID();
		ret.nodeIteration = actRef.getNodeIteration();
		ret.runtimeManagerUris = ObjectTools.transformNullSafe(actRef.getRuntimeManagerURIs(), ArrayTools::toList);
		ret.execControlProps = de.bellero.ilm.model.common.Transformation.toIlm(actRef.getExecutionControlProperties());
		
		return ret;
	}

	/**
	 * Instance references carry no node or EBP data, so only the generic helper is applied before
	 * the instance fields.
	 */
	public static AfInstanceReference toIlm(TLPInstanceReference tir)
	{
		AfInstanceReference ret =
				fillActivityReference(tir, new AfInstanceReference());
		ret.instanceId = tir.getInstanceID();
		ret.instanceLogId = tir.getInstanceLogId();
		ret.baseTemplateId = tir.getBaseTemplateID();
		ret.executionManagerUris = Arrays.asList(tir.getExecutionManagerURIs());
		
		return ret;
	}
	
	public static de.bellero.ilm.model.worklistmodel.GroupReference toIlm(ActivityGroupReference agr)
	{
		de.bellero.ilm.model.worklistmodel.GroupReference ret =
				fillActivityReference(agr, new de.bellero.ilm.model.worklistmodel.GroupReference());
		ret.groupId = agr.getGroupId();
		ret.groupName = agr.getGroupName();
		ret.groupExecutionContext = agr.getGroupExecutionContext();
		
		return ret;
	}
	
	/**
	 * Parses the reference type from the ADEPT2 string form. User attributes are delivered through
	 * a setter callback instead of a return value.
	 */
	protected static <T extends de.bellero.adept2.model.worklistmodel.ActivityReference, I extends de.bellero.ilm.model.worklistmodel.ActivityReference> I fillActivityReference(T actRef, I ret)
	{
		ret.refType = de.bellero.ilm.model.worklistmodel.ActivityReferenceType.fromString(actRef.getActivityReferenceType());
		// The lambda can assign to ret's field because ret is an effectively final parameter.
		de.bellero.ilm.model.common.Transformation.toIlm(actRef, ua -> ret.userAttributes = ua);
		
		return ret;
	}
	
	/**
	 * Sets the shared item fields through fillWorklistItem, then the client-only fields. The three
	 * dates use toIlmPositive, the counterpart of fromIlmNull at 156.
	 */
	public static de.bellero.ilm.model.worklistmodel.ClientWorklistItem toIlm(de.bellero.adept2.model.worklistmodel.ClientWorklistItem item)
	{
		de.bellero.ilm.model.worklistmodel.ClientWorklistItem ret =
				fillWorklistItem(item, new de.bellero.ilm.model.worklistmodel.ClientWorklistItem());
		
		ret.substitutedFrom = CollectionTools.transformList(item.getSubstitutedFrom(),
				de.bellero.ilm.base.sessionmanagement.Transformation::toIlm);
		ret.worklistId = item.getWorklistID();
		ret.indTitle = item.getIndividualTitle();
		ret.indDescription = item.getIndividualDescription();
		ret.indPriority = item.getIndividualPriority();
		ret.indDueDate = de.bellero.ilm.util.Transformation.toIlmPositive(item.getIndividualDueDate());
		ret.indEscalationProcId = item.getIndividualEscalationHandlingProcedureID();
		ret.resubmissionDate = de.bellero.ilm.util.Transformation.toIlmPositive(item.getResubmissionDate());
		ret.indEscalationDate = de.bellero.ilm.util.Transformation.toIlmPositive(item.getIndividualEscalationDate());
		de.bellero.ilm.model.common.Transformation.toIlm(item, u -> ret.indUserAttributes = u);
		
		return ret;
	}
	
	public static de.bellero.ilm.model.worklistmodel.AdministrativeWorklistItem toIlm(de.bellero.adept2.model.worklistmodel.AdministrativeWorklistItem item,
			Logger logger)
	{
		de.bellero.ilm.model.worklistmodel.AdministrativeWorklistItem ret =
				fillWorklistItem(item, new de.bellero.ilm.model.worklistmodel.AdministrativeWorklistItem());
		
		// Arrays.asList gives a fixed-size view of the returned array, so the ILM list cannot grow
		// or shrink.
		ret.worklistIds = Arrays.asList(item.getWorklistIDs());
		ret.staffAssignmentRule = item.getStaffAssignmentRule();
		ret.escalationHandlingProcedureId = item.getEscalationHandlingProcedureID();
		ret.distributionHandlingProcedureId = item.getDistributionHandlingProcedureID();
		ret.delegationHandlingProcedureId = item.getDelegationHandlingProcedureID();
		// Each delegation in the history is converted with toIlm(Delegation).
		ret.delegationHistory = CollectionTools.transformList(item.getDelegationHistory(), Transformation::toIlm);
		// The logger is captured so the data context converter can use it.
		ret.attachedDataContext = ObjectTools.transformNullSafe(item.getAttachedDataContext(),
				dc -> de.bellero.ilm.model.execution.Transformation.toIlm(dc, logger));
		
		return ret;
	}
	
	public static de.bellero.ilm.model.worklistmodel.WorklistItem toIlm(de.bellero.adept2.model.worklistmodel.WorklistItem item)
	{
		return fillWorklistItem(item, new de.bellero.ilm.model.worklistmodel.WorklistItem());
	}
	
	protected static <T extends de.bellero.adept2.model.worklistmodel.WorklistItem, I extends de.bellero.ilm.model.worklistmodel.WorklistItem> I fillWorklistItem(T worklistItem, I ret)
	{	
		ret.id = worklistItem.getID();
		ret.title = worklistItem.getTitle();
		de.bellero.ilm.model.common.i18n.Transformation.toIlm(worklistItem, "Title", t -> ret.locTitle = t);
		ret.desc = worklistItem.getDescription();
		de.bellero.ilm.model.common.i18n.Transformation.toIlm(worklistItem, "Description", d -> ret.locDesc = d);
		ret.processType = worklistItem.getProcessType();
		ret.processTemplateVersion = worklistItem.getProcessTemplateVersion();
		ret.processTemplateName = worklistItem.getProcessTemplateName();
		de.bellero.ilm.model.common.i18n.Transformation.toIlm(worklistItem, "ProcessTemplateName", ptn -> ret.locProcessTemplateName = ptn);
		ret.processInstanceName = worklistItem.getProcessInstanceName();
		de.bellero.ilm.model.common.i18n.Transformation.toIlm(worklistItem, "ProcessInstanceName", pin -> ret.locProcessInstanceName = pin);
		// Uses the dispatching overload, so an activity reference of a kind it does not handle
		// becomes null.
		ret.actRef = toIlm(worklistItem.getActivityReference());
		ret.iconId = worklistItem.getIconID();
		ret.groupId = worklistItem.getGroupId();
		ret.state = worklistItem.getState();
		ret.priority = worklistItem.getPriority();
		ret.complexity = worklistItem.getComplexity();
		ret.activationDate = worklistItem.getActivationDate();
		ret.assignmentDate = worklistItem.getAssignmentDate();
		ret.escalationDate = worklistItem.getEscalationDate();
		ret.dueDate = worklistItem.getDueDate();
		ret.assignedAgent = ObjectTools.transformNullSafe(worklistItem.getAssignedAgent(),
				de.bellero.ilm.base.sessionmanagement.Transformation::toIlm);
		ret.currentEscalationLevel = worklistItem.getCurrentEscalationLevel();
		// Current delegations use the local toIlm(Delegation); enquiries use the execution
		// Transformation.
		ret.currentDelegation = ObjectTools.transformNullSafe(worklistItem.getCurrentDelegation(), Transformation::toIlm);
		ret.currentEnquiry = ObjectTools.transformNullSafe(worklistItem.getCurrentEnquiry(),
				de.bellero.ilm.model.execution.Transformation::toIlm);
		ret.repliedEnquiry = ObjectTools.transformNullSafe(worklistItem.getRepliedEnquiry(),
				de.bellero.ilm.model.execution.Transformation::toIlm);
		ret.currentDelegationLevel = worklistItem.getCurrentDelegationLevel();
		de.bellero.ilm.model.common.Transformation.toIlm(worklistItem, u -> ret.userAttributes = u);
		
		return ret;
	}
	
	/**
	 * Items are converted through the ClientWorklistItem overload, then the client id and the
	 * update configuration are added.
	 */
	public static de.bellero.ilm.model.worklistmodel.ClientWorklist toIlm(FilterFactory ff, de.bellero.adept2.model.worklistmodel.ClientWorklist cw)
	{
		de.bellero.ilm.model.worklistmodel.ClientWorklist ret = fillWorklist(cw,
				new de.bellero.ilm.model.worklistmodel.ClientWorklist(), Transformation::toIlm);
		ret.clientWorklistId = cw.getClientWorklistId();
		ret.wuConf = toIlm(ff, cw.getWorklistUpdateConfiguration());
		return ret;
	}

	/**
	 * Most fields come from the incremental data, but the client worklist id and the update
	 * configuration come from cw.
	 */
	public static InitialIncClientWorklistData toIlm(FilterFactory ff,
			de.bellero.adept2.model.worklistmodel.ClientWorklist cw, InitialIncWorklistData<ClientWorklistItem> iwd)
	{
		InitialIncClientWorklistData ret = new InitialIncClientWorklistData();

		ret.incWlId = iwd.incWlId;
		de.bellero.ilm.util.Transformation.toIlm(iwd.userAttributes, u -> ret.userAttributes = u);
		ret.remAliveTime = iwd.remAliveTime;
		ret.dropped = iwd.dropped;
		// The items are already ILM objects, so the list is handed over without conversion.
		ret.setItemsFlatAbstract(iwd.getItemsFlatAbstract());
		ret.clientWorklistId = cw.getClientWorklistId();
		ret.worklistId = iwd.worklistId;
		ret.agent = iwd.agent;
		ret.revision = iwd.revision;
		ret.wuConf = toIlm(ff, cw.getWorklistUpdateConfiguration());

		return ret;
	}
	
	public static WorklistUpdate toIlm(de.bellero.adept2.model.worklistmodel.WorklistUpdate update)
	{
		WorklistUpdate ret = new WorklistUpdate();
		
		ret.worklistId = update.getWorklistID();
		ret.sourceRevision = toIlm(update.getSourceRevision());
		ret.targetRevision = update.getTargetRevision();
		ret.maxPriority = update.getMaxPriority();
		// Each entry from getAll() is converted by the ClientWorklistItem update overload at 490.
		ret.itemUpdates = CollectionTools.transformList(update.getAll(), Transformation::toIlm);
		de.bellero.ilm.model.common.Transformation.toIlm(update, u -> ret.userAttributes = u);
		
		return ret;
	}
	
	public static ClientWorklistItemUpdate toIlm(de.bellero.adept2.model.worklistmodel.WorklistItemUpdate<de.bellero.adept2.model.worklistmodel.ClientWorklistItem> itemUpdate)
	{
		ClientWorklistItemUpdate ret = new ClientWorklistItemUpdate();
		
		ret.updateType = itemUpdate.getUpdateType();
		ret.setItemAbstract(toIlm(itemUpdate.getWorklistItem()));
		
		return ret;
	}
	
	public static Worklist<AdministrativeWorklistItem> toIlm(de.bellero.adept2.model.worklistmodel.Worklist<? extends de.bellero.adept2.model.worklistmodel.AdministrativeWorklistItem> worklist, Logger logger)
	{
		// The logger is captured so each administrative item is converted with it.
		return fillWorklist(worklist, new AdminWorklist(), wl -> toIlm(wl, logger));
	}
	
	public static PlainWorklist toIlm(de.bellero.adept2.model.worklistmodel.Worklist<? extends de.bellero.adept2.model.worklistmodel.WorklistItem> worklist)
	{
		// The cast fixes the overload by static type, so each item becomes a plain ILM
		// WorklistItem with only the base fields, whatever its runtime subtype.
		return fillWorklist(worklist, new PlainWorklist(),
				wl -> toIlm((de.bellero.adept2.model.worklistmodel.WorklistItem) wl));
	}
	
	/**
	 * Copies the id, agent, revision and user attributes, and converts every item with the
	 * supplied function. The function decides which ILM item subtype the list holds.
	 */
	protected static <T extends de.bellero.adept2.model.worklistmodel.WorklistItem, W extends Worklist<I>, I extends WorklistItem> W fillWorklist(
			de.bellero.adept2.model.worklistmodel.Worklist<T> worklist,
			W ret, Function<T, I> transformation)
	{
		ret.id = worklist.getID();
		ret.agent = de.bellero.ilm.base.sessionmanagement.Transformation.toIlm(worklist.getAgent());
		ret.revision = toIlm(worklist.getRevision());

		// The list returned by getWorklistItemsFlat(true) is what gets converted.
		List<T> list = worklist.getWorklistItemsFlat(true);
		ret.setItemsFlatAbstract(CollectionTools.transformList(list,
				transformation));
		
		de.bellero.ilm.model.common.Transformation.toIlm(worklist, u -> ret.userAttributes = u);
		
		return ret;
	}
	
	public static WorklistRevision toIlm(de.bellero.adept2.model.worklistmodel.WorklistRevision revision)
	{
		WorklistRevision ret = new WorklistRevision();
		ret.initialisationDate = revision.getInitialisationDate();
		ret.updateCount = revision.getUpdateCount();
		return ret;
	}
	
	/**
	 * Copies the mode threshold, expands the interval thresholds into a map, derives notifyOnly
	 * and maps the filter to a predefined constant.
	 */
	public static WorklistUpdateConfiguration toIlm(FilterFactory ff, de.bellero.adept2.model.worklistmodel.WorklistUpdateConfiguration conf)
	{
		WorklistUpdateConfiguration ret = new WorklistUpdateConfiguration();
		
		ret.updateModeThreshold = conf.getUpdateModeThreshold();
		
		int[] thrshlds = conf.getUpdateIntervalThresholds();
		// A null or empty threshold array leaves updateIntervals untouched. Thresholds {10, 50}
		// give a two-entry map {10 to getUpdateInterval(10), 50 to getUpdateInterval(50)}, with
		// its capacity sized to the array length.
		if (null != thrshlds && 0 < thrshlds.length)
		{
			ret.updateIntervals = new HashMap<>(thrshlds.length);
			
			for (int thrshld: thrshlds)
			{
				ret.updateIntervals.put(thrshld, conf.getUpdateInterval(thrshld));
			}
			
		}
		
		ret.notifyOnly = Integer.MAX_VALUE > conf.getIncrementalUpdateThreshold();
		// A filter that is neither predefined filter becomes null, as toIlm(FilterFactory, Filter)
		// shows.
		ret.worklistFilter = ObjectTools.transformNullSafe(conf.getWorklistFilter(), f -> toIlm(ff, f));
		
		de.bellero.ilm.model.common.Transformation.toIlm(conf, ua -> ret.userAttributes = ua);
		
		return ret;
	}
	
	/**
	 * Copies the delegator, the recipients as a converted list, and the comment.
	 */
	public static Delegation toIlm(de.bellero.adept2.model.worklistmodel.WorklistItem.Delegation delegation)
	{
		Delegation ret = new Delegation();
		ret.delegator = de.bellero.ilm.base.sessionmanagement.Transformation.toIlm(delegation.getDelegator());
		ret.recipients = CollectionTools.transformList(delegation.getRecipients(),
				de.bellero.ilm.base.sessionmanagement.Transformation::toIlm);
		ret.comment = delegation.getComment();
		return ret;
	}
	
	/**
	 * Copies the absence period and substitution rule, converting only the absentee.
	 */
	public static AbsenceInformation toIlm(WorklistUpdateManager.AbsenceInformation absence)
	{
		AbsenceInformation ret = new AbsenceInformation();
		
		ret.fromDate = absence.getFromDate();
		ret.toDate = absence.getToDate();
		ret.absentee = de.bellero.ilm.base.sessionmanagement.Transformation.toIlm(absence.getAbsentee());
		ret.substitutionRule = absence.getSubstitutionRule();
		
		return ret;
	}
	
	/**
	 * Builds each predefined filter with ff and relies on Filter.equals to recognise the given
	 * one. NO_TL is tried first and TL_ONLY second; any other filter maps to null, so custom
	 * filters cannot be expressed on the ILM side.
	 */
	public static PredefinedFilter toIlm(FilterFactory ff, Filter filter)
	{
		PredefinedFilter ret = null;
		if (null != filter)
		{
			Filter f = WorklistFilters.noTopLevelInstances(ff);
			
			if (f.equals(filter))
			{
				ret = PredefinedFilter.NO_TL;
			}
			else
			{
				f = WorklistFilters.onlyTopLevelInstances(ff);
				if (f.equals(filter))
				{
					ret = PredefinedFilter.TL_ONLY;
				}
			}
		}
		return ret;
	}
}
