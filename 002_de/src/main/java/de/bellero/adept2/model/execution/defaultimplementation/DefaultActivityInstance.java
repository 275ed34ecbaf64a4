/*
 * Implements an activity step: the common step data live in the base class, and this class adds
 * the activity's ID, names, implementation class, class paths per entity type, class-loader usage,
 * system component bytes, GUI context ID, view-only flag and the origin of each locally
 * overridable attribute. The constructor copies the maps, their lists and the byte array so that
 * later changes by the caller don't reach the instance, and the getters hand out copies or
 * read-only views. A second constructor copies another ActivityInstance by reading its getters.
 */
package de.bellero.adept2.model.execution.defaultimplementation;

import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ActivityConstants.ActivityModelEntityType;
import de.bellero.adept2.model.globals.ActivityConstants.LocallyOverrideableActivityAttribute;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Default implementation of {@link ActivityInstance}.
 */
public class DefaultActivityInstance extends AbstractExecutableBusinessProcessInstance implements ActivityInstance
{
	private static final long serialVersionUID = 1L;

	private final UUID id;
	private final String executableComponentName;
	private final String operationName;
	private final String configurationName;
	private final String activityName;
	private final String implementationClass;
	private final EnumMap<ActivityModelEntityType, List<String>> classPath;
	private final ClassLoaderUsage classLoaderUsage;
	private final byte[] systemComponent;
	private final String guiContextID;
	private final boolean supportsViewOnly;
	private final EnumMap<LocallyOverrideableActivityAttribute, ActivityModelEntityType> attributeOrigins;

	public DefaultActivityInstance(UUID id, String processType, String processTemplateVersion,
			String processTemplateName, String processInstanceName, String executableComponentName,
			String operationName, String configurationName, String activityName, String name, String description,
			String implementationClass, Map<ActivityModelEntityType, List<String>> classPath,
			ClassLoaderUsage classLoaderUsage, byte[] systemComponent, String guiContextID,
			ExecutionControlProperties executionControlProperties, boolean supportsViewOnly, UUID iconID,
			Map<LocallyOverrideableActivityAttribute, ActivityModelEntityType> attributeOrigins,
			ActivityConfiguration configuration, Set<ProcessModelParameter> inputParameters,
			Set<ProcessModelParameter> outputParameters, ParameterDataContext attachedDataContext, String groupName,
			String groupExecutionContext, PluginDataContainer pluginData, Map<String, String> userAttributes)
	{
		// The ActivityConfiguration reaches the base class as a plain Configuration;
		// getConfiguration casts it back, which holds because both constructors route through this
		// one and it accepts only ActivityConfiguration.
		super(processType, processTemplateVersion, processTemplateName, processInstanceName, name, description, iconID,
				executionControlProperties, configuration, inputParameters, outputParameters, attachedDataContext,
				groupName, groupExecutionContext, pluginData, userAttributes);
		this.id = id;
		this.executableComponentName = executableComponentName;
		this.operationName = operationName;
		this.configurationName = configurationName;
		this.activityName = activityName;
		this.implementationClass = implementationClass;
		// An EnumMap iterates in the declaration order of ActivityModelEntityType, the order
		// getClassPath relies on.
		this.classPath = new EnumMap<>(ActivityModelEntityType.class);
		if (null != classPath)
		{
			for (Map.Entry<ActivityModelEntityType, List<String>> e : classPath.entrySet())
			{
				// Entries with a null type or a null list are dropped; each kept list is copied so
				// the caller cannot change it later.
				if (null != e.getKey() && null != e.getValue())
				{
					this.classPath.put(e.getKey(), new ArrayList<>(e.getValue()));
				}
			}
		}
		this.classLoaderUsage = classLoaderUsage;
		// Cloned here and again in getSystemComponent, so neither the caller nor readers can alter
		// the stored bytes.
		this.systemComponent = null == systemComponent ? null : systemComponent.clone();
		this.guiContextID = guiContextID;
		this.supportsViewOnly = supportsViewOnly;
		this.attributeOrigins = new EnumMap<>(LocallyOverrideableActivityAttribute.class);
		if (null != attributeOrigins)
		{
			// putAll into an EnumMap throws NullPointerException for a null key, unlike the class
			// path loop above, which skips null entries.
			this.attributeOrigins.putAll(attributeOrigins);
		}
	}

