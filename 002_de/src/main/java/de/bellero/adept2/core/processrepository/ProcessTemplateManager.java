package de.bellero.adept2.core.processrepository;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateProxy;

import java.util.UUID;

/**
 * The part of a process repository handling the process templates kept in it.
 */
public interface ProcessTemplateManager {

	/**
	 * @param session
	 *            The session of the caller.
	 * @param templateID
	 *            The ID of a template of the repository.
	 * @return The template.
	 */
	public Template getTemplate(SessionToken session, UUID templateID);

	/**
	 * @param session
	 *            The session of the caller.
	 * @param templateID
	 *            The ID of a template of the repository.
	 * @return The proxy of the template: its reference, status and child templates.
	 */
	public TemplateProxy getTemplateProxy(SessionToken session, UUID templateID);
}
