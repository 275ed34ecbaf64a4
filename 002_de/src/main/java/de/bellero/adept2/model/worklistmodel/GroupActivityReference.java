package de.bellero.adept2.model.worklistmodel;

import java.util.UUID;

/**
 * An activity reference that belongs to a group of activities.
 */
public interface GroupActivityReference extends ActivityReference
{
	/** @return the ID of the group, null if the activity belongs to none */
	public UUID getGroupId();
}
