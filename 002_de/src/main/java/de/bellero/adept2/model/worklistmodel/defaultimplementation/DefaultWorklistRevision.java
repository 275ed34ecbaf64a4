/*
 * Pairs an initialisation date with an update count. equals compares both numbers against any
 * WorklistRevision, and toString prints count@date, e.g. 7@1000.
 */
package de.bellero.adept2.model.worklistmodel.defaultimplementation;

import de.bellero.adept2.model.worklistmodel.WorklistRevision;

/**
 * Default implementation of {@link WorklistRevision}.
 */
public class DefaultWorklistRevision implements WorklistRevision
{
	private static final long serialVersionUID = 1L;

	private final long initialisationDate;
	private final long updateCount;

	public DefaultWorklistRevision(long initialisationDate, long updateCount)
	{
		this.initialisationDate = initialisationDate;
		this.updateCount = updateCount;
	}

	@Override
	public long getInitialisationDate()
	{
		return initialisationDate;
	}

	@Override
	public long getUpdateCount()
	{
		return updateCount;
	}

	@Override
	public boolean equals(Object obj)
	{
		return this == obj || obj instanceof WorklistRevision
				&& initialisationDate == ((WorklistRevision) obj).getInitialisationDate()
				&& updateCount == ((WorklistRevision) obj).getUpdateCount();
	}

	@Override
	public int hashCode()
	{
		// Hashes the same two fields that equals compares; for date 1000 and count 7 this gives
		// 1000*31+7 = 31007, and int overflow simply wraps.
		return Long.hashCode(initialisationDate) * 31 + Long.hashCode(updateCount);
	}

	@Override
	public String toString()
	{
		return updateCount + "@" + initialisationDate;
	}
}
