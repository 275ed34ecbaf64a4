package de.bellero.adept2.model.activitymodel;

import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.common.UserAttributeContainer;
import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

/**
 * A configuration set as it is stored: configurations on three levels, for all activities, for the activities of an executable component and for those of an operation.
 */
public interface StorageConfigurationSet extends PluginDataContainer, UserAttributeContainer, Serializable {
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
	 * @return the developer description
	 */
	String getDeveloperDescription();

	/**
	 * Adds an operation to be configured.
	 * 
	 * @param ecName the name of the executable component
	 * @param opName the name of the operation
	 */
	void addOperation(String ecName, String opName);

	/**
	 * @return the executable components configured with their configured operations
	 */
	Map<String, Collection<String>> getOperationNames();

	/**
	 * @return the configuration description
	 */
	StorageConfigurationDescription getConfigurationDescription();

	/**
	 * @param description the configuration description
	 */
	void setConfigurationDescription(StorageConfigurationDescription description);

	/**
	 * @return the configuration
	 */
	StorageConfiguration getConfiguration();

	/**
	 * @param configuration the configuration
	 */
	void setConfiguration(StorageConfiguration configuration);

	/**
	 * @return the test configuration
	 */
	StorageConfiguration getTestConfiguration();

	/**
	 * @param configuration the test configuration
	 */
	void setTestConfiguration(StorageConfiguration configuration);

	/**
	 * @return the parameter templates (name to template)
	 */
	Map<String, StorageParameterTemplate> getParameterTemplates();

	/**
	 * @param templates the parameter templates
	 */
	void setParameterTemplates(Map<String, StorageParameterTemplate> templates);

	/**
	 * @return the staff assignment rule, <code>null</code> if none
	 */
	String getStaffAssignmentRule();

	/**
	 * @param rule the staff assignment rule
	 */
	void setStaffAssignmentRule(String rule);

	/**
	 * @param ecName the name of the executable component
	 * @return the configuration description of the level
	 */
	StorageConfigurationDescription getConfigurationDescription(String ecName);

	/**
	 * @param description the configuration description
	 * @param ecName the name of the executable component
	 */
	void setConfigurationDescription(StorageConfigurationDescription description, String ecName);

	/**
	 * @param ecName the name of the executable component
	 * @return the configuration
	 */
	StorageConfiguration getConfiguration(String ecName);

	/**
	 * @param configuration the configuration
	 * @param ecName the name of the executable component
	 */
	void setConfiguration(StorageConfiguration configuration, String ecName);

	/**
	 * @param ecName the name of the executable component
	 * @return the test configuration
	 */
	StorageConfiguration getTestConfiguration(String ecName);

	/**
	 * @param configuration the test configuration
	 * @param ecName the name of the executable component
	 */
	void setTestConfiguration(StorageConfiguration configuration, String ecName);

	/**
	 * @param ecName the name of the executable component
	 * @return the parameter templates (name to template)
	 */
	Map<String, StorageParameterTemplate> getParameterTemplates(String ecName);

	/**
	 * @param templates the parameter templates
	 * @param ecName the name of the executable component
	 */
	void setParameterTemplates(Map<String, StorageParameterTemplate> templates, String ecName);

	/**
	 * @param ecName the name of the executable component
	 * @param opName the name of the operation
	 * @return the configuration description of the level
	 */
	StorageConfigurationDescription getConfigurationDescription(String ecName, String opName);

	/**
	 * @param description the configuration description
	 * @param ecName the name of the executable component
	 * @param opName the name of the operation
	 */
	void setConfigurationDescription(StorageConfigurationDescription description, String ecName, String opName);

	/**
	 * @param ecName the name of the executable component
	 * @param opName the name of the operation
	 * @return the configuration
	 */
	StorageActivityConfiguration getConfiguration(String ecName, String opName);

	/**
	 * @param configuration the configuration
	 * @param ecName the name of the executable component
	 * @param opName the name of the operation
	 */
	void setConfiguration(StorageActivityConfiguration configuration, String ecName, String opName);

	/**
	 * @param ecName the name of the executable component
	 * @param opName the name of the operation
	 * @return the test configuration
	 */
	StorageActivityConfiguration getTestConfiguration(String ecName, String opName);

	/**
	 * @param configuration the test configuration
	 * @param ecName the name of the executable component
	 * @param opName the name of the operation
	 */
	void setTestConfiguration(StorageActivityConfiguration configuration, String ecName, String opName);

	/**
	 * @param ecName the name of the executable component
	 * @param opName the name of the operation
	 * @return the parameter templates (name to template)
	 */
	Map<String, StorageParameterTemplate> getParameterTemplates(String ecName, String opName);

	/**
	 * @param templates the parameter templates
	 * @param ecName the name of the executable component
	 * @param opName the name of the operation
	 */
	void setParameterTemplates(Map<String, StorageParameterTemplate> templates, String ecName, String opName);

	/**
	 * @param ecName the name of the executable component
	 * @param opName the name of the operation
	 * @return the staff assignment rule, <code>null</code> if none
	 */
	String getStaffAssignmentRule(String ecName, String opName);

	/**
	 * @param rule the staff assignment rule
	 * @param ecName the name of the executable component
	 * @param opName the name of the operation
	 */
	void setStaffAssignmentRule(String rule, String ecName, String opName);
}
