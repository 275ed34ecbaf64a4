package de.bellero.adept2.model.execution;

import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ActivityConstants.ActivityModelEntityType;
import de.bellero.adept2.model.globals.ActivityConstants.LocallyOverrideableActivityAttribute;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * An activity of an instance as it is executed by a runtime manager: its component, operation,
 * configuration, implementation class and class path.
 */
public interface ActivityInstance extends ExecutableBusinessProcessInstance
{
	/** @return the ID of the activity in the activity repository */
	public UUID getID();

	public String getExecutableComponentName();

	public String getOperationName();

	public String getConfigurationName();

	public String getActivityName();

	public String getImplementationClass();

	/** @return the class path, all entries of the separated class paths */
	public List<String> getClassPath();

	/** @return the class path entries by the entity of the activity model that gives them */
	public Map<ActivityModelEntityType, List<String>> getSeparatedClassPaths();

	public ClassLoaderUsage getClassLoaderUsage();

	public byte[] getSystemComponent();

	public String getGUIContextID();

	public boolean supportsViewOnly();

	/** @return which entity of the activity model gives the overridden attributes */
	public Map<LocallyOverrideableActivityAttribute, ActivityModelEntityType> getAttributeOrigins();

	/**
	 * Narrows the return type inherited from ExecutableBusinessProcessInstance, so callers get an
	 * ActivityConfiguration without a cast.
	 */
	@Override
	public ActivityConfiguration getConfiguration();

	/** @return the parameter with the name and access type, or null */
	public ProcessModelParameter getParameter(String name, AccessType accessType);
}
