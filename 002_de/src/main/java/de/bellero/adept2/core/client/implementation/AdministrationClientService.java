package de.bellero.adept2.core.client.implementation;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.client.AdministrationService;

import org.apache.commons.configuration2.Configuration;

/**
 * The client service of an administrating client in the server process, e.g. the server console.
 * It accesses the services of its registry without a runtime manager of its own.
 */
@SuppressWarnings("deprecation")
public class AdministrationClientService extends RuntimeLessClientService implements AdministrationService
{
	/**
	 * @param configuration
	 *            the configuration of the client service
	 * @param registry
	 *            the registry of the client service
	 */
	public AdministrationClientService(Configuration configuration, Registry registry)
	{
		super(configuration, registry);
	}
}
