package de.bellero.adept2.core.worklistmanager.defaultimplementation;

import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.model.worklistmodel.InternalWorklist;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItem;

/**
 * Internal contract for all classes implementing escalation for worklists.
 *
 */
public interface EscalationManager {

	/**
	 * This method should be notified when a new worklist item was created, so that
	 * the escalation manager can keep track of the new worklist item.
	 *
	 * @param itemAdded The newly added worklist item
	 */
	void worklistItemAdded(InternalWorklistItem itemAdded);

	/**
	 * This method should be notified when a worklist item was removed, so that the
	 * escalation manager stops tracking the removed worklist item.
	 *
	 * @param itemRemoved The removed worklist item
	 */
	void worklistItemRemoved(InternalWorklistItem itemRemoved);

	/**
	 * This method should be notified when a worklist item was updated, so that the
	 * escalation manager can adapt its internal structures if necessary.
	 *
	 * @param itemUpdated The worklist item that was updated
	 */
	void worklistItemUpdated(InternalWorklistItem itemUpdated);

	/**
	 * This method should be notified when a worklist item (potentially already
	 * tracked by this escalation manager) is added to a specific worklist, so the
	 * escalation manager can add it to its own internal structures.
	 *
	 * @param addedItem    The added worklist item
	 * @param wlToAddItem  The worklist to which the worklist item was added
	 */
	void worklistItemAddedToWorklist(InternalWorklistItem addedItem, InternalWorklist<InternalWorklistItem> wlToAddItem);

	/**
	 * This method should be notified when a worklist item was removed from a
	 * specific worklist, so the escalation manager can remove it from its own
	 * internal structures as well.
	 *
	 * @param removedItem      The removed worklist item.
	 * @param wlWithRemovedItem The worklist from which the worklist item was removed
	 */
	void worklistItemRemovedFromWorklist(InternalWorklistItem removedItem,
			InternalWorklist<InternalWorklistItem> wlWithRemovedItem);

	/**
	 * This method should be notified when a new client worklist item was created to
	 * notify the escalation manager of a change. Since the internal worklist items
	 * will most likely contain the same data, only escalation levels can be changed
	 * in the client worklist item though. Therefore, that is what this method deals
	 * with, it ensures that the client work list item and the internal worklist item
	 * take an identical escalation level if necessary.
	 *
	 * @param clientItem The updated client worklist item
	 */
	void clientWorklistItemUpdated(ClientWorklistItem clientItem);
}
