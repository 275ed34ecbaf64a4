package de.bellero.adept2.core.orgmodelmanager;

import de.bellero.adept2.base.configuration.AbortServiceException;

/**
 * A plugin of the org model manager that fills the org model (e.g. with default users) when the
 * service is initialised.
 */
public interface OrgModelInitialiser {

	/**
	 * Fills the org model.
	 *
	 * @throws AbortServiceException if the org model cannot be filled; the start is aborted then
	 */
	void run() throws AbortServiceException;

	/**
	 * @return whether the initialiser runs only when the org model tables have just been created
	 */
	boolean initialBootOnly();
}
