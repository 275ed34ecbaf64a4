package de.bellero.adept2.base.service;

/**
 * The thread handling of a service: while a service is started or shut down, only privileged
 * threads may use it.
 */
public interface ServiceThreadHandling
{
	/**
	 * Privileges the current thread.
	 * 
	 * @return <code>true</code> if the thread has not been privileged before
	 */
	public boolean privilegeThread();

	/**
	 * Removes the privilege of the current thread.
	 */
	public void unprivilegeThread();

	/**
	 * Signals that the service has been started; it accepts requests of all threads.
	 */
	public void signalStart();

	/**
	 * Signals that the service is shutting down; it refuses requests of unprivileged threads.
	 * 
	 * @param emergency
	 *            <code>true</code> for an emergency shutdown
	 */
	public void signalShutdown(boolean emergency);
}
