package de.bellero.adept2.model.worklistmodel;

import de.bellero.adept2.model.common.changetracking.ChangedProperty;
import de.bellero.adept2.model.common.changetracking.PropertyTracker;

import java.io.Serializable;

/**
 * The properties of an internal work item whose changes are tracked (for storing only what
 * changed).
 */
public interface InternalWorklistItemProperties extends PropertyTracker
{
	/** the attributes of the item itself */
	public static final ChangedProperty<Serializable> WORKLIST_ITEM = new ChangedProperty<>("WorklistItem", null);

	/** the worklists the item is on (inner elements: worklist IDs) */
	public static final ChangedProperty<Serializable> WORKLIST = new ChangedProperty<>("Worklist", null);

	/** the individual settings (inner elements: worklist IDs) */
	public static final ChangedProperty<Serializable> INDIVIDUAL_ITEM_SETTINGS = new ChangedProperty<>(
			"IndividualItemSettings", null);

	/** the substitution originators (inner elements: worklist IDs) */
	public static final ChangedProperty<Serializable> SUBSTITUTION_ORIGINATORS = new ChangedProperty<>(
			"SubstitutionOriginators", null);

	/** the stored available state */
	public static final ChangedProperty<Serializable> AVAILABLE_STATE = new ChangedProperty<>("AvailableState", null);

	/** the delegations */
	public static final ChangedProperty<Serializable> DELEGATION_HISTORY = new ChangedProperty<>("DelegationHistory",
			null);

	/** the enquiries */
	public static final ChangedProperty<Serializable> ENQUIRY_STACK = new ChangedProperty<>("EnquiryStack", null);
}
