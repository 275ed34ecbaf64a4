package de.bellero.adept2.base.communication;

import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;

import java.util.function.Supplier;

/**
 * A communication service which exports its services via the global registry and therefore needs
 * a global service export set by the registry.
 */
public interface GlobalServiceExportConsumer {

	/**
	 * @return whether the global service export still needs to be set
	 */
	boolean requiresGlobalServiceExport();

	/**
	 * Sets the information to create the global service export.
	 *
	 * @param sfProvider
	 *            a provider for the session factory of the registry
	 * @param clusterName
	 *            the name of the cluster
	 * @param globRegProvider
	 *            the provider of the global registry
	 * @throws ServiceNotKnownException
	 *             if a needed service is not available
	 */
	void setExportService(Supplier<SessionFactory> sfProvider, String clusterName, GlobalRegistryServiceProvider globRegProvider)
		throws ServiceNotKnownException;
}
