package de.bellero.adept2.core.datamanager.dbimplementation;

import de.bellero.adept2.core.datamanager.UDTManager;

/**
 * Implementation of {@link UDTManager} for DB-based ADEPT servers.
 */
public class DbUDTManager implements UDTManager
{
	/** The data manager this management belongs to. */
	protected final DbDataManager dataManager;

	/**
	 * Creates the UDT management for the given data manager.
	 *
	 * @param dataManager
	 *            the {@link DbDataManager} this management belongs to
	 */
	public DbUDTManager(DbDataManager dataManager)
	{
		// Only the reference is kept and nothing of the data manager is called here, so it need
		// not be started yet.
		this.dataManager = dataManager;
	}
}
