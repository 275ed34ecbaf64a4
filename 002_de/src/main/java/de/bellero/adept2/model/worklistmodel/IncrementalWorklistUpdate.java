package de.bellero.adept2.model.worklistmodel;

import de.bellero.adept2.model.common.collection.RemoteIterator;

import java.util.List;
import java.util.UUID;

/**
 * A worklist update that is fetched piecewise.
 */
public interface IncrementalWorklistUpdate extends RemoteIterator<List<WorklistItemUpdate<ClientWorklistItem>>>
{
	public UUID getWorklistID();

	public WorklistRevision getSourceRevision();

	public long getTargetRevision();

	public int getMaxPriority();
}
