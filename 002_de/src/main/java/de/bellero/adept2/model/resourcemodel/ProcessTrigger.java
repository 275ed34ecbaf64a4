package de.bellero.adept2.model.resourcemodel;

/**
 * Starts a process when its on-rule becomes true (and, optionally, stops when its off-rule becomes true).
 */
public interface ProcessTrigger extends ProcessStartRef {
	/**
	 * @return the rule starting the process
	 */
	String getOnRule();

	/**
	 * @return the rule stopping the process, <code>null</code> if none
	 */
	String getOffRule();
}
