package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The common part of the default sub-processes (embedded and referenced ones): a light-weight
 * process executing a template given by its ID.
 */
abstract class AbstractSubprocess extends AbstractExecutableBusinessProcess {

	private static final long	serialVersionUID	= 1L;

	/** The ID of the template executed as sub-process. */
	private UUID				templateID;

	/**
	 * Creates a sub-process; the template ID is set afterwards.
	 * @param executionControlProperties the execution control properties
	 * @param configuration the configuration
	 * @param testConfiguration the test configuration
	 * @param inputParameters the input parameters
	 * @param outputParameters the output parameters
	 * @param pluginData the plugin data (copied) or <code>null</code>
	 * @param userAttributes the user attributes or <code>null</code>
	 */
	AbstractSubprocess(ExecutionControlProperties executionControlProperties, Configuration configuration,
			Configuration testConfiguration, Set<ProcessModelParameter> inputParameters,
			Set<ProcessModelParameter> outputParameters, PluginDataContainer pluginData,
			Map<String, String> userAttributes) {
		// templateID stays null until setTemplateID is called, so getTemplateID returns null
		// before then.
		super(executionControlProperties, configuration, testConfiguration, inputParameters, outputParameters,
				pluginData, userAttributes);
	}

	@Override
	public EBPType getType() {
		// Embedded and referenced sub-processes both report LWP. The type does not tell them
		// apart.
		return EBPType.LWP;
	}

	/**
	 * @return the ID of the template executed as sub-process
	 */
	public UUID getTemplateID() {
		return this.templateID;
	}

	/**
	 * @param templateID the ID of the template executed as sub-process
	 */
	void setTemplateID(UUID templateID) {
		// The field is not final and the setter is package-private. Only classes in this package
		// can set or replace the template ID, and they can do so at any time after construction.
		this.templateID = templateID;
	}
}
