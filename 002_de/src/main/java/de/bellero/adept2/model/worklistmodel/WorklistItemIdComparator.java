/*
 * Orders work items by comparing their UUIDs with UUID.compareTo.
 */
package de.bellero.adept2.model.worklistmodel;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders work items by their IDs.
 */
public class WorklistItemIdComparator implements Comparator<WorklistItem>, Serializable
{
	private static final long serialVersionUID = 1L;

	@Override
	public int compare(WorklistItem o1, WorklistItem o2)
	{
		// An item or item ID that is null throws NullPointerException.
		return o1.getID().compareTo(o2.getID());
	}
}
