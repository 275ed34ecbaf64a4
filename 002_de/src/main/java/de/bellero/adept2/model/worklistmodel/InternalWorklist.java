package de.bellero.adept2.model.worklistmodel;

import de.bellero.adept2.model.filter.Filter;

import java.util.Map;

/**
 * A worklist as the worklist manager keeps it: it records its updates for the client worklists
 * and the absence of its agent.
 *
 * @param <T> the type of the items
 */
public interface InternalWorklist<T extends InternalWorklistItem> extends Worklist<T>
{
	/** @return whether the item was added */
	public boolean addWorklistItem(T item);

	public void updateWorklistItem(T item);

	public void removeWorklistItem(T item);

	/** @return the changes since the revision, only the items passing the filter */
	public WorklistUpdate getUpdates(long sinceRevision, Filter worklistFilter);

	/** Takes over the individual settings of the client item. */
	public void updateIndividualSettings(ClientWorklistItem clientWorklistItem);

	/** @return the next ID for a client worklist (increased) */
	public long getNextClientWorklistId();

	/**
	 * inc chooses whether the counter is increased, as the no-argument form always does.
	 */
	public long getNextClientWorklistId(boolean inc);

	public void addUpdateableClientWorklist(ClientWorklist clientWorklist);

	/**
	 * Keyed by client worklist ID, the key removeUpdateableClientWorklist(long) takes.
	 */
	public Map<Long, ClientWorklist> getUpdateableClientWorklists();

	public void removeUpdateableClientWorklist(ClientWorklist clientWorklist);

	/** Removes the client worklist with the given ID from the client worklists kept up to date. */
	public void removeUpdateableClientWorklist(long clientWorklistId);

	/** @return the rule selecting the substitutes of the absent agent */
	public String getSubstitutionRule();

	/**
	 * from and to are returned by getAbsenceFromDate and getAbsenceToDate; substitutionRule by
	 * getSubstitutionRule.
	 */
	public void setAbsent(long from, long to, String substitutionRule);

	/**
	 * Ends the absence set by setAbsent.
	 */
	public void setPresent();

	public long getAbsenceFromDate();

	public long getAbsenceToDate();

	/** @return whether the agent is present now */
	public boolean isPresentNow();
}
