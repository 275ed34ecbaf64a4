package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.i18n.LocalisationFactory;
import de.bellero.adept2.model.processmodel.EmbeddedProcess;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Default implementation of {@link EmbeddedProcess}.
 */
public class DefaultEmbeddedProcess extends AbstractSubprocess implements EmbeddedProcess {

	private static final long	serialVersionUID	= 1L;

	/** The embedded template. */
	private Template			template;

	/**
	 * Creates an embedded process; template and template ID are set afterwards.
	 * @param executionControlProperties the execution control properties
	 * @param configuration the configuration
	 * @param testConfiguration the test configuration
	 * @param inputParameters the input parameters
	 * @param outputParameters the output parameters
	 * @param pluginData the plugin data (copied) or <code>null</code>
	 * @param userAttributes the user attributes or <code>null</code>
	 */
	public DefaultEmbeddedProcess(ExecutionControlProperties executionControlProperties, Configuration configuration,
			Configuration testConfiguration, Set<ProcessModelParameter> inputParameters,
			Set<ProcessModelParameter> outputParameters, PluginDataContainer pluginData,
			Map<String, String> userAttributes) {
		super(executionControlProperties, configuration, testConfiguration, inputParameters, outputParameters,
				pluginData, userAttributes);
	}

	@Override
	public Template getTemplate() {
		return this.template;
	}

	/**
	 * @param template the embedded template
	 */
	void setTemplate(Template template) {
		// This is package-private and the constructor leaves the template null, so it stays null
		// until a class in this package sets it.
		this.template = template;
	}

	@Override
	public Object toLocalisedString(LocalisationFactory locFac, Locale loc) {
		// While no template is set, this falls back to the template ID as text. Once one is set,
		// the factory and locale are passed on unchanged.
		return this.template == null ? String.valueOf(getTemplateID()) : this.template.toLocalisedString(locFac, loc);
	}

	@Override
	public String toString() {
		// This never reads the template field, so the text is the same before and after
		// setTemplate.
		return "embedded process " + getTemplateID();
	}
}
