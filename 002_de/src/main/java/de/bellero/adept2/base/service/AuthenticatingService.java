package de.bellero.adept2.base.service;

import de.bellero.adept2.base.configuration.AbortServiceException;

/**
 * A service that authenticates itself at the security manager of its registry.
 */
public interface AuthenticatingService extends ADEPT2Service
{
	/**
	 * Called by the registry once the global security manager is available, so the service can
	 * renew its authentication.
	 * 
	 * @throws AbortServiceException
	 *             if the service cannot authenticate anymore
	 */
	public void globalSecurityManagerAvailable() throws AbortServiceException;
}
