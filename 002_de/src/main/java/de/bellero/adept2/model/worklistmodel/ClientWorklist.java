package de.bellero.adept2.model.worklistmodel;

import de.bellero.adept2.model.communication.ProxyCallback;

import java.util.Objects;
import java.util.UUID;

/**
 * The copy of a worklist at a client, kept up to date by worklist updates. Registered at the worklist manager for push
 * updates, it is passed as callback (the manager updates the client's copy).
 */
@ProxyCallback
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

	/**
	 * The equality of client worklists, for implementations to use in their {@code equals}: two client worklists
	 * are equal if they are copies of the same worklist with the same client worklist ID.
	 *
	 * @param cw the client worklist whose {@code equals} is called
	 * @param obj the object to compare with
	 * @return whether both denote the same client worklist
	 */
	public static boolean equals(ClientWorklist cw, Object obj)
	{
		// Identical references, including two nulls, are equal. A null cw is equal to nothing
		// else.
		if (cw == obj)
			return true;
		if (null == cw || !(obj instanceof ClientWorklist))
			return false;
		ClientWorklist other = (ClientWorklist) obj;
		// Both IDs must match. An implementation using this in equals must base its hashCode on
		// the same two values.
		return Objects.equals(cw.getID(), other.getID()) && cw.getClientWorklistId() == other.getClientWorklistId();
	}
}
