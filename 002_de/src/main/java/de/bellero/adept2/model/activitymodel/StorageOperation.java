package de.bellero.adept2.model.activitymodel;

import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.ParameterChangePolicy;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * An operation of an executable component as it is stored; a value that is <code>null</code> is inherited from the executable component.
 */
public interface StorageOperation extends PluginDataContainer, UserAttributeContainer, Serializable {
	/**
	 * @return the name of the executable component
	 */
	String getExecutableComponentName();

	/**
	 * @return the name
	 */
	String getName();

	/**
	 * @return the revision
	 */
	long getRevision();

	/**
	 * @return the state
	 */
	State getState();

	/**
	 * @return the description
	 */
	String getDescription();

	/**
	 * @return the developer description, <code>null</code> if inherited
	 */
	String getDeveloperDescription();

	/**
	 * @return the implementation class
	 */
	String getImplementationClass();

	/**
	 * @return the class path
	 */
	List<String> getClassPath();

	/**
	 * @return the class loader usage
	 */
	ClassLoaderUsage getClassLoaderUsage();

	/**
	 * @return the signature of the system component
	 */
	byte[] getSystemComponent();

	/**
	 * @return the ID of the GUI context
	 */
	String getGUIContextID();

	/**
	 * @return the execution control properties
	 */
	ExecutionControlProperties getExecutionControlProperties();

	/**
	 * @return the ID of the icon
	 */
	UUID getIconID();

	/**
	 * @return the licence information
	 */
	String getLicenceInformation();

	/**
	 * @return the configuration description
	 */
	StorageConfigurationDescription getConfigurationDescription();

	/**
	 * @return the parameter templates (name to template)
	 */
	Map<String, StorageParameterTemplate> getParameterTemplates();

	/**
	 * @return the configuration
	 */
	StorageActivityConfiguration getConfiguration();

	/**
	 * @return the test configuration
	 */
	StorageActivityConfiguration getTestConfiguration();

	/**
	 * @return the parameter change policy
	 */
	ParameterChangePolicy getParameterChangePolicy();

	/**
	 * @param accessType the access type
	 * @return the parameters of the access type (name to parameter)
	 */
	Map<String, StorageActivityModelParameter> getParameters(AccessType accessType);

	/**
	 * @return the staff assignment rule
	 */
	String getStaffAssignmentRule();

	/**
	 * @return whether the operation supports viewing
	 */
	boolean supportsViewOnly();

	/**
	 * @return whether the operation supports test execution
	 */
	boolean supportsTestExecution();

	/**
	 * @return whether the DeveloperDescription is inherited from the parent entity
	 */
	boolean isDeveloperDescriptionInherited();

	/**
	 * @return whether the ImplementationClass is inherited from the parent entity
	 */
	boolean isImplementationClassInherited();

	/**
	 * @return whether the ClassLoaderUsage is inherited from the parent entity
	 */
	boolean isClassLoaderUsageInherited();

	/**
	 * @return whether the SystemComponent is inherited from the parent entity
	 */
	boolean isSystemComponentInherited();

	/**
	 * @return whether the GUIContextID is inherited from the parent entity
	 */
	boolean isGUIContextIDInherited();

	/**
	 * @return whether the IconID is inherited from the parent entity
	 */
	boolean isIconIDInherited();

	/**
	 * @return whether the LicenceInformation is inherited from the parent entity
	 */
	boolean isLicenceInformationInherited();

	/**
	 * @return whether the execution control properties are inherited (the name is misspelt)
	 */
	boolean areExecutionControlPropertiesInterhited();
}
