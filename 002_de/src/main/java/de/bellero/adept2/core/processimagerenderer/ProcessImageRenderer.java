package de.bellero.adept2.core.processimagerenderer;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.graphical.ProcessImageData;
import de.bellero.adept2.model.graphical.RenderOptions;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Template;

import java.util.UUID;

/**
 * Service rendering images of process templates and instances, either stored ones (by their
 * identifier) or given ones.
 */
public interface ProcessImageRenderer extends ADEPT2Service {

	/**
	 * Renders a stored template.
	 *
	 * @param session
	 *            the session token
	 * @param templateId
	 *            the identifier of the template
	 * @param options
	 *            the render options (may be <code>null</code> for the defaults)
	 * @return the image
	 */
	ProcessImageData getTemplate(SessionToken session, UUID templateId, RenderOptions options);

	/**
	 * Renders a stored instance.
	 *
	 * @param session
	 *            the session token
	 * @param instanceId
	 *            the identifier of the instance
	 * @param options
	 *            the render options (may be <code>null</code> for the defaults)
	 * @return the image
	 */
	ProcessImageData getInstance(SessionToken session, UUID instanceId, RenderOptions options);

	/**
	 * Renders the given template.
	 *
	 * @param session
	 *            the session token
	 * @param template
	 *            the template
	 * @param options
	 *            the render options (may be <code>null</code> for the defaults)
	 * @return the image
	 */
	ProcessImageData renderTemplate(SessionToken session, Template template, RenderOptions options);

	/**
	 * Renders the given instance.
	 *
	 * @param session
	 *            the session token
	 * @param instance
	 *            the instance
	 * @param options
	 *            the render options (may be <code>null</code> for the defaults)
	 * @return the image
	 */
	ProcessImageData renderInstance(SessionToken session, Instance instance, RenderOptions options);
}
