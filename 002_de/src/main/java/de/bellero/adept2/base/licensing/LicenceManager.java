package de.bellero.adept2.base.licensing;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.LicenceInformation;

/**
 * Provides the verified licence and records violations of its limits.
 */
public interface LicenceManager extends ADEPT2Service
{
	/**
	 * @return the information of the verified licence
	 */
	public LicenceInformation getLicenceInformation();

	/**
	 * @param session
	 *            the session of the caller
	 * @return the information of the verified licence
	 * @deprecated use {@link #getLicenceInformation()}
	 */
	@Deprecated
	public LicenceInformation getLicenceInformation(SessionToken session);

	/**
	 * Records a violation of a limit of the licence.
	 * 
	 * @param session
	 *            the session of the caller
	 * @param type
	 *            the type of the violation
	 * @param value
	 *            the value violating the limit
	 * @return <code>true</code> if the violation is not tolerated anymore and the caller has to stop
	 */
	public boolean logViolation(SessionToken session, String type, long value);

	/**
	 * Sets the service to shut down when the licence is violated beyond its tolerance.
	 * 
	 * @param session
	 *            the session of the caller
	 * @param service
	 *            the service to shut down, usually the registry
	 */
	public void setViolationShutdown(SessionToken session, ADEPT2Service service);
}
