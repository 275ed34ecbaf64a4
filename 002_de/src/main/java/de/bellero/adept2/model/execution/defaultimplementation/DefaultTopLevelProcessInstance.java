package de.bellero.adept2.model.execution.defaultimplementation;

import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The process step that stands for a whole top-level instance (e.g. on the worklist of its
 * initiator): a light-weight process instance (neither forked nor embedded), as the worklist
 * manager and the marshallers tell top-level instances by their reference type only.
 */
public class DefaultTopLevelProcessInstance extends DefaultLightWeightProcessInstance
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param additionalPluginData plug-in data set over those of the container, may be null
	 */
	public DefaultTopLevelProcessInstance(UUID templateID, String processType, String processTemplateVersion,
			String processTemplateName, String processInstanceName, String name, String description, UUID iconID,
			ExecutionControlProperties executionControlProperties, Configuration configuration,
			Set<ProcessModelParameter> inputParameters, Set<ProcessModelParameter> outputParameters,
			ParameterDataContext attachedDataContext, String groupName, String groupExecutionContext,
			PluginDataContainer pluginData, Map<String, PluginData> additionalPluginData,
			Map<String, String> userAttributes)
	{
		// Both fork and embedded are passed as false.
		super(templateID, processType, processTemplateVersion, processTemplateName, processInstanceName, name,
				description, iconID, executionControlProperties, configuration, inputParameters, outputParameters,
				attachedDataContext, groupName, groupExecutionContext, pluginData, userAttributes, false, false);
		// A null map adds nothing. The entries are added after the superclass has taken over
		// pluginData, so they are set over those of the container.
		if (null != additionalPluginData)
		{
			for (Map.Entry<String, PluginData> e : additionalPluginData.entrySet())
			{
				// Each entry is registered with its own key as both of the first two arguments.
				addSupportedPlugin(e.getKey(), e.getKey(), e.getValue());
			}
		}
	}
}
