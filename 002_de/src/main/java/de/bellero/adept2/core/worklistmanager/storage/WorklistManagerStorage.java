package de.bellero.adept2.core.worklistmanager.storage;

import de.bellero.adept2.util.DataSourceException;

import java.util.Set;
import java.util.UUID;

//this describes the actual persistence layer

public interface WorklistManagerStorage
{

	/**
	 * Both accessors expose the sub-storages for worklists and items that share this persistence
	 * layer.
	 */
	public abstract WorklistStorage getWorklistStorage();

	public abstract WorklistItemStorage getWorklistItemStorage();

	/**
	 * Together with abortInitialUpdate and initialUpdateComplete, this brackets the initial
	 * update, so getInconsistentItems may be empty when the update did not run.
	 */
	public abstract void prepareInitialUpdate() throws DataSourceException;

	public abstract void abortInitialUpdate() throws DataSourceException;

	/**
	 * During recovery an internal consistency check that possibly repairs inconsistent data can take place.
	 * After the recovery is completed the list of inconsistent worklistItems can be retrieved with this method.
	 * If a real recovery takes place the list is not empty.
	 *
	 * @return Always returns an instance (may be the empty collection when the initial update or any consistency check did not take place)
	 */
	public abstract Set<UUID> getInconsistentItems();

	public abstract void initialUpdateComplete() throws DataSourceException;
}
