package de.bellero.adept2.model.worklistmodel;

import java.util.UUID;

/**
 * The copy of a worklist at a client, kept up to date by worklist updates.
 */
public interface ClientWorklist extends Worklist<ClientWorklistItem>
{
	/** @return the ID of the client worklist among those of the worklist */
	public long getClientWorklistId();

	public WorklistUpdateConfiguration getWorklistUpdateConfiguration();

	/** Applies the update. */
	public void updateWorklist(WorklistUpdate update);

	/** Applies an update that is fetched piecewise. */
	public void updateWorklistIncrementally(UUID worklistId, WorklistRevision srcRevision, long trgtRevision,
			int maxPriority, IncrementalWorklistUpdate update);

	public void addWorklistListener(ClientWorklistListener listener);

	public void removeWorklistListener(ClientWorklistListener listener);

	public ClientWorklistListener[] getWorklistListeners();

	public void removeUserAttributeValue(String attributeName);
}
