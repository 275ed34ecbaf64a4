package de.bellero.adept2.model.worklistmodel;

/**
 * Is told about the updates of a client worklist.
 */
public interface ClientWorklistListener
{
	/**
	 * Gets the worklist along with the update, so one listener can serve several worklists.
	 */
	public void worklistUpdated(ClientWorklist worklist, WorklistUpdate update);
}
