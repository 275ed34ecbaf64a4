package de.bellero.adept2.model.worklistmodel.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.changetracking.ChangeCombiner;
import de.bellero.adept2.model.common.changetracking.ChangeTrackingMap;
import de.bellero.adept2.model.common.changetracking.ChangeType;
import de.bellero.adept2.model.common.changetracking.ChangedProperty;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.globals.WorklistConstants;
import de.bellero.adept2.model.worklistmodel.ActivityReference;
import de.bellero.adept2.model.worklistmodel.IndividualWorklistItemSettings;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItem;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItemProperties;
import de.bellero.adept2.model.worklistmodel.WorklistItem;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.StringTools;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Default implementation regarding the internal view on worklist items, that is,
 * allows to modify the state. <br>
 * <br>
 * This class encapsulates a worklist item providing modification on that, directly.
 */
public class DefaultInternalWorklistItem extends DefaultWorklistItem implements InternalWorklistItem,
		InternalWorklistItemProperties {

	public static class DefaultDelegation implements WorklistItem.Delegation {
		private static final long serialVersionUID = 3162401040694670765L;
		private final String comment;
		private final QualifiedAgent delegator;
		private final HashSet<QualifiedAgent> recipients;

		public DefaultDelegation(QualifiedAgent delegator, Set<QualifiedAgent> recipients, String comment) {
			// The recipients are copied, so later changes to the caller's set do not affect this
			// delegation.
			this.recipients = new HashSet<>(recipients);
			this.delegator = delegator;
			this.comment = comment;
		}

		@Override
		public String getComment() {
			return this.comment;
		}

		@Override
		public QualifiedAgent getDelegator() {
			return this.delegator;
		}

		@Override
		public Set<QualifiedAgent> getRecipients() {
			return this.recipients;
		}

		@Override
		public boolean equals(Object obj) {
			// Any delegation implementation can compare equal when the delegator, the comment and
			// the recipients match. This requires a non-null delegator and comment.
			if (obj instanceof WorklistItem.Delegation) {
				WorklistItem.Delegation other = (WorklistItem.Delegation) obj;
				return this.delegator.equals(other.getDelegator()) && this.comment.equals(other.getComment())
						&& this.recipients.equals(other.getRecipients());
			}
			return super.equals(obj);
		}

		@Override
		public int hashCode() {
			// The recipients are not part of the hash. This stays consistent with equals, because
			// equal delegations have an equal delegator and comment.
			return this.delegator.hashCode() ^ this.comment.hashCode();
		}

	}

	protected static final String EXTENSION_POINT_ID = "InternalWorklistItem";

	private static final long serialVersionUID = -8187719967265037576L;

	@Override
	public UUID[] getWorklistIDs() {
		return getWorklistIds(false);
	}

	/**
	 * Get the IDs of the worklists this worklist item is managed by.
	 * 
	 * @param inclSuppr
	 *            switch defining whether the worklist IDs should also be returned in
	 *            case this item is suppressed
	 * @return an array containing all worklist IDs the currently managed worklist item is
	 *         hosted on; empty if the item is suppressed and <tt>inclSuppr</tt> is
	 *         {@code false}
	 */
	@Override
	public UUID[] getWorklistIds(boolean inclSuppr) {
		// A suppressed item reports no worklists unless the caller asks for suppressed ones as
		// well.
		this.lock.readLock().lock();
		try {
			UUID[] ret;
			if (isSuppressed() && !inclSuppr) {
				ret = new UUID[0];
			} else {
				// The array is a fresh copy of the set, in no particular order.
				ret = this.worklistIDs.toArray(new UUID[this.worklistIDs.size()]);
			}
			return ret;
		} finally {
			this.lock.readLock().unlock();
		}
	}

	/**
	 * The list of IDs of the worklists the item is hosted by.
	 */
	protected final HashSet<UUID> worklistIDs;
	/**
	 * The lock used to synchronize read and write access to an item instance.
	 */
	protected transient ReadWriteLock lock;
	/**
	 * The ID used to identify the escalation handling procedure associated with that
	 * worklist item.
	 */
	protected String escalationHandlingProcedureID;

	/**
	 * The ID used to identify the delegation handling procedure associated with that
	 * worklist item.
	 */
	protected String delegationHandlingProcedureID;

	/**
	 * The ID used to identify the distribution handling procedure associated with that
	 * worklist item.
	 */
	protected String distributionHandlingProcedureID;

	/**
	 * The configured staff assignment rule used to resolve the staff assignment of the
	 * worklist item.
	 */
	protected final String staffAssignmentRule;

	/**
	 * An optional data context to be attached to that worklist item.
	 */
	protected ParameterDataContext parameterDataContext;

	/**
	 * Lists of delegations that occurred during the lifetime of the worklist item.
	 */
	protected final ArrayList<WorklistItem.Delegation> delegations;

	/**
	 * Stack of enquires related to this worklist item.
	 */
	protected final ArrayList<Enquiry> enquiries;

	private final HashMap<UUID, IndividualWorklistItemSettings> itemSettings;

	/**
	 * Creates a new internal worklist item.
	 * 
	 * @param worklistIds
	 *            the IDs of the worklists that item is hosted on
	 * @param availableStateWorklistIds
	 *            the stored worklist IDs of the available state; can be {@code null}
	 * @param itemSettings
	 *            the individual worklist item settings; empty settings are ignored
	 * @param parameterDataContext
	 *            an optional reference to a data context
	 * @param substitutionOriginators
	 *            the substitution originators per worklist ID; can be {@code null}
	 */
	public DefaultInternalWorklistItem(UUID id, String title, String description, String staffAssignmentRule,
			ActivityReference activityReference, UUID iconId, UUID groupId, int priority, long dueDate,
			long escalationDate, WorklistConstants.WorklistItemState worklistItemState, boolean suppressed,
			QualifiedAgent assignedAgent, int currentEscalationLevel, UUID[] worklistIds,
			UUID[] availableStateWorklistIds, Set<IndividualWorklistItemSettings> itemSettings,
			String escalationProcedureId, String distributionHandlingProcedureId, String delegationHandlingProcedureId,
			long activationDate, long assignmentDate, long complexity, int delegationLevel,
			List<WorklistItem.Delegation> delegations, Enquiry repliedEnquiry, List<Enquiry> enquiries,
			ParameterDataContext parameterDataContext, String processType, String processTemplateVersion,
			String processTemplateName, String processInstanceName, Map<String, Set<String>> supportedPlugins,
			Map<String, PluginData> pluginDatas, Map<String, String> userAttributes,
			Map<UUID, Set<QualifiedAgent>> substitutionOriginators) {
		super(id, title, description, activityReference, iconId, groupId, priority, dueDate, escalationDate,
				worklistItemState, assignedAgent, currentEscalationLevel, activationDate, assignmentDate, complexity,
				delegationLevel, repliedEnquiry, processType, processTemplateVersion, processTemplateName,
				processInstanceName, supportedPlugins, pluginDatas, userAttributes);
		// The lock must be created before any locked method of this instance runs. Overrides that
		// the superclass constructor reaches above see it as null and fall back to unlocked
		// access.
		this.lock = new ReentrantReadWriteLock();
		// The initial capacity is at least 16, so small items start with the default table size.
		// For example, 3 worklist IDs give a capacity of 16 and 40 IDs give 40. Duplicate IDs in
		// the array collapse into one entry.
		this.worklistIDs = new HashSet<>(Math.max(worklistIds.length, 16));
		for (UUID worklistID : worklistIds) {
			this.worklistIDs.add(worklistID);
		}
		if (availableStateWorklistIds != null) {
			// The array is cloned so that later changes by the caller cannot affect the stored
			// state. It is sorted so that equal sets of IDs always end up in the same order.
			this.availableStateWorklistIDs = availableStateWorklistIds.clone();
			Arrays.sort(this.availableStateWorklistIDs);
		}
		this.escalationHandlingProcedureID = StringTools.intern(escalationProcedureId);
		this.distributionHandlingProcedureID = StringTools.intern(distributionHandlingProcedureId);
		this.delegationHandlingProcedureID = StringTools.intern(delegationHandlingProcedureId);
		this.staffAssignmentRule = staffAssignmentRule;
		this.parameterDataContext = parameterDataContext;
		this.enquiries = new ArrayList<>(enquiries);
		this.delegations = new ArrayList<>(delegations);
		this.itemSettings = new HashMap<>();
		// Settings that carry no value at all are dropped, so a worklist has an entry here only if
		// its settings are non-empty. When two settings share a worklist ID, the later one wins.
		for (IndividualWorklistItemSettings iwis : itemSettings) {
			if (!isEmpty(iwis)) {
				this.itemSettings.put(iwis.getWorklistID(), iwis);
			}
		}
		// A fresh item reports no changes. The per-collection trackers stay null until the first
		// change of that kind, which also registers the tracker once in the changed properties.
		this.changedProperties = new HashSet<>();
		// no changes to track, yet
		this.changedDelegations = null;
		this.changedEnquiries = null;
		this.changedIndItSetWlIds = null;
		this.changedSubsOrigWlIds = null;
		this.changedWorklists = null;
		// Null and empty inputs both become the shared immutable empty map. Writers compare
		// against that exact instance and swap in a HashMap before their first insert.
		if (substitutionOriginators == null || substitutionOriginators.size() == 0) {
			this.substitutionOriginators = Collections.emptyMap();
		} else {
			this.substitutionOriginators = substitutionOriginators;
		}
		this.suppressed = suppressed;
	}

	/**
	 * Notification that the internal worklist item has been added to a new worklist.
	 * <p>
	 * This method is checking whether the worklist assignment actually changes the object
	 * state or not. Only in case of a change, the change is tracked such that the
	 * assignment will be persisted in the associated backend.
	 * </p>
	 * <p>
	 * This method does not support to establish substitutions concerning the added
	 * {@link WorklistItem}. To this end, {@link #addedToWorklist(UUID, QualifiedAgent)}
	 * shall be used, instead.
	 * </p>
	 * <p>
	 * <i>If the worklist item is already hosted by that worklist, this method will do
	 * nothing.</i>
	 * </p>
	 * 
	 * @param worklistID
	 *            the ID of the worklist the internal worklist item has been added to
	 */
	@Override
	public void addedToWorklist(UUID worklistID) {
		this.lock.writeLock().lock();
		try {
			// HashSet.add returns false for a worklist that is already hosted, so repeated
			// notifications neither record nor merge a change.
			if (this.worklistIDs.add(worklistID)) {
				// The tracker is created lazily and registered exactly once. Later changes go into
				// the same map object that the registered property already refers to.
				if (this.changedWorklists == null) {
					this.changedWorklists = new ChangeTrackingMap<>(ChangeCombiner.EQUAL_CHANGES);
					this.changedProperties.add(new ChangedProperty<>(WORKLIST.getProperty(), this.changedWorklists));
				}
				this.changedWorklists.change(worklistID, ChangeType.ADDED);
			}
		} finally {
			this.lock.writeLock().unlock();
		}
	}

	/**
	 * <p>
	 * Notification that the internal worklist item has been added to a new worklist
	 * representing a substitution.
	 * </p>
	 * <p>
	 * The worklist assignment as well as the substitution originator are tracked in the
	 * changed properties maintained by this instance.
	 * </p>
	 * <p>
	 * <i>If the item is already hosted by that worklist, this method will only add the
	 * originator to the set of substitution originators for the worklist.</i>
	 * </p>
	 * 
	 * @param worklistID
	 *            the {@link UUID} of the worklist the internal worklist item has been
	 *            added to
	 * @param originator
	 *            the substitution originator
	 */
	@Override
	public void addedToWorklist(UUID worklistID, QualifiedAgent originator) {
		// The write lock is reentrant, so the nested call to the single-argument overload, which
		// takes the same lock, cannot deadlock. The whole operation appears atomic to other
		// threads.
		this.lock.writeLock().lock();
		try {
			addedToWorklist(worklistID);
			// After the call above, the worklist is always contained, whether it was newly added
			// or already hosted.
			if (this.worklistIDs.contains(worklistID)) {
				if (this.changedSubsOrigWlIds == null) {
					this.changedSubsOrigWlIds = new ChangeTrackingMap<>(ChangeCombiner.DIFFERENT_CHANGES);
					this.changedProperties.add(new ChangedProperty<>(SUBSTITUTION_ORIGINATORS.getProperty(),
							this.changedSubsOrigWlIds));
				}
				// An existing originator set is mutated in place. Adding an originator that is
				// already present leaves the set unchanged but still records a change.
				Set<QualifiedAgent> entryForID = this.substitutionOriginators.get(worklistID);
				if (entryForID == null) {
					entryForID = new HashSet<>();
					entryForID.add(originator);
					// The identity comparison detects the immutable empty map from the
					// constructor, which would reject put. It is then replaced by a mutable map.
					if (this.substitutionOriginators == Collections.EMPTY_MAP) {
						this.substitutionOriginators = new HashMap<>();
					}
					this.substitutionOriginators.put(worklistID, entryForID);
					this.changedSubsOrigWlIds.change(worklistID, ChangeType.ADDED);
				} else {
					entryForID.add(originator);
					this.changedSubsOrigWlIds.change(worklistID, ChangeType.CHANGED);
				}
			}
			// A worklist entry is recorded as an addition in the substitution tracker, whichever
			// branch ran above. The combiner of that tracker decides how this merges with a change
			// recorded earlier for the same ID.
			if (this.worklistIDs.contains(worklistID)) {
				/*
				 * in case no change in the substitution collections has occurred, this
				 * operation indicates an add operation to the worklist required to be
				 * stored in the back end
				 */
				this.changedSubsOrigWlIds.change(worklistID, ChangeType.ADDED);
			}
		} finally {
			this.lock.writeLock().unlock();
		}
	}

	@Override
	public Set<QualifiedAgent> getSubstitutionFrom(UUID worklistID) {
		this.lock.readLock().lock();
		try {
			// The result is null both when the item is not hosted on the worklist and when there
			// are no originators for it. Callers receive a copy, so changing it does not affect
			// the item.
			return (!this.worklistIDs.contains(worklistID) || this.substitutionOriginators.get(worklistID) == null) ? null
					: new HashSet<>(this.substitutionOriginators.get(worklistID));
		} finally {
			this.lock.readLock().unlock();
		}
	}

	/**
	 * Notification that the worklist item escalated.<br>
	 * <br>
	 * The escalation level is increased. This method does not consider the escalation
	 * <i>date</i>. Also, the escalation procedure <i>ID</i> field will remain unchanged.
	 * Both have to be dealt with by the calling entity, explicitly.<br>
	 * <br>
	 * This method is only available for internal purposes.
	 */
	@Override
	public void escalated() {
		this.lock.writeLock().lock();
		try {
			this.escalationLevel++;
			// Only the level is incremented. The escalation date and the procedure ID are left to
			// the caller.
			this.changedProperties.add(WORKLIST_ITEM);
		} finally {
			this.lock.writeLock().unlock();
		}
	}

	/**
	 * Exclusively for internal method purposes, use {@link #getDelegationHandlingProcedure}
	 * instead.
	 * 
	 * @return the exception handling procedure ID that is required if the delegation does
	 *         not succeed for the instances of this activity; can be {@code null}; <i>will
	 *         be interned</i>
	 */
	@Override
	public String getDelegationHandlingProcedureID() {
		return this.delegationHandlingProcedureID;
	}

	/**
	 * Exclusively for internal method purposes, use
	 * {@link #getDistributionHandlingProcedure} instead.
	 * 
	 * @return the exception handling procedure ID that is required if the staff
	 *         assignment fails for the instances of this activity; can be {@code null};
	 *         <i>will be interned</i>
	 */
	@Override
	public String getDistributionHandlingProcedureID() {
		return this.distributionHandlingProcedureID;
	}

	/**
	 * Exclusively for internal method purposes, use {@link #getEscalationHandlingProcedure}
	 * instead.
	 * 
	 * @return the exception handling procedure ID that is required if an escalation
	 *         procedure fails for the instances of this activity; can be {@code null}; <i>
	 *         will be interned</i>
	 * @see #getEscalationDate()
	 */
	@Override
	public String getEscalationHandlingProcedureID() {
		return this.escalationHandlingProcedureID;
	}

	/**
	 * The staff assignment rule used to resolve the staff assignment of that worklist
	 * item.
	 */
	@Override
	public String getStaffAssignmentRule() {
		return this.staffAssignmentRule;
	}

	@Override
	public boolean isSuppressed() {
		return suppressed;
	}

	@Override
	public boolean isAboutToBeSuppressed() {
		return this.aboutToBeSuppressed;
	}

	/**
	 * Notification that the internal worklist item has been removed from a worklist.<br>
	 * <br>
	 * The change is tracked in the changed properties.<br>
	 * <br>
	 * This method is only available for internal purposes.
	 * 
	 * @param worklistID
	 *            the ID of the worklist the internal worklist item has been removed from
	 */
	@Override
	public void removedFromWorklist(UUID worklistID) {
		this.lock.writeLock().lock();
		try {
			// The tracker is created and registered even if the item was not hosted on that
			// worklist. In that case an empty tracker can appear in the changed properties.
			if (this.changedWorklists == null) {
				this.changedWorklists = new ChangeTrackingMap<>(ChangeCombiner.EQUAL_CHANGES);
				this.changedProperties.add(new ChangedProperty<>(WORKLIST.getProperty(), this.changedWorklists));
			}
			// A removal is only recorded when the ID was actually present, so removing twice
			// tracks a single change.
			if (this.worklistIDs.remove(worklistID)) {
				this.changedWorklists.change(worklistID, ChangeType.REMOVED);
			}
		} finally {
			this.lock.writeLock().unlock();
		}

	}

	/**
	 * Removes a substitution value for the current instance, i.e. a worklist reference
	 * that is not originated by the actually configured staff assignment rule.
	 * <p>
	 * If a change has occurred by performing this operation, the changed property map is
	 * maintained accordingly.
	 * </p>
	 * <p>
	 * If the worklist is not referenced by the object, it will return {@code null}.
	 * </p>
	 * 
	 * @param worklistId
	 *            the worklist to remove from the substitution set
	 * @return the set of originators that have been substituted by this operation; is
	 *         {@code null} if no change occurred
	 */
	@Override
	public Set<QualifiedAgent> removeSubstitution(UUID worklistId) {
		Set<QualifiedAgent> ret = null;
		this.lock.writeLock().lock();
		try {
			if (this.worklistIDs.contains(worklistId)) {
				// Originators are only removed for worklists that still host the item. For any
				// other worklist the result is null and nothing is tracked.
				ret = this.substitutionOriginators.remove(worklistId);
				if (null != ret) {
					if (null == this.changedSubsOrigWlIds) {
						this.changedSubsOrigWlIds = new ChangeTrackingMap<>(ChangeCombiner.DIFFERENT_CHANGES);
						this.changedProperties.add(new ChangedProperty<>(SUBSTITUTION_ORIGINATORS.getProperty(),
								this.changedSubsOrigWlIds));
					}
					this.changedSubsOrigWlIds.change(worklistId, ChangeType.REMOVED);
				}
			}
		} finally {
			this.lock.writeLock().unlock();
		}
		return ret;
	}

	/**
	 * <p>
	 * Setter that allows to set/replace the assigned agent.
	 * </p>
	 * <p>
	 * If this assignment changes the underlying worklist item, the change is stored in the
	 * changed properties of the item.
	 * </p>
	 * 
	 * @param agent
	 *            the agent to assign the item to
	 */
	@Override
	public void setAssignedAgent(QualifiedAgent agent) {
		this.lock.writeLock().lock();
		try {
			// A change is only recorded when the agent actually differs; equality is null-safe.
			if (!equals(this.assignedAgent, agent)) {
				this.assignedAgent = agent;
				this.changedProperties.add(WORKLIST_ITEM);
			}
		} finally {
			this.lock.writeLock().unlock();
		}
	}

	@Override
	public void setAssignmentDate(long timestamp) {
		this.lock.writeLock().lock();
		try {
			if (this.assignmentDate != timestamp) {
				this.assignmentDate = timestamp;
				this.changedProperties.add(WORKLIST_ITEM);
			}
		} finally {
			this.lock.writeLock().unlock();
		}
	}

	@Override
	public void setDescription(String description) {
		// Null descriptions are rejected before the lock is taken.
		ArgChecks.notNull(description, "description");
		this.lock.writeLock().lock();
		try {
			if (!equals(this.description, description)) {
				this.description = description;
				this.changedProperties.add(WORKLIST_ITEM);
			}
		} finally {
			this.lock.writeLock().unlock();
		}
	}

	@Override
	public void setProcessInstanceName(String instName) {
		// Null process instance names are rejected before the lock is taken.
		ArgChecks.notNull(instName, "instName");
		this.lock.writeLock().lock();
		try {
			if (!equals(this.processInstanceName, instName)) {
				this.processInstanceName = instName;
				this.changedProperties.add(WORKLIST_ITEM);
			}
		} finally {
			this.lock.writeLock().unlock();
		}
	}

	/**
	 * Setter method for the due date of the worklist item.<br>
	 * <br>
	 * The operation will update the changed properties if the provided attribute differs
	 * from the actual value.
	 * 
	 * @param timestamp
	 *            the new due date for that item; overriding the actual value
	 */
	@Override
	public void setDueDate(long timestamp) {
		this.lock.writeLock().lock();
		try {
			if (this.dueDate != timestamp) {
				this.dueDate = timestamp;
				this.changedProperties.add(WORKLIST_ITEM);
			}
		} finally {
			this.lock.writeLock().unlock();
		}
	}

	/**
	 * <p>
	 * Setter method for the actual worklist item priority.
	 * </p>
	 * <p>
	 * The change will be stored in the changed properties in case the priority differs
	 * from the actual value.
	 * </p>
	 * 
	 * @param priority
	 *            the actual priority of that worklist item
	 */
	@Override
	public void setPriority(int priority) {
		this.lock.writeLock().lock();
		try {
			if (this.priority != priority) {
				this.priority = priority;
				this.changedProperties.add(WORKLIST_ITEM);
			}
		} finally {
			this.lock.writeLock().unlock();
		}
	}

	/**
	 * Sets the state of the worklist item. If the state changes, the change is stored in
	 * the changed properties.
	 * 
	 * @param state
	 *            the actual <i>worklist item</i> state to be set
	 */
	@Override
	public void setState(WorklistConstants.WorklistItemState state) {
		this.lock.writeLock().lock();
		try {
			if (this.state != state) {
				this.state = state;
				this.changedProperties.add(WORKLIST_ITEM);
			}
		} finally {
			this.lock.writeLock().unlock();
		}
	}

	@Override
	public void setAboutToBeSuppressed() {
		this.lock.writeLock().lock();
		try {
			// This flag is transient. It is not tracked as a change, and setSuppressed clears it.
			this.aboutToBeSuppressed = true;
		} finally {
			this.lock.writeLock().unlock();
		}
	}

	/**
	 * Sets the actual <i>suppressed</i> flag of the representing worklist item and stores
	 * the <i>changed</i> status in case of a change.<br>
	 * <br>
	 * The <i>about to be suppressed</i> flag is reset in any case.
	 * 
	 * @param suppressed
	 *            the supressed state to be set
	 */
	@Override
	public void setSuppressed(boolean suppressed) {
		this.lock.writeLock().lock();
		try {
			// A change is only recorded when the flag flips, but the about-to-be-suppressed flag
			// is cleared in every case.
			if (this.suppressed != suppressed) {
				this.changedProperties.add(WORKLIST_ITEM);
			}
			this.suppressed = suppressed;
			this.aboutToBeSuppressed = false;
		} finally {
			this.lock.writeLock().unlock();
		}
	}

	@Override
	public void setTitle(String title) {
		this.lock.writeLock().lock();
		try {
			if (!equals(this.title, title)) {
				this.title = title;
				this.changedProperties.add(WORKLIST_ITEM);
			}
		} finally {
			this.lock.writeLock().unlock();
		}
	}

	@Override
	public ParameterDataContext getAttachedDataContext() {
		return this.parameterDataContext;
	}

	/**
	 * {@inheritDoc} <br>
	 * This method is only available for internal purposes.
	 */
	@Override
	public void setAttachedDataContext(ParameterDataContext dataContext) {
		// The data context is set without the lock and is not tracked as a change.
		this.parameterDataContext = dataContext;
	}

	/**
	 * {@inheritDoc} <br>
	 * This method is only available for internal purposes.
	 */
	@Override
	public void delegateTo(Set<QualifiedAgent> delegationRecipients, QualifiedAgent delegator, String comment) {
		// The recipients are copied before the lock is taken, so the caller's set is never read
		// while the lock is held.
		Set<QualifiedAgent> recipients = new HashSet<>(delegationRecipients);
		WorklistItem.Delegation delegation = new DefaultDelegation(delegator, recipients, comment);
		this.lock.writeLock().lock();
		try {
			if (this.changedDelegations == null) {
				this.changedDelegations = new ChangeTrackingMap<>(ChangeCombiner.SIMILAR_CHANGES);
				this.changedProperties.add(new ChangedProperty<>(DELEGATION_HISTORY.getProperty(),
						this.changedDelegations));
			}
			// Delegations are keyed by their level before the increment. The first delegation is
			// tracked as index 0, the second as index 1, and so on.
			this.changedDelegations.change(this.currentDelegationLevel, ChangeType.ADDED);
			this.delegations.add(delegation);
			this.changedProperties.add(WORKLIST_ITEM);
			// The level is incremented after tracking, so it always equals the index the next
			// delegation will get.
			this.currentDelegationLevel++;
		} finally {
			this.lock.writeLock().unlock();
		}
	}

	/**
	 * {@inheritDoc} <br>
	 * This method is only available for internal purposes.
	 */
	@Override
	public List<WorklistItem.Delegation> getDelegationHistory() {
		this.lock.readLock().lock();
		try {
			// A snapshot copy is returned, so later delegations do not appear in the returned
			// list.
			return Collections.unmodifiableList(new ArrayList<>(this.delegations));
		} finally {
			this.lock.readLock().unlock();
		}
	}

	/**
	 * Removes all {@link Delegation Delegations} by clearing the list. <br>
	 * This method is inteded for internal purpose only.
	 */
	@Override
	public void removeDelegations() {
		this.lock.writeLock().lock();
		try {
			if (this.changedDelegations == null) {
				this.changedDelegations = new ChangeTrackingMap<>(ChangeCombiner.SIMILAR_CHANGES);
				this.changedProperties.add(new ChangedProperty<>(DELEGATION_HISTORY.getProperty(),
						this.changedDelegations));
			}
			this.delegations.clear();
			// Every level up to the current one is marked as removed. With 3 delegations, indices
			// 0, 1 and 2 are tracked as removed. The entries are put directly, so earlier changes
			// on these indices are replaced instead of combined.
			for (int i = 0; i < this.currentDelegationLevel; ++i) {
				this.changedDelegations.put(i, ChangeType.REMOVED);
			}
			this.changedProperties.add(WORKLIST_ITEM);
			this.currentDelegationLevel = 0;
		} finally {
			this.lock.writeLock().unlock();
		}
	}

	/**
	 * {@inheritDoc} <br>
	 * This method is only available for internal purposes.
	 */
	@Override
	public List<Enquiry> getEnquiryStack() {
		this.lock.readLock().lock();
		try {
			// A snapshot copy is returned; the top of the stack is the last element.
			return Collections.unmodifiableList(new ArrayList<>(this.enquiries));
		} finally {
			this.lock.readLock().unlock();
		}
	}

	/**
	 * {@inheritDoc} <br>
	 * This method is only available for internal purposes.
	 */
	@Override
	public void enquireItem(Enquiry enquiry) {
		this.lock.writeLock().lock();
		try {
			if (this.changedEnquiries == null) {
				this.changedEnquiries = new ChangeTrackingMap<>(ChangeCombiner.SIMILAR_CHANGES);
				this.changedProperties
						.add(new ChangedProperty<>(ENQUIRY_STACK.getProperty(), this.changedEnquiries));
			}
			// is equivalent add, for we add the current Enquiry to the stack.
			this.changedEnquiries.put(this.enquiries.size(), ChangeType.ADDED);
			this.enquiries.add(enquiry);
			this.changedProperties.add(WORKLIST_ITEM);
			// A new enquiry clears any previous reply.
			this.repliedEnquiry = null;
		} finally {
			this.lock.writeLock().unlock();
		}
	}

	/**
	 * {@inheritDoc} <br>
	 * This method is only available for internal purposes.
	 */
	@Override
	public void replyEnquiry(Enquiry reply) {
		this.lock.writeLock().lock();
		try {
			if (this.changedEnquiries == null) {
				this.changedEnquiries = new ChangeTrackingMap<>(ChangeCombiner.SIMILAR_CHANGES);
				this.changedProperties
						.add(new ChangedProperty<>(ENQUIRY_STACK.getProperty(), this.changedEnquiries));
			}
			// is equivalent to remove, for we remove the current from the stack.
			this.changedEnquiries.put(this.enquiries.size() - 1, ChangeType.REMOVED);
			this.enquiries.remove(this.enquiries.size() - 1);
			// The comparison is by identity, so only a different reply object, including a change
			// to or from null, marks the item as changed.
			if (this.repliedEnquiry != reply) { // Might be null.
				this.changedProperties.add(WORKLIST_ITEM);
			}
			this.repliedEnquiry = reply;
		} finally {
			this.lock.writeLock().unlock();
		}
	}

	/**
	 * {@inheritDoc} <br>
	 * This method is only available for internal purposes.
	 */
	@Override
	public WorklistItem.Delegation getCurrentDelegation() {
		this.lock.readLock().lock();
		try {
			if (this.delegations.size() == 0) {
				return null;
			}
			// The latest delegation is the last element in the list.
			return this.delegations.get(this.delegations.size() - 1);
		} finally {
			this.lock.readLock().unlock();
		}
	}

	/**
	 * {@inheritDoc} <br>
	 * This method is only available for internal purposes.
	 */
	@Override
	public Enquiry getCurrentEnquiry() {
		this.lock.readLock().lock();
		try {
			if (this.enquiries.size() == 0) {
				return null;
			}
			// The current enquiry is the top of the stack, which is the last element.
			return this.enquiries.get(this.enquiries.size() - 1);
		} finally {
			this.lock.readLock().unlock();
		}
	}

	/**
	 * Setter for escalation related attributes on a worklist item.<br>
	 * <br>
	 * The method will leave the current escalation level unchanged.
	 * 
	 * @param timestamp
	 *            the new escalation timestamp that has to be reached to trigger the
	 *            associated escalation procedure
	 * @param escalationHandlingProcedureID
	 *            the escalation procedure ID to be invoked when the escalation time
	 *            stamp is reached
	 */
	@Override
	public void setEscalation(long timestamp, String escalationHandlingProcedureID) {
		this.lock.writeLock().lock();
		try {
			// The date and the procedure ID are updated together, even if only one of them
			// differs. The ID is interned, as in the constructor.
			if (!equals(this.escalationHandlingProcedureID, escalationHandlingProcedureID)
					|| this.escalationDate != timestamp) {
				this.escalationDate = timestamp;
				this.escalationHandlingProcedureID = StringTools.intern(escalationHandlingProcedureID);
				this.changedProperties.add(WORKLIST_ITEM);
			}
		} finally {
			this.lock.writeLock().unlock();
		}
	}

	private UUID[] availableStateWorklistIDs = null;

	/**
	 * <p>
	 * The originators for substitutions on the wrapped instance. Originators are persisted
	 * in back end and set upon creating of an {@link InternalWorklistItem}.
	 * </p>
	 * <p>
	 * This set is only available from the {@link InternalWorklistItem} (and its
	 * setters/getters respectively).
	 * </p>
	 * <p>
	 * The removal of substitutions are considered per {@link WorklistItem} on the
	 * {@link InternalWorklistItem} properties.
	 * </p>
	 * 
	 * @see #addedToWorklist(UUID, QualifiedAgent)
	 */
	private Map<UUID, Set<QualifiedAgent>> substitutionOriginators;

	/*
	 * Flag indicating whether the item is suppressed or not. The flag is changed by
	 * calling #setSuppressed(boolean); a modification is tracked in the changed
	 * properties.
	 */
	protected volatile boolean suppressed;

	private transient boolean aboutToBeSuppressed;
	/**
	 * The changes marked on the object itself, not the changes happened on the worklist
	 * maintained by that instance.<br>
	 * <br>
	 * This set will be replaced by an empty one when retrieving the changes with reset.
	 */
	protected transient Set<ChangedProperty<? extends Serializable>> changedProperties;
	/**
	 * The changes that occurred on the delegations associated with the item.
	 */
	protected transient ChangeTrackingMap<Integer> changedDelegations;

	/**
	 * The changes that occurred on the enquires associated with the item.<br>
	 */
	protected transient ChangeTrackingMap<Integer> changedEnquiries;
	/**
	 * The changes regarding the individual worklist item settings.<br>
	 * <br>
	 * The map contains an entry for each worklist ID worklist item settings object that is
	 * tracked.
	 */
	protected transient ChangeTrackingMap<UUID> changedIndItSetWlIds;
	/**
	 * Tracks the changes of the substitution originators per worklist ID.
	 * 
	 * @see #addedToWorklist(UUID, QualifiedAgent)
	 */
	protected transient ChangeTrackingMap<UUID> changedSubsOrigWlIds;
	/**
	 * Collection of changes regarding the mapping towards worklists.<br>
	 */
	protected transient ChangeTrackingMap<UUID> changedWorklists;

	@Override
	public int getAvailableStateDelegationIndex() {
		// This always returns 0, whatever the stored state.
		return 0;
	}

	@Override
	public UUID[] getAvailableStateWorklistIDs() {
		this.lock.readLock().lock();
		try {
			// A copy is returned, or null if no snapshot is stored.
			return this.availableStateWorklistIDs == null ? null : this.availableStateWorklistIDs.clone();
		} finally {
			this.lock.readLock().unlock();
		}
	}

	@Override
	public void restoreAvailableState() {
		this.lock.writeLock().lock();
		try {
			// Worklists absent from the snapshot are removed with tracking, before the IDs are
			// added back. IDs that are still hosted and appear in the snapshot are kept as they
			// are.
			List<UUID> snapshotIds = Arrays.asList(this.availableStateWorklistIDs);
			for (UUID hostedId : new ArrayList<>(this.worklistIDs)) {
				if (!snapshotIds.contains(hostedId)) {
					removedFromWorklist(hostedId);
				}
			}
			// Restoring always ends any suppression and also resets the about-to-be-suppressed
			// flag.
			setSuppressed(false);
			for (UUID worklistID : this.availableStateWorklistIDs) {
				addedToWorklist(worklistID);
			}
			removeAvailableState();
			this.changedProperties.add(WORKLIST_ITEM);
			this.changedProperties.add(AVAILABLE_STATE);
		} finally {
			this.lock.writeLock().unlock();
		}
	}

	@Override
	public void removeAvailableState() {
		this.lock.writeLock().lock();
		try {
			// Discarding the snapshot is always tracked, even if none was stored.
			this.availableStateWorklistIDs = null;
			this.changedProperties.add(WORKLIST_ITEM);
			this.changedProperties.add(AVAILABLE_STATE);
		} finally {
			this.lock.writeLock().unlock();
		}
	}

	/**
	 * Stores the current worklist IDs the item is maintained by.<br>
	 * <br>
	 * This method does nothing in case the worklist item is NOT in state
	 * <tt>AVAILABLE</tt> and not delegated.
	 */
	@Override
	public void storeCurrentState(boolean delegated) {
		this.lock.writeLock().lock();
		try {
			// A snapshot is only taken for available items, or when delegating. Otherwise an
			// earlier snapshot is kept unchanged.
			if (this.state != WorklistConstants.WorklistItemState.AVAILABLE && !delegated) {
				return;
			}
			// The snapshot is sorted, like the one passed to the constructor, so equal sets of
			// worklists give equal arrays.
			this.availableStateWorklistIDs = this.worklistIDs.toArray(new UUID[this.worklistIDs.size()]);
			Arrays.sort(this.availableStateWorklistIDs);
			this.changedProperties.add(WORKLIST_ITEM);
			this.changedProperties.add(AVAILABLE_STATE);
		} finally {
			this.lock.writeLock().unlock();
		}
	}

	@Override
	public boolean hasIndividualWorklistItemSettings(UUID worklistID) {
		this.lock.readLock().lock();
		try {
			return this.itemSettings.get(worklistID) != null;
		} finally {
			this.lock.readLock().unlock();
		}
	}

	@Override
	public IndividualWorklistItemSettings getIndividualWorklistItemSettings(UUID worklistID) {
		IndividualWorklistItemSettings ret;
		this.lock.readLock().lock();
		try {
			IndividualWorklistItemSettings settings = this.itemSettings.get(worklistID);
			if (settings == null) {
				// When no settings are stored, a new empty settings object is returned. It is not
				// stored, so changing it has no effect on this item.
				settings = new DefaultIndividualWorklistItemSettings(worklistID, null, null);
			}
			ret = settings;
		} finally {
			this.lock.readLock().unlock();
		}
		return ret;
	}

	@Override
	public Set<IndividualWorklistItemSettings> getIndividualWorklistItemSettings() {
		this.lock.readLock().lock();
		try {
			// Callers get a new set, but it contains the same settings objects that are stored in
			// this item.
			return new HashSet<>(this.itemSettings.values());
		} finally {
			this.lock.readLock().unlock();
		}
	}

	@Override
	public boolean updateIndividualWorklistItemSettings(IndividualWorklistItemSettings iwis) {
		ChangeType change = null;
		this.lock.writeLock().lock();
		try {
			// Settings are matched by worklist ID. The stored object is updated field by field
			// rather than replaced, and every differing field is merged into one change type.
			UUID worklistID = iwis.getWorklistID();
			IndividualWorklistItemSettings settings = this.itemSettings.get(worklistID);
			if (settings == null) {
				if (!isEmpty(iwis)) {
					// The incoming settings are copied, so later changes by the caller cannot
					// modify the stored settings.
					this.itemSettings.put(worklistID, new DefaultIndividualWorklistItemSettings(iwis));
					change = ChangeType.ADDED;
				}
			} else if (isEmpty(iwis)) {
				this.itemSettings.remove(worklistID);
				change = ChangeType.REMOVED;
			} else {
				// notice that changes will also be assigned if concerning values will be
				// reset to its default value
				String oldString = settings.getIndividualTitle();
				String newString = iwis.getIndividualTitle();
				ChangeType change2 = ChangeType.getChangeType(oldString, newString);
				if (change2 != null) {
					settings.setIndividualTitle(newString);
					change = ChangeCombiner.DIFFERENT_CHANGES.combineChanges(change, change2);
				}
				oldString = settings.getIndividualDescription();
				newString = iwis.getIndividualDescription();
				change2 = ChangeType.getChangeType(oldString, newString);
				if (change2 != null) {
					settings.setIndividualDescription(newString);
					change = ChangeCombiner.DIFFERENT_CHANGES.combineChanges(change, change2);
				}
				long oldDate = settings.getIndividualEscalationDate();
				long newDate = iwis.getIndividualEscalationDate();
				// The escalation date and the escalation procedure form a single change, and both
				// are set together by one setter.
				change2 = ChangeType.getChangeType(oldDate, newDate);
				oldString = settings.getIndividualEscalationHandlingProcedureID();
				newString = iwis.getIndividualEscalationHandlingProcedureID();
				change2 = ChangeCombiner.DIFFERENT_CHANGES.combineChanges(change2,
						ChangeType.getChangeType(oldString, newString));
				if (change2 != null) {
					settings.setIndividualEscalation(newDate, newString);
					change = ChangeCombiner.DIFFERENT_CHANGES.combineChanges(change, change2);
				}
				oldDate = settings.getIndividualDueDate();
				newDate = iwis.getIndividualDueDate();
				change2 = ChangeType.getChangeType(oldDate, newDate);
				if (change2 != null) {
					settings.setIndividualDueDate(newDate);
					change = ChangeCombiner.DIFFERENT_CHANGES.combineChanges(change, change2);
				}
				int oldInt = settings.getIndividualPriority();
				int newInt = iwis.getIndividualPriority();
				change2 = ChangeType.getChangeType(oldInt, newInt);
				if (change2 != null) {
					settings.setIndividualPriority(newInt);
					change = ChangeCombiner.DIFFERENT_CHANGES.combineChanges(change, change2);
				}
				oldDate = settings.getResubmissionDate();
				newDate = iwis.getResubmissionDate();
				change2 = ChangeType.getChangeType(oldDate, newDate);
				if (change2 != null) {
					settings.setResubmissionDate(iwis.getResubmissionDate());
					change = ChangeCombiner.DIFFERENT_CHANGES.combineChanges(change, change2);
				}
				Map<String, String> oldUa = settings.getIndividualUserAttributes();
				Map<String, String> newUa = iwis.getIndividualUserAttributes();
				// User attributes in the new settings are added or updated. Attributes missing
				// from it are removed by the next loop, so the result mirrors the new settings.
				for (Map.Entry<String, String> attribute : newUa.entrySet()) {
					if (oldUa.containsKey(attribute.getKey())) {
						if (!equals(oldUa.get(attribute.getKey()), attribute.getValue())) {
							settings.setUserAttributeValue(attribute.getKey(), attribute.getValue());
							change = ChangeCombiner.DIFFERENT_CHANGES.combineChanges(change, ChangeType.CHANGED);
						}
					} else {
						settings.setUserAttributeValue(attribute.getKey(), attribute.getValue());
						change = ChangeCombiner.DIFFERENT_CHANGES.combineChanges(change, ChangeType.ADDED);
					}
				}
				for (String attribute : oldUa.keySet()) {
					if (!newUa.containsKey(attribute)) {
						settings.removeUserAttributeValue(attribute);
						change = ChangeCombiner.DIFFERENT_CHANGES.combineChanges(change, ChangeType.REMOVED);
					}
				}
				// Plug-in data is only added or updated here; entries that are absent from the new
				// settings are kept.
				Map<String, PluginData> oldPd = settings.getIndividualPluginDatas();
				Map<String, PluginData> newPd = iwis.getIndividualPluginDatas();
				for (Map.Entry<String, PluginData> data : newPd.entrySet()) {
					if (oldPd.containsKey(data.getKey())) {
						if (!equals(oldPd.get(data.getKey()), data.getValue())) {
							settings.setIndividualPluginData(data.getValue());
							change = ChangeCombiner.DIFFERENT_CHANGES.combineChanges(change, ChangeType.CHANGED);
						}
					} else {
						settings.setIndividualPluginData(data.getValue());
						change = ChangeCombiner.DIFFERENT_CHANGES.combineChanges(change, ChangeType.ADDED);
					}
				}
			}
			// Only one combined change type is recorded per worklist. It is put directly,
			// replacing any earlier change tracked for that worklist.
			if (change != null) {
				if (this.changedIndItSetWlIds == null) {
					this.changedIndItSetWlIds = new ChangeTrackingMap<>(ChangeCombiner.DIFFERENT_CHANGES);
					ChangedProperty<UUID> prop = new ChangedProperty<UUID>(INDIVIDUAL_ITEM_SETTINGS.getProperty(),
							this.changedIndItSetWlIds);
					this.changedProperties.add(prop);
				}
				this.changedIndItSetWlIds.put(worklistID, change);
			}
		} finally {
			this.lock.writeLock().unlock();
		}
		// The result is true exactly when some change was tracked.
		return change != null;
	}

	/**
	 * <p>
	 * Checks if an {@link IndividualWorklistItemSettings} contains any values. In case
	 * that all checked values are empty, {@code true} will be returned. Otherwise, only
	 * {@code false} will be returned.
	 * </p>
	 * <p>
	 * This method is used to decide whether the storage of the underlying settings should
	 * also be marked as tracked changes.
	 * </p>
	 * 
	 * @param iwis
	 *            the individual worklist item settings to check
	 * @return {@code true} if not any value within the settings is set, otherwise
	 *         {@code false}
	 */
	protected boolean isEmpty(IndividualWorklistItemSettings iwis) {
		// Settings count as empty only if every field holds its default value. Text fields count
		// as set when ConfigurationTools.stringValid accepts them, numeric fields when they are
		// non-zero, and collections when they are non-null and non-empty.
		if (ConfigurationTools.stringValid(iwis.getIndividualTitle())) {
			return false;
		}
		if (ConfigurationTools.stringValid(iwis.getIndividualDescription())) {
			return false;
		}
		if (iwis.getIndividualPriority() != 0) {
			return false;
		}
		if (iwis.getIndividualDueDate() != 0) {
			return false;
		}
		if (ConfigurationTools.stringValid(iwis.getIndividualEscalationHandlingProcedureID())) {
			return false;
		}
		if (iwis.getResubmissionDate() != 0) {
			return false;
		}
		if (iwis.getIndividualEscalationDate() != 0) {
			return false;
		}
		if (iwis.getIndividualUserAttributes() != null && iwis.getIndividualUserAttributes().size() > 0) {
			return false;
		}
		if (iwis.getIndividualSupportedPlugins() != null && iwis.getIndividualSupportedPlugins().size() > 0) {
			return false;
		}
		if (iwis.getUserAttributes() != null && iwis.getUserAttributes().size() > 0) {
			return false;
		}
		if (iwis.getSupportedPlugins() != null && iwis.getSupportedPlugins().size() > 0) {
			return false;
		}
		return true;
	}

	/**
	 * Plug-in data is equal when both the plug-in ID and the data match. Two nulls are equal; null
	 * and non-null are not.
	 */
	private boolean equals(PluginData pluginData1, PluginData pluginData2) {
		if (pluginData1 == null) {
			return pluginData2 == null;
		}
		if (pluginData2 == null) {
			return false;
		}
		return pluginData1.getPluginID().equals(pluginData2.getPluginID())
				&& pluginData1.getPluginData().equals(pluginData2.getPluginData());
	}

	/**
	 * Overloaded. See {@link #setPluginData(String, PluginData)} for details.
	 * 
	 * @param pluginData
	 *            the plug-in data stored for the attached plug-in under extension point
	 *            {@value #EXTENSION_POINT_ID}
	 * @see PluginData
	 * @see #setPluginData(String, PluginData)
	 */
	@Override
	public void setPluginData(PluginData pluginData) {
		setPluginData(EXTENSION_POINT_ID, pluginData);
	}

	/**
	 * This method allows to store {@link PluginData} for a given extension point.<br>
	 * <br>
	 * This method is only available for internal purposes.
	 * 
	 * @param extPointId
	 *            the ID of the extension point to specify the exact purpose of the data
	 *            set
	 * @param pluginData
	 *            the data to be applied to the plug-in
	 * @see PluginData
	 * @see #setPluginData(PluginData)
	 */
	@Override
	public void setPluginData(String extPointId, PluginData pluginData) {
		this.lock.writeLock().lock();
		try {
			// The plug-in is registered under its own ID. The nested call takes the reentrant
			// write lock again and records the change.
			addSupportedPlugin(extPointId, pluginData.getPluginID(), pluginData);
		} finally {
			this.lock.writeLock().unlock();
		}
	}

	/**
	 * This comparison is null-safe: two nulls are equal, and null differs from any string.
	 */
	private boolean equals(String string1, String string2) {
		if (string1 == null) {
			return string2 == null;
		}
		return string1.equals(string2);
	}

	private boolean equals(QualifiedAgent agent1, QualifiedAgent agent2) {
		boolean ret;
		if (agent1 == null) {
			ret = agent2 == null;
		} else {
			ret = agent1.equals(agent2);
		}
		return ret;
	}

	/**
	 * Reconstruct the transient fields upon deserialization.
	 * 
	 * @param in
	 *            the pre-initialized input stream
	 * @throws IOException
	 *             an exception regarding IO has occurred
	 * @throws ClassNotFoundException
	 *             a class could not be found during reconstruction
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Transient state does not survive serialization. The lock and an empty change set are
		// recreated, so a deserialized item reports no pending changes. The IDs are interned
		// again, because deserialized strings are new instances.
		in.defaultReadObject();
		this.lock = new ReentrantReadWriteLock();
		this.changedProperties = new HashSet<>();
		this.changedDelegations = null;
		this.changedEnquiries = null;
		this.changedIndItSetWlIds = null;
		this.changedSubsOrigWlIds = null;
		this.changedWorklists = null;
		this.escalationHandlingProcedureID = StringTools.intern(this.escalationHandlingProcedureID);
		this.distributionHandlingProcedureID = StringTools.intern(this.distributionHandlingProcedureID);
		this.delegationHandlingProcedureID = StringTools.intern(this.delegationHandlingProcedureID);
	}

	@Override
	public Set<ChangedProperty<? extends Serializable>> getChangedProperties(boolean reset) {
		// The write lock is taken even without reset, so the copy cannot overlap with a concurrent
		// change.
		this.lock.writeLock().lock();
		try {
			Set<ChangedProperty<? extends Serializable>> ret;
			if (reset) {
				// With reset, the caller receives the live set and all trackers start again from
				// null. Changes made afterwards are tracked in new objects, so the returned set no
				// longer changes.
				ret = this.changedProperties;
				this.changedProperties = new HashSet<>();
				this.changedDelegations = null;
				this.changedEnquiries = null;
				this.changedIndItSetWlIds = null;
				this.changedSubsOrigWlIds = null;
				this.changedWorklists = null;
			} else {
				ret = new HashSet<>(this.changedProperties);
			}
			return ret;
		} finally {
			this.lock.writeLock().unlock();
		}
	}

	/**
	 * <p>
	 * Gets all {@link QualifiedAgent substitution originators} associated for the given
	 * {@link UUID worklist}s.
	 * </p>
	 * <p>
	 * Substitution originators are persisted in the backend and deployed upon loading the
	 * associated {@link InternalWorklistItem}.
	 * </p>
	 * 
	 * @return a map containing the substitution originators per {@link UUID} for this
	 *         instance
	 * @see #getChangedProperties(boolean)
	 */
	@Override
	public Map<UUID, Set<QualifiedAgent>> getSubstitutionOriginators() {
		this.lock.readLock().lock();
		try {
			// A shallow copy is returned: the map is new, but the originator sets are the ones
			// stored in this item.
			return new HashMap<>(this.substitutionOriginators);
		} finally {
			this.lock.readLock().unlock();
		}
	}

	/**
	 * The lock is null while the superclass constructor is still running, because this class only
	 * assigns it afterwards. Any superclass code that reaches this override during construction
	 * must then read without locking instead of failing.
	 */
	@Override
	public Map<String, Set<String>> getSupportedPlugins() {
		// the lock may not be initialised yet, e.g. while the super constructor runs
		if (this.lock == null) {
			return super.getSupportedPlugins();
		}
		this.lock.readLock().lock();
		try {
			return super.getSupportedPlugins();
		} finally {
			this.lock.readLock().unlock();
		}
	}

	@Override
	public PluginData getPluginData(String pluginID) {
		// The null check covers calls made from the superclass constructor, before this class has
		// created the lock.
		if (this.lock == null) {
			return super.getPluginData(pluginID);
		}
		this.lock.readLock().lock();
		try {
			return super.getPluginData(pluginID);
		} finally {
			this.lock.readLock().unlock();
		}
	}

	@Override
	public Map<String, PluginData> getPluginDatas() {
		// The null check covers calls made from the superclass constructor, before this class has
		// created the lock.
		if (this.lock == null) {
			return super.getPluginDatas();
		}
		this.lock.readLock().lock();
		try {
			return super.getPluginDatas();
		} finally {
			this.lock.readLock().unlock();
		}
	}

	@Override
	public void addSupportedPlugin(String extensionPointID, String pluginID, PluginData data) {
		// During superclass construction there is neither a lock nor a change set yet, so the
		// plug-in is added directly and no change is recorded. Initial values therefore never show
		// up as changes.
		if (this.lock == null) {
			super.addSupportedPlugin(extensionPointID, pluginID, data);
			return;
		}
		this.lock.writeLock().lock();
		try {
			// The change is recorded before delegating to the superclass, even if the call turns
			// out not to modify anything.
			this.changedProperties.add(WORKLIST_ITEM);
			super.addSupportedPlugin(extensionPointID, pluginID, data);
		} finally {
			this.lock.writeLock().unlock();
		}
	}

	@Override
	public void removeSupportedPlugin(String pluginID) {
		// During superclass construction there is neither a lock nor a change set yet, so the
		// plug-in is removed directly and no change is recorded.
		if (this.lock == null) {
			super.removeSupportedPlugin(pluginID);
			return;
		}
		this.lock.writeLock().lock();
		try {
			this.changedProperties.add(WORKLIST_ITEM);
			super.removeSupportedPlugin(pluginID);
		} finally {
			this.lock.writeLock().unlock();
		}
	}

	@Override
	public Map<String, String> getUserAttributes() {
		// The null check covers reads made from the superclass constructor, before the lock
		// exists.
		if (this.lock == null) {
			return super.getUserAttributes();
		}
		this.lock.readLock().lock();
		try {
			return super.getUserAttributes();
		} finally {
			this.lock.readLock().unlock();
		}
	}

	@Override
	public String getUserAttributeValue(String attributeName) {
		// The null check covers reads made from the superclass constructor, before the lock
		// exists.
		if (this.lock == null) {
			return super.getUserAttributeValue(attributeName);
		}
		this.lock.readLock().lock();
		try {
			return super.getUserAttributeValue(attributeName);
		} finally {
			this.lock.readLock().unlock();
		}
	}

	@Override
	public void setUserAttributeValue(String attributeName, String attributeValue) {
		// During superclass construction, attributes are written directly without recording a
		// change, because the change set does not exist yet.
		if (this.lock == null) {
			super.setUserAttributeValue(attributeName, attributeValue);
			return;
		}
		this.lock.writeLock().lock();
		try {
			this.changedProperties.add(WORKLIST_ITEM);
			super.setUserAttributeValue(attributeName, attributeValue);
		} finally {
			this.lock.writeLock().unlock();
		}
	}

	@Override
	public void setUserAttributes(Map<String, String> userAttributes) {
		// During superclass construction, attributes are replaced directly without recording a
		// change, because the change set does not exist yet.
		if (this.lock == null) {
			super.setUserAttributes(userAttributes);
			return;
		}
		this.lock.writeLock().lock();
		try {
			this.changedProperties.add(WORKLIST_ITEM);
			super.setUserAttributes(userAttributes);
		} finally {
			this.lock.writeLock().unlock();
		}
	}

	@Override
	public void removeUserAttributeValue(String attributeName) {
		// During superclass construction, the attribute is removed directly without recording a
		// change, because the change set does not exist yet.
		if (this.lock == null) {
			super.removeUserAttributeValue(attributeName);
			return;
		}
		this.lock.writeLock().lock();
		try {
			this.changedProperties.add(WORKLIST_ITEM);
			super.removeUserAttributeValue(attributeName);
		} finally {
			this.lock.writeLock().unlock();
		}
	}

}
