package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.i18n.LocalisationFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.ReferencedProcess;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Default implementation of {@link ReferencedProcess}.
 */
public class DefaultReferencedProcess extends AbstractSubprocess implements ReferencedProcess {

	/**
	 * The fork flag is the only state added to the subprocess. Everything else lives in the
	 * superclass.
	 */
	private static final long	serialVersionUID	= 1L;

	/** Whether the sub-process is forked. */
	private boolean				fork;

	/**
	 * Creates a referenced process; template ID and fork flag are set afterwards.
	 * @param executionControlProperties the execution control properties
	 * @param configuration the configuration
	 * @param testConfiguration the test configuration
	 * @param inputParameters the input parameters
	 * @param outputParameters the output parameters
	 * @param pluginData the plugin data (copied) or <code>null</code>
	 * @param userAttributes the user attributes or <code>null</code>
	 */
	public DefaultReferencedProcess(ExecutionControlProperties executionControlProperties, Configuration configuration,
			Configuration testConfiguration, Set<ProcessModelParameter> inputParameters,
			Set<ProcessModelParameter> outputParameters, PluginDataContainer pluginData,
			Map<String, String> userAttributes) {
		// The fork flag keeps Java's default of false until setFork is called.
		super(executionControlProperties, configuration, testConfiguration, inputParameters, outputParameters,
				pluginData, userAttributes);
	}

	@Override
	public boolean fork() {
		return this.fork;
	}

	/**
	 * @param fork whether the sub-process is forked
	 */
	void setFork(boolean fork) {
		this.fork = fork;
	}

	/**
	 * Both the factory and the locale are ignored; the template ID is the localised text.
	 */
	@Override
	public Object toLocalisedString(LocalisationFactory locFac, Locale loc) {
		return String.valueOf(getTemplateID());
	}

	@Override
	public String toString() {
		return "referenced process " + getTemplateID() + (this.fork ? " (forked)" : "");
	}
}
