package de.bellero.adept2.model.processmodel;

import de.bellero.adept2.model.common.AbstractActivity;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.ParameterChangePolicy;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ActivityConstants.ActivityModelEntityType;
import de.bellero.adept2.model.globals.ActivityConstants.LocallyOverrideableActivityAttribute;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * An activity as executable business process of a node. It is built from an activity template of
 * the activity repository: an executable component description, one of its operations and a
 * configuration set.
 */
public interface Activity extends ExecutableBusinessProcess, AbstractActivity {

	/**
	 * @return the ID of the activity template (version) the activity was built from
	 */
	UUID getID();

	/**
	 * @return the name of the executable component
	 */
	String getExecutableComponentName();

	/**
	 * @return the name of the operation
	 */
	String getOperationName();

	/**
	 * @return the name of the configuration set
	 */
	String getConfigurationName();

	/**
	 * @return the name of the activity
	 */
	String getActivityName();

	/**
	 * @return the description of the activity
	 */
	String getDescription();

	/**
	 * @return the implementation class of the executable component
	 */
	String getImplementationClass();

	/**
	 * @return the class path entries by the entity of the activity model that defines them
	 */
	Map<ActivityModelEntityType, List<String>> getSeparatedClassPaths();

	/**
	 * @return the complete class path (the entries of all entities)
	 */
	List<String> getClassPath();

	/**
	 * @return how class loaders are used for the component
	 */
	ClassLoaderUsage getClassLoaderUsage();

	/**
	 * @return the signature of the system component or <code>null</code>
	 */
	byte[] getSystemComponent();

	/**
	 * @return the ID of the GUI context
	 */
	String getGUIContextID();

	/**
	 * @return whether the component supports the view-only mode
	 */
	boolean supportsViewOnly();

	/**
	 * @return whether the component supports test execution
	 */
	boolean supportsTestExecution();

	/**
	 * @return the ID of the icon or <code>null</code>
	 */
	UUID getIconID();

	/**
	 * @return the entity of the activity model each locally overrideable attribute comes from
	 */
	Map<LocallyOverrideableActivityAttribute, ActivityModelEntityType> getAttributeOrigins();

	/**
	 * @return the policy for changes of the parameters
	 */
	ParameterChangePolicy getParameterChangePolicy();

	/**
	 * The return type is narrowed, so implementations must return an ActivityConfiguration and
	 * callers need no cast.
	 */
	@Override
	ActivityConfiguration getConfiguration();

	/**
	 * This is narrowed in the same way as getConfiguration.
	 */
	@Override
	ActivityConfiguration getTestConfiguration();

	/**
	 * The return type is narrowed to ProcessModelParameter for activities.
	 */
	@Override
	ProcessModelParameter getParameter(String name, AccessType type);
}
