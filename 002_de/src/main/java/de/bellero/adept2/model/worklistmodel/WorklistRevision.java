package de.bellero.adept2.model.worklistmodel;

import java.io.Serializable;

/**
 * The revision of a worklist: the date its revision counting began and the number of updates
 * since.
 */
public interface WorklistRevision extends Serializable
{
	/** @return the date (ms) the revision counting of the worklist began */
	public long getInitialisationDate();

	/** @return the number of updates since the initialisation */
	public long getUpdateCount();
}
