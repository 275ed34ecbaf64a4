package de.bellero.adept2.model.worklistmodel;

import de.bellero.adept2.model.common.UserAttributeContainer;

import java.io.Serializable;
import java.util.Collection;
import java.util.UUID;

/**
 * The changes of a worklist from one revision to another.
 */
public interface WorklistUpdate extends UserAttributeContainer, Serializable
{
	public UUID getWorklistID();

	public WorklistRevision getSourceRevision();

	public long getTargetRevision();

	/** @return the highest priority of the changed items */
	public int getMaxPriority();

	public Collection<WorklistItemUpdate<ClientWorklistItem>> getAll();
}
