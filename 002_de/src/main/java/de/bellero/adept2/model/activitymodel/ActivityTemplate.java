package de.bellero.adept2.model.activitymodel;

import de.bellero.adept2.model.common.AbstractActivity;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.ParameterChangePolicy;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ActivityConstants.ActivityModelEntityType;
import de.bellero.adept2.model.globals.ActivityConstants.LocallyOverrideableActivityAttribute;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * An activity template: the executable component description, the operation, the optional
 * configuration set and the activity template definition merged into what an activity of a
 * process is created from (see the activity repository's <code>ATBuilder</code>).
 */
public interface ActivityTemplate extends AbstractActivity, PluginDataContainer, UserAttributeContainer, Serializable {

	/**
	 * @return the ID (the one of the activity template definition)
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
	 * @return the name of the configuration set, <code>null</code> if none
	 */
	String getConfigurationSetName();

	/**
	 * @return the name (the one of the activity template definition)
	 */
	String getName();

	/**
	 * @return the description
	 */
	String getDescription();

	/**
	 * @return the description for developers
	 */
	String getDeveloperDescription();

	/**
	 * @return the combined state of the parts
	 */
	State getState();

	/**
	 * @return the implementation class
	 */
	String getImplementationClass();

	/**
	 * @return the class path: the entries of the activity template definition, the operation
	 *         and the executable component description in this order
	 */
	List<String> getClassPath();

	/**
	 * @return the class paths of the single entities
	 */
	Map<ActivityModelEntityType, List<String>> getSeparatedClassPaths();

	/**
	 * @return the class loader usage
	 */
	ClassLoaderUsage getClassLoaderUsage();

	/**
	 * @return the signature of the system component, <code>null</code> if none
	 */
	byte[] getSystemComponentSignature();

	/**
	 * @return the ID of the GUI context
	 */
	String getGUIContextID();

	/**
	 * @return the execution control properties
	 */
	ExecutionControlProperties getExecutionControlProperties();

	/**
	 * @return whether the activity can be started only for viewing
	 */
	boolean supportsViewOnly();

	/**
	 * @return whether the activity supports test execution
	 */
	boolean supportsTestExecution();

	/**
	 * @return the ID of the icon
	 */
	UUID getIconID();

	/**
	 * @return the entities the locally overrideable attributes come from
	 */
	Map<LocallyOverrideableActivityAttribute, ActivityModelEntityType> getAttributeOrigins();

	/**
	 * @return the licence information
	 */
	String getLicenceInformation();

	/**
	 * @return the merged configuration description
	 */
	ConfigurationDescription getConfigurationDescription();

	/**
	 * @return the merged test configuration
	 */
	ActivityConfiguration getTestConfiguration();

	/**
	 * @return the parameter change policy
	 */
	ParameterChangePolicy getParameterChangePolicy();

	/**
	 * @param accessType {@link AccessType#READ} or {@link AccessType#WRITE}
	 * @return the parameters of the access type, empty for any other access type
	 */
	Collection<ATParameter> getParameters(AccessType accessType);

	@Override
	ATParameter getParameter(String name, AccessType accessType);

	/**
	 * @return the parameter templates
	 */
	Collection<ATParameterTemplate> getParameterTemplates();

	/**
	 * @return the staff assignment rule, <code>null</code> if none
	 */
	String getStaffAssignmentRule();

	/**
	 * @return the identifiers of the parameters and parameter templates
	 */
	Collection<Identifier> getIdentifiers();
}