	/**
	 * Copies the activity instance.
	 */
	protected DefaultActivityInstance(ActivityInstance activity)
	{
		// Passes the activity itself as the plug-in data container, so its supported plug-ins and
		// plug-in datas are taken over, and its READ and WRITE parameter sets become the input and
		// output parameters.
		this(activity.getID(), activity.getProcessType(), activity.getProcessTemplateVersion(),
				activity.getProcessTemplateName(), activity.getProcessInstanceName(),
				activity.getExecutableComponentName(), activity.getOperationName(), activity.getConfigurationName(),
				activity.getActivityName(), activity.getName(), activity.getDescription(),
				activity.getImplementationClass(), activity.getSeparatedClassPaths(), activity.getClassLoaderUsage(),
				activity.getSystemComponent(), activity.getGUIContextID(), activity.getExecutionControlProperties(),
				activity.supportsViewOnly(), activity.getIconID(), activity.getAttributeOrigins(),
				activity.getConfiguration(), activity.getParameters(AccessType.READ),
				activity.getParameters(AccessType.WRITE), activity.getAttachedDataContext(), activity.getGroupName(),
				activity.getGroupExecutionContext(), activity, activity.getUserAttributes());
	}

	@Override
	public UUID getID()
	{
		return id;
	}

	@Override
	public String getExecutableComponentName()
	{
		return executableComponentName;
	}

	@Override
	public String getOperationName()
	{
		return operationName;
	}

	@Override
	public String getConfigurationName()
	{
		return configurationName;
	}

	@Override
	public String getActivityName()
	{
		return activityName;
	}

	@Override
	public String getImplementationClass()
	{
		return implementationClass;
	}

	/**
	 * @return the entries of the separated class paths in the order of the entity types, each
	 *         entry once
	 */
	@Override
	public List<String> getClassPath()
	{
		// The LinkedHashSet keeps the first occurrence of each entry: lists [a.jar, b.jar] and
		// [b.jar, c.jar] give [a.jar, b.jar, c.jar].
		LinkedHashSet<String> ret = new LinkedHashSet<>();
		for (List<String> entries : classPath.values())
		{
			ret.addAll(entries);
		}
		return new ArrayList<>(ret);
	}

	@Override
	public Map<ActivityModelEntityType, List<String>> getSeparatedClassPaths()
	{
		// A new map on each call holding read-only lists: callers may change the map they get but
		// not the stored lists.
		Map<ActivityModelEntityType, List<String>> ret = new EnumMap<>(ActivityModelEntityType.class);
		for (Map.Entry<ActivityModelEntityType, List<String>> e : classPath.entrySet())
		{
			ret.put(e.getKey(), Collections.unmodifiableList(e.getValue()));
		}
		return ret;
	}

	@Override
	public ClassLoaderUsage getClassLoaderUsage()
	{
		return classLoaderUsage;
	}

	@Override
	public byte[] getSystemComponent()
	{
		return null == systemComponent ? null : systemComponent.clone();
	}

	@Override
	public String getGUIContextID()
	{
		return guiContextID;
	}

	@Override
	public boolean supportsViewOnly()
	{
		return supportsViewOnly;
	}

	@Override
	public Map<LocallyOverrideableActivityAttribute, ActivityModelEntityType> getAttributeOrigins()
	{
		// A read-only view; only the constructor writes the stored map, so the view stays fixed.
		return Collections.unmodifiableMap(attributeOrigins);
	}

	@Override
	public ActivityConfiguration getConfiguration()
	{
		return (ActivityConfiguration) configuration;
	}

	@Override
	public ProcessModelParameter getParameter(String name, AccessType accessType)
	{
		// Linear search by name over the set for the access type, returning the first match; no
		// match, a null name, or an access type other than READ and WRITE (whose set is empty)
		// gives null.
		for (ProcessModelParameter p : getParameters(accessType))
		{
			if (p.getName().equals(name))
			{
				return p;
			}
		}
		return null;
	}
}
