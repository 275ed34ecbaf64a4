package de.bellero.adept2.model.activitymodel;

import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.common.UserAttributeContainer;
import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * An executable component description as it is stored.
 */
public interface StorageExecutableComponentDescription extends PluginDataContainer, UserAttributeContainer, Serializable {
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
}
