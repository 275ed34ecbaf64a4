package de.bellero.adept2.core.globalprovider;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.model.communication.ProxyAllow;

/**
 * The global provider supplies what all activities and clients share: the global configurations (of
 * the executable components and of the users), resources and icons.
 */
@ProxyAllow
public interface GlobalProvider extends ADEPT2Service {

	/**
	 * Read-only access to the executable component configurations. getGlobalEcConfiguration also
	 * stores them.
	 */
	public GlobalConfiguration getGlobalConfiguration();

	public GlobalEcConfiguration getGlobalEcConfiguration();

	public GlobalUserConfiguration getGlobalUserConfiguration();

	/**
	 * The resources and, below, the icons of the activity repository.
	 */
	public ResourceProvider getResourceProvider();

	public IconProvider getIconProvider();
}
