package de.bellero.adept2.core.runtimemanager;

import de.bellero.adept2.core.runtimemanager.defaultimplementation.AutomaticResumer;

/**
 * A runtime manager at which clients register to resume the suspended activities automatically.
 */
public interface ResumingRuntimeManager extends RuntimeManager
{
	/**
	 * Registered resumers resume the suspended activities automatically.
	 */
	public void registerAutomaticResumer(AutomaticResumer automaticResumer);

	/**
	 * Removes a resumer that registerAutomaticResumer added.
	 */
	public void deregisterAutomaticResumer(AutomaticResumer automaticResumer);
}
