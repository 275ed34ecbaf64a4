/*
 * Adds rendering of stored processes on top of the inherited renderer: the process manager is
 * looked up through the registry on every call, the template or instance is fetched with the
 * caller's session, and it is handed to the inherited render. An unknown identifier gives an
 * IllegalArgumentException, and a missing process manager a ServiceConnectionException. The
 * session-taking render methods ignore the session and delegate to the session-less ones.
 */
package de.bellero.adept2.core.processimagerenderer.defaultimplementation;

import de.bellero.adept2.base.communication.ServiceConnectionException;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.processimagerenderer.ProcessImageRenderer;
import de.bellero.adept2.core.processmanager.ProcessManager;
import de.bellero.adept2.model.graphical.ProcessImageData;
import de.bellero.adept2.model.graphical.RenderOptions;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.util.ArgChecks;

import java.util.UUID;

import org.apache.commons.configuration2.Configuration;

/**
 * <b>Plain stand-in renderer</b> (see {@link DefaultSimpleProcessImageRenderer}) that also renders
 * the templates and instances stored by the process manager.
 */
public class DefaultProcessImageRenderer extends DefaultSimpleProcessImageRenderer implements ProcessImageRenderer {

	/**
	 * Creates the renderer.
	 *
	 * @param config
	 *            the configuration
	 * @param reg
	 *            the registry
	 * @throws ConfigurationException
	 *             in case of configuration problems
	 */
	public DefaultProcessImageRenderer(Configuration config, Registry reg) throws ConfigurationException {
		// Passes this service's interface to the inherited constructor.
		super(config, reg, ProcessImageRenderer.class);
	}

	@Override
	public ProcessImageData getTemplate(SessionToken session, UUID templateId, RenderOptions options) {
		// A null identifier is rejected before the registry or process manager is used.
		ArgChecks.notNull(templateId, "templateId");
		Template template = getProcessManager(session).getTemplateManager().getTemplate(session, templateId);
		if (null == template) {
			String msg = "There is no template '%s'.";
			throw new IllegalArgumentException(String.format(msg, templateId));
		}
		// A template alone is rendered with a null instance.
		return render(template, null, options);
	}

	@Override
	public ProcessImageData getInstance(SessionToken session, UUID instanceId, RenderOptions options) {
		ArgChecks.notNull(instanceId, "instanceId");
		Instance instance = getProcessManager(session).getInstanceManager().getInstance(session, instanceId);
		if (null == instance) {
			String msg = "There is no instance '%s'.";
			throw new IllegalArgumentException(String.format(msg, instanceId));
		}
		// An instance is rendered on its own template.
		return render(instance.getTemplate(), instance, options);
	}

	@Override
	public ProcessImageData renderTemplate(SessionToken session, Template template, RenderOptions options) {
		// The session is not used for a template that is already given.
		return renderTemplate(template, options);
	}

	@Override
	public ProcessImageData renderInstance(SessionToken session, Instance instance, RenderOptions options) {
		return renderInstance(instance, options);
	}

	/**
	 * @return the process manager holding the templates and instances
	 */
	protected ProcessManager getProcessManager(SessionToken session) {
		try {
			// The service is looked up by the simple name ProcessManager and checked against the
			// ProcessManager type.
			return registry.getServiceOfType(session, ProcessManager.class.getSimpleName(), ProcessManager.class);
		} catch (ServiceNotKnownException snke) {
			// A missing service becomes an unchecked exception that keeps the lookup failure as
			// its cause.
			throw new ServiceConnectionException("The process manager is not available for rendering stored processes.", snke);
		}
	}
}
