package de.bellero.adept2.core.processmanager;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.communication.ProxyAllow;

import java.net.URI;

/**
 * The process manager keeps the process templates and instances. Templates are handled by its
 * {@link TemplateManager}, instances by its {@link InstanceManager}.
 */
@ProxyAllow
public interface ProcessManager extends ADEPT2Service {

	/**
	 * @return The part of the process manager handling process templates.
	 */
	public TemplateManager getTemplateManager();

	/**
	 * @return The part of the process manager handling process instances.
	 */
	public InstanceManager getInstanceManager();

	/**
	 * @param session
	 *            The session of the caller.
	 * @return The URIs of the log manager keeping the execution history of the instances.
	 */
	public URI[] getExecutionLogManager(SessionToken session);
}
