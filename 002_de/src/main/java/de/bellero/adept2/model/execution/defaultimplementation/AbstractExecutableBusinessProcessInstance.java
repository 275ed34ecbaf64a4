/*
 * Holds the data common to every executable process step and serves it through the
 * ExecutableBusinessProcessInstance getters, while subclasses add their own fields. All fields are
 * final and set once in the constructor, which copies the two parameter sets and hands plug-in and
 * user attribute data to DefaultPluginDataContainer. getParameters maps an access type to one of
 * the two parameter sets, and toString names the step and its process instance.
 */
package de.bellero.adept2.model.execution.defaultimplementation;

import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginDataContainer;
import de.bellero.adept2.model.execution.ExecutableBusinessProcessInstance;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Base of the executable business process instances: the data of the process step common to
 * activities, sub-processes and top-level processes.
 */
public abstract class AbstractExecutableBusinessProcessInstance extends DefaultPluginDataContainer
		implements ExecutableBusinessProcessInstance
{
	private static final long serialVersionUID = 1L;

	/**
	 * Set once by the constructor; the strings and references are stored as given, unlike the two
	 * parameter sets, which are copied.
	 */
	protected final String processType;
	protected final String processTemplateVersion;
	protected final String processTemplateName;
	protected final String processInstanceName;
	protected final String name;
	protected final String description;
	protected final UUID iconID;
	protected final ExecutionControlProperties executionControlProperties;
	protected final Configuration configuration;
	protected final Set<ProcessModelParameter> inputParameters;
	protected final Set<ProcessModelParameter> outputParameters;
	protected final ParameterDataContext attachedDataContext;
	protected final String groupName;
	protected final String groupExecutionContext;

	/**
	 * @param pluginData the container whose plug-in data the step gets (copied), may be null
	 */
	protected AbstractExecutableBusinessProcessInstance(String processType, String processTemplateVersion,
			String processTemplateName, String processInstanceName, String name, String description, UUID iconID,
			ExecutionControlProperties executionControlProperties, Configuration configuration,
			Set<ProcessModelParameter> inputParameters, Set<ProcessModelParameter> outputParameters,
			ParameterDataContext attachedDataContext, String groupName, String groupExecutionContext,
			PluginDataContainer pluginData, Map<String, String> userAttributes)
	{
		// Reads the supported plug-ins and plug-in datas off the given container; a null container
		// passes null for both instead of failing.
		super(null == pluginData ? null : pluginData.getSupportedPlugins(),
				null == pluginData ? null : pluginData.getPluginDatas(), userAttributes);
		this.processType = processType;
		this.processTemplateVersion = processTemplateVersion;
		this.processTemplateName = processTemplateName;
		this.processInstanceName = processInstanceName;
		this.name = name;
		this.description = description;
		this.iconID = iconID;
		this.executionControlProperties = executionControlProperties;
		// Kept as given; DefaultActivityInstance casts it back to ActivityConfiguration.
		this.configuration = configuration;
		// The sets are copied, so later changes to the caller's sets don't reach the step, and
		// null becomes an empty set, so getParameters never returns null for READ or WRITE. The
		// ProcessModelParameter objects themselves are shared, not copied.
		this.inputParameters = null == inputParameters ? new HashSet<>() : new HashSet<>(inputParameters);
		this.outputParameters = null == outputParameters ? new HashSet<>() : new HashSet<>(outputParameters);
		this.attachedDataContext = attachedDataContext;
		this.groupName = groupName;
		this.groupExecutionContext = groupExecutionContext;
	}

	@Override
	public String getProcessType()
	{
		return processType;
	}

	@Override
	public String getProcessTemplateVersion()
	{
		return processTemplateVersion;
	}

	@Override
	public String getProcessTemplateName()
	{
		return processTemplateName;
	}

	@Override
	public String getProcessInstanceName()
	{
		return processInstanceName;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public String getDescription()
	{
		return description;
	}

	@Override
	public UUID getIconID()
	{
		return iconID;
	}

	@Override
	public ExecutionControlProperties getExecutionControlProperties()
	{
		return executionControlProperties;
	}

	@Override
	public Configuration getConfiguration()
	{
		return configuration;
	}

	/**
	 * @return the input parameters for {@link AccessType#READ}, the output parameters for
	 *         {@link AccessType#WRITE}, none for the system access types
	 */
	@Override
	public Set<ProcessModelParameter> getParameters(AccessType accessType)
	{
		// A null access type makes the switch throw NullPointerException.
		switch (accessType)
		{
			case READ:
				// Unmodifiable views: callers cannot add or remove parameters through them.
				return Collections.unmodifiableSet(inputParameters);
			case WRITE:
				return Collections.unmodifiableSet(outputParameters);
			default:
				// Every other access type yields an empty, immutable set.
				return Collections.emptySet();
		}
	}

	@Override
	public ParameterDataContext getAttachedDataContext()
	{
		return attachedDataContext;
	}

	@Override
	public String getGroupName()
	{
		return groupName;
	}

	@Override
	public String getGroupExecutionContext()
	{
		return groupExecutionContext;
	}

	@Override
	public String toString()
	{
		// For example a DefaultActivityInstance named Review in the process instance Claim prints
		// DefaultActivityInstance[Review of Claim].
		return getClass().getSimpleName() + "[" + name + " of " + processInstanceName + "]";
	}
}
