package de.bellero.adept2.core.processimagerenderer;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.model.graphical.ProcessImageData;
import de.bellero.adept2.model.graphical.RenderOptions;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Template;

/**
 * Service rendering images of given process templates and instances without a session.
 */
public interface SimpleProcessImageRenderer extends ADEPT2Service {

	/**
	 * Renders the given template.
	 *
	 * @param template
	 *            the template
	 * @param options
	 *            the render options (may be <code>null</code> for the defaults)
	 * @return the image
	 */
	ProcessImageData renderTemplate(Template template, RenderOptions options);

	/**
	 * Renders the given instance.
	 *
	 * @param instance
	 *            the instance
	 * @param options
	 *            the render options (may be <code>null</code> for the defaults)
	 * @return the image
	 */
	ProcessImageData renderInstance(Instance instance, RenderOptions options);
}
