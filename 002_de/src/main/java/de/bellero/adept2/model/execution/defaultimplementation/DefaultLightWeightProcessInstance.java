/*
 * Holds a light-weight process instance: everything the abstract executable business process
 * instance stores, plus a template ID and two flags telling whether the instance is forked or
 * embedded. The constructor passes every other argument on unchanged, and the three extra values
 * are fixed there and only read back.
 */
package de.bellero.adept2.model.execution.defaultimplementation;

import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.execution.LightWeightProcessInstance;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Default implementation of {@link LightWeightProcessInstance}.
 */
public class DefaultLightWeightProcessInstance extends AbstractExecutableBusinessProcessInstance
		implements LightWeightProcessInstance
{
	private static final long serialVersionUID = 1L;

	/**
	 * Kept here rather than passed to the superclass; getTemplateID returns it as given, null
	 * included.
	 */
	private final UUID templateID;
	/**
	 * Both flags are set once in the constructor; the top-level subclass in this package always
	 * passes false for each.
	 */
	private final boolean fork;
	private final boolean embedded;

	public DefaultLightWeightProcessInstance(UUID templateID, String processType, String processTemplateVersion,
			String processTemplateName, String processInstanceName, String name, String description, UUID iconID,
			ExecutionControlProperties executionControlProperties, Configuration configuration,
			Set<ProcessModelParameter> inputParameters, Set<ProcessModelParameter> outputParameters,
			ParameterDataContext attachedDataContext, String groupName, String groupExecutionContext,
			PluginDataContainer pluginData, Map<String, String> userAttributes, boolean fork, boolean embedded)
	{
		// The arguments go to the superclass in the same order they arrive, and many neighbouring
		// ones are Strings, so swapping two would still compile but store the wrong values.
		super(processType, processTemplateVersion, processTemplateName, processInstanceName, name, description, iconID,
				executionControlProperties, configuration, inputParameters, outputParameters, attachedDataContext,
				groupName, groupExecutionContext, pluginData, userAttributes);
		this.templateID = templateID;
		this.fork = fork;
		this.embedded = embedded;
	}

	@Override
	public UUID getTemplateID()
	{
		return templateID;
	}

	@Override
	public boolean fork()
	{
		return fork;
	}

	@Override
	public boolean isEmbedded()
	{
		return embedded;
	}
}
