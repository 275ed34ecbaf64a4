package de.bellero.adept2.core.inittab;

import de.bellero.adept2.base.service.ConfigurableService;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.executionmanager.InstanceStateListener;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.inittab.InitTabEntry;
import de.bellero.adept2.model.inittab.InitType;

import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Starts the process instances of the init table: the BOOT entries when the platform starts, the
 * RESPAWN entries whenever their instances end, and the SHUTDOWN entries before it stops.
 */
public interface InitTabManager extends ConfigurableService, InstanceStateListener
{
	/**
	 * @param session
	 *            the session of the caller
	 * @return the entries of the init table by type and level
	 */
	public Map<InitType, TreeMap<Integer, InitTabEntry>> getInitTab(SessionToken session);

	/**
	 * @param session
	 *            the session of the caller
	 * @param type
	 *            the type of the entry
	 * @param level
	 *            the level of the entry
	 * @return the input data the instances of the entry are started with
	 */
	public DataContainer getInitTabInputData(SessionToken session, InitType type, int level);

	/**
	 * @param session
	 *            the session of the caller
	 * @param type
	 *            the type of the entry
	 * @param level
	 *            the level of the entry
	 * @return the ID of the current instance of the entry or <code>null</code>
	 */
	public UUID getInstanceIDForEntry(SessionToken session, InitType type, int level);

	/**
	 * Adds an entry to the init table.
	 * 
	 * @param session
	 *            the session of the caller
	 * @param entry
	 *            the new entry
	 * @param inputData
	 *            the input data the instances of the entry are started with
	 */
	public void registerNewEntry(SessionToken session, InitTabEntry entry, DataContainer inputData);

	/**
	 * Removes an entry from the init table.
	 * 
	 * @param session
	 *            the session of the caller
	 * @param type
	 *            the type of the entry
	 * @param level
	 *            the level of the entry
	 * @param abortInstance
	 *            whether the current instance of the entry is aborted
	 */
	public void removeInitTabEntry(SessionToken session, InitType type, int level, boolean abortInstance);
}
