package de.bellero.adept2.core.orgmodelmanager;

import de.bellero.adept2.base.service.ADEPT2Service;

/**
 * A (remote) service that provides an {@link OrgPolicyScriptHandler}; it is registered at the
 * policy resolution for a script type.
 */
public interface OrgPolicyScriptService extends ADEPT2Service {

	/**
	 * @return the handler of the service
	 */
	OrgPolicyScriptHandler getOrgPolicyScriptHandler();
}
