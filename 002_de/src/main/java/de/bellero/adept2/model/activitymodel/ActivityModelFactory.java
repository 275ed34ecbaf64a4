package de.bellero.adept2.model.activitymodel;

import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.CommonModelFactory;
import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.model.common.ConfigurationDescription.ConfigurationEntry;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.IconDescriptor;
import de.bellero.adept2.model.common.IconDescriptor.Dimension;
import de.bellero.adept2.model.common.ParameterChangePolicy;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.ResourceDescriptor;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ActivityConstants.ActivityModelEntityType;
import de.bellero.adept2.model.globals.ActivityConstants.LocallyOverrideableActivityAttribute;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Creates the objects of the activity model. In the storage objects a value of
 * <code>null</code> stands for a value inherited from the more general entity (executable
 * component description, operation, configuration set); a <code>null</code> collection or
 * configuration for an empty one. The plug-in data and user attributes passed to the methods
 * may be <code>null</code> for none.
 */
public interface ActivityModelFactory extends CommonModelFactory {

	// ------------------------------------------------------------------ conversion

	/**
	 * @param ecd a stored executable component description
	 * @return the executable component description for clients
	 */
	ExecutableComponentDescription convertExecutableComponentDescription(StorageExecutableComponentDescription ecd);

	/**
	 * @param ecd the executable component description of the operation
	 * @param op a stored operation
	 * @return the operation for clients with the inherited values taken from the executable
	 *         component description
	 */
	Operation convertOperation(ExecutableComponentDescription ecd, StorageOperation op);

	/**
	 * @param cs a stored configuration set
	 * @return the configuration set for clients
	 */
	ConfigurationSet convertConfigurationSet(StorageConfigurationSet cs);

	/**
	 * @param op the operation of the activity template definition
	 * @param cs the configuration set of the activity template definition, <code>null</code> if
	 *            none
	 * @param atd a stored activity template definition
	 * @return the activity template definition for clients with the inherited values taken from
	 *         the operation (and the configuration set)
	 */
	ActivityTemplateDefinition convertActivityTemplateDefinition(Operation op, ConfigurationSet cs,
			StorageActivityTemplateDefinition atd);

	// ------------------------------------------------------------------ storage configurations

	/**
	 * @param values the values, <code>null</code> values remove inherited entries
	 * @param fixedForChildren the entries the inheriting entities may not override
	 * @return the configuration
	 */
	StorageConfiguration createStorageConfiguration(Map<String, String> values, Set<String> fixedForChildren);

	/**
	 * @param values the values, <code>null</code> values remove inherited entries
	 * @param fromInputParameters the entries taken from input parameters (entry to parameter)
	 * @param fromProcessConfigurations the entries taken from process configurations (entry to
	 *            process configuration entry)
	 * @param fixedForChildren the entries the inheriting entities may not override
	 * @return the configuration
	 */
	StorageActivityConfiguration createStorageActivityConfiguration(Map<String, String> values, Map<String, String> fromInputParameters,
			Map<String, String> fromProcessConfigurations, Set<String> fixedForChildren);

	/**
	 * @param entries the entries, <code>null</code> entries remove inherited ones
	 * @return the configuration description
	 */
	StorageConfigurationDescription createStorageConfigurationDescription(Map<String, ConfigurationEntry> entries);

	// ------------------------------------------------------------------ storage objects

	/**
	 * Creates a stored executable component description.
	 *
	 * @param name the name
	 * @param developerDescription the description for developers
	 * @param revision the revision
	 * @param state the state
	 * @param implementationClass the implementation class
	 * @param classPath the class path
	 * @param classLoaderUsage the class loader usage
	 * @param systemComponentSignature the signature of the system component
	 * @param guiContextID the ID of the GUI context
	 * @param ecp the execution control properties
	 * @param iconID the ID of the icon
	 * @param licenceInformation the licence information
	 * @param configurationDescription the configuration description
	 * @param parameterTemplates the parameter templates
	 * @param pluginData the plug-in data
	 * @param userAttributes the user attributes
	 * @return the executable component description
	 */
	StorageExecutableComponentDescription createStorageExecutableComponentDescription(String name, String developerDescription,
			long revision, State state, String implementationClass, List<String> classPath, ClassLoaderUsage classLoaderUsage,
			byte[] systemComponentSignature, String guiContextID, ExecutionControlProperties ecp, UUID iconID,
			String licenceInformation, StorageConfigurationDescription configurationDescription,
			Collection<StorageParameterTemplate> parameterTemplates, PluginDataContainer pluginData, Map<String, String> userAttributes);

	/**
	 * Creates a stored operation; <code>null</code> values are inherited from the executable
	 * component description.
	 *
	 * @param ecName the name of the executable component
	 * @param name the name
	 * @param description the description
	 * @param developerDescription the description for developers
	 * @param revision the revision
	 * @param state the state
	 * @param implementationClass the implementation class
	 * @param classPath the class path
	 * @param classLoaderUsage the class loader usage
	 * @param systemComponentSignature the signature of the system component
	 * @param guiContextID the ID of the GUI context
	 * @param ecp the execution control properties
	 * @param supportsViewOnly whether view-only execution is supported
	 * @param supportsTestExecution whether test execution is supported
	 * @param iconID the ID of the icon
	 * @param licenceInformation the licence information
	 * @param configurationDescription the configuration description
	 * @param configuration the configuration
	 * @param testConfiguration the test configuration
	 * @param pcp the parameter change policy
	 * @param readParameters the input parameters
	 * @param writeParameters the output parameters
	 * @param parameterTemplates the parameter templates (template name to template,
	 *            <code>null</code> for a removed template)
	 * @param staffAssignmentRule the staff assignment rule
	 * @param pluginData the plug-in data
	 * @param userAttributes the user attributes
	 * @return the operation
	 */
	StorageOperation createStorageOperation(String ecName, String name, String description, String developerDescription, long revision,
			State state, String implementationClass, List<String> classPath, ClassLoaderUsage classLoaderUsage,
			byte[] systemComponentSignature, String guiContextID, ExecutionControlProperties ecp, boolean supportsViewOnly,
			boolean supportsTestExecution, UUID iconID, String licenceInformation, StorageConfigurationDescription configurationDescription,
			StorageActivityConfiguration configuration, StorageActivityConfiguration testConfiguration, ParameterChangePolicy pcp,
			Collection<StorageActivityModelParameter> readParameters, Collection<StorageActivityModelParameter> writeParameters,
			Map<String, StorageParameterTemplate> parameterTemplates, String staffAssignmentRule, PluginDataContainer pluginData,
			Map<String, String> userAttributes);

	/**
	 * Creates a stored configuration set without entries; these are added through its setters.
	 *
	 * @param name the name
	 * @param developerDescription the description for developers
	 * @param revision the revision
	 * @param state the state
	 * @param pluginData the plug-in data
	 * @param userAttributes the user attributes
	 * @return the configuration set
	 */
	StorageConfigurationSet createStorageConfigurationSet(String name, String developerDescription, long revision, State state,
			PluginDataContainer pluginData, Map<String, String> userAttributes);

	/**
	 * Creates a stored activity template definition; <code>null</code> values are inherited from
	 * the operation.
	 *
	 * @param ecName the name of the executable component
	 * @param opName the name of the operation
	 * @param csName the name of the configuration set, <code>null</code> if none
	 * @param id the ID
	 * @param name the name
	 * @param description the description
	 * @param developerDescription the description for developers
	 * @param revision the revision
	 * @param state the state
	 * @param implementationClass the implementation class
	 * @param classPath the class path
	 * @param classLoaderUsage the class loader usage
	 * @param systemComponentSignature the signature of the system component
	 * @param guiContextID the ID of the GUI context
	 * @param ecp the execution control properties
	 * @param supportsViewOnly whether view-only execution is supported
	 * @param supportsTestExecution whether test execution is supported
	 * @param iconID the ID of the icon
	 * @param licenceInformation the licence information
	 * @param configurationDescription the configuration description
	 * @param configuration the configuration
	 * @param testConfiguration the test configuration
	 * @param pcp the parameter change policy
	 * @param readParameters the input parameters (name to parameter, <code>null</code> for a
	 *            removed parameter)
	 * @param writeParameters the output parameters (name to parameter, <code>null</code> for a
	 *            removed parameter)
	 * @param parameterTemplates the parameter templates (template name to template,
	 *            <code>null</code> for a removed template)
	 * @param staffAssignmentRule the staff assignment rule
	 * @param pluginData the plug-in data
	 * @param userAttributes the user attributes
	 * @return the activity template definition
	 */
	StorageActivityTemplateDefinition createStorageActivityTemplateDefinition(String ecName, String opName, String csName, UUID id,
			String name, String description, String developerDescription, long revision, State state, String implementationClass,
			List<String> classPath, ClassLoaderUsage classLoaderUsage, byte[] systemComponentSignature, String guiContextID,
			ExecutionControlProperties ecp, Boolean supportsViewOnly, Boolean supportsTestExecution, UUID iconID,
			String licenceInformation, StorageConfigurationDescription configurationDescription,
			StorageActivityConfiguration configuration, StorageActivityConfiguration testConfiguration, ParameterChangePolicy pcp,
			Map<String, StorageActivityModelParameter> readParameters, Map<String, StorageActivityModelParameter> writeParameters,
			Map<String, StorageParameterTemplate> parameterTemplates, String staffAssignmentRule, PluginDataContainer pluginData,
			Map<String, String> userAttributes);

	/**
	 * Creates a stored parameter; <code>null</code> values are inherited.
	 *
	 * @param name the name
	 * @param description the description
	 * @param developerDescription the description for developers
	 * @param dataType the data type
	 * @param udtName the name of the user-defined type
	 * @param identifierID the ID of the identifier
	 * @param isOptional whether the parameter is optional
	 * @param isVirtual whether the parameter is virtual
	 * @param isFailure whether the parameter is a failure parameter
	 * @param defaultValue the default value
	 * @param configurationDescription the configuration description
	 * @param configuration the configuration
	 * @param pluginData the plug-in data
	 * @param userAttributes the user attributes
	 * @return the parameter
	 */
	StorageActivityModelParameter createStorageParameter(String name, String description, String developerDescription,
			AdeptDataType dataType, String udtName, UUID identifierID, Boolean isOptional, Boolean isVirtual, Boolean isFailure,
			String defaultValue, StorageConfigurationDescription configurationDescription, StorageConfiguration configuration,
			PluginDataContainer pluginData, Map<String, String> userAttributes);

	/**
	 * Creates a stored parameter template; <code>null</code> values are inherited.
	 *
	 * @param templateName the name of the template
	 * @param templateDescription the description of the template
	 * @param accessType the access type
	 * @param name the name of the parameters
	 * @param description the description of the parameters
	 * @param dataType the data type
	 * @param udtName the name of the user-defined type
	 * @param identifierID the ID of the identifier
	 * @param isOptional whether the parameters are optional
	 * @param isVirtual whether the parameters are virtual
	 * @param isFailure whether the parameters are failure parameters
	 * @param defaultValue the default value
	 * @param configurationDescription the configuration description
	 * @param configuration the configuration
	 * @param pluginData the plug-in data
	 * @param userAttributes the user attributes
	 * @return the parameter template
	 */
	StorageParameterTemplate createStorageParameterTemplate(String templateName, String templateDescription, AccessType accessType,
			String name, String description, AdeptDataType dataType, String udtName, UUID identifierID, Boolean isOptional,
			Boolean isVirtual, Boolean isFailure, String defaultValue, StorageConfigurationDescription configurationDescription,
			StorageConfiguration configuration, PluginDataContainer pluginData, Map<String, String> userAttributes);

	// ------------------------------------------------------------------ references and descriptors

	/**
	 * @param name the name
	 * @param developerDescription the description for developers
	 * @param revision the revision
	 * @param state the state
	 * @param iconID the ID of the icon
	 * @param pluginData the plug-in data
	 * @param userAttributes the user attributes
	 * @return the reference
	 */
	ECDReference createECDReference(String name, String developerDescription, long revision, State state, UUID iconID,
			PluginDataContainer pluginData, Map<String, String> userAttributes);

	/**
	 * @param ecName the name of the executable component
	 * @param name the name
	 * @param description the description
	 * @param developerDescription the description for developers
	 * @param revision the revision
	 * @param state the state
	 * @param iconID the ID of the icon
	 * @param pluginData the plug-in data
	 * @param userAttributes the user attributes
	 * @return the reference
	 */
	OperationReference createOperationReference(String ecName, String name, String description, String developerDescription,
			long revision, State state, UUID iconID, PluginDataContainer pluginData, Map<String, String> userAttributes);

	/**
	 * @param name the name
	 * @param developerDescription the description for developers
	 * @param revision the revision
	 * @param state the state
	 * @param operationNames the operations of the set (executable component name to operation
	 *            names), <code>null</code> if unknown
	 * @param pluginData the plug-in data
	 * @param userAttributes the user attributes
	 * @return the reference
	 */
	CSReference createCSReference(String name, String developerDescription, long revision, State state,
			Map<String, Collection<String>> operationNames, PluginDataContainer pluginData, Map<String, String> userAttributes);

	/**
	 * @param id the ID
	 * @param ecName the name of the executable component
	 * @param opName the name of the operation
	 * @param csName the name of the configuration set, <code>null</code> if none
	 * @param name the name
	 * @param description the description
	 * @param developerDescription the description for developers
	 * @param revision the revision
	 * @param branch the branch, -1 if none
	 * @param state the state
	 * @param iconID the ID of the icon
	 * @param pluginData the plug-in data
	 * @param userAttributes the user attributes
	 * @return the reference
	 */
	ATDReference createATDReference(UUID id, String ecName, String opName, String csName, String name, String description,
			String developerDescription, long revision, long branch, State state, UUID iconID, PluginDataContainer pluginData,
			Map<String, String> userAttributes);

	/**
	 * @param id the ID
	 * @param name the name
	 * @param description the description
	 * @param revision the revision
	 * @param state the state
	 * @param pluginData the plug-in data
	 * @param userAttributes the user attributes
	 * @return the identifier
	 */
	Identifier createIdentifier(UUID id, String name, String description, long revision, State state, PluginDataContainer pluginData,
			Map<String, String> userAttributes);

	/**
	 * @param id the ID
	 * @param name the name
	 * @param description the description
	 * @param dimensions the sizes the icon is available in
	 * @param revision the revision
	 * @param state the state
	 * @param pluginData the plug-in data
	 * @param userAttributes the user attributes
	 * @return the icon descriptor
	 */
	IconDescriptor createIconDescriptor(UUID id, String name, String description, Dimension[] dimensions, long revision, State state,
			PluginDataContainer pluginData, Map<String, String> userAttributes);

	/**
	 * @param id the ID
	 * @param name the name
	 * @param description the description
	 * @param dimensions the sizes the icon is available in
	 * @param revision the revision
	 * @param state the state
	 * @param pluginData the plug-in data
	 * @param userAttributes the user attributes
	 * @return the changeable icon descriptor
	 */
	ChangeableIconDescriptor createChangeableIconDescriptor(UUID id, String name, String description, Dimension[] dimensions,
			long revision, State state, PluginDataContainer pluginData, Map<String, String> userAttributes);

	/**
	 * @param id the ID
	 * @param name the name
	 * @param description the description
	 * @param revision the revision
	 * @param state the state
	 * @param pluginData the plug-in data
	 * @param userAttributes the user attributes
	 * @return the resource descriptor
	 */
	ResourceDescriptor createResourceDescriptor(UUID id, String name, String description, long revision, State state,
			PluginDataContainer pluginData, Map<String, String> userAttributes);

	/**
	 * @param id the ID
	 * @param name the name
	 * @param description the description
	 * @param revision the revision
	 * @param state the state
	 * @param pluginData the plug-in data
	 * @param userAttributes the user attributes
	 * @return the changeable resource descriptor
	 */
	ChangeableResourceDescriptor createChangeableResourceDescriptor(UUID id, String name, String description, long revision,
			State state, PluginDataContainer pluginData, Map<String, String> userAttributes);

	// ------------------------------------------------------------------ activity templates

	/**
	 * Creates a parameter of an activity template.
	 *
	 * @param name the name
	 * @param description the description
	 * @param developerDescription the description for developers
	 * @param dataType the data type
	 * @param udtName the name of the user-defined type
	 * @param identifierID the ID of the identifier
	 * @param isOptional whether the parameter is optional
	 * @param isVirtual whether the parameter is virtual
	 * @param isFailure whether the parameter is a failure parameter
	 * @param defaultValue the default value
	 * @param configurationDescription the configuration description
	 * @param configuration the configuration
	 * @param pluginData the plug-in data
	 * @param userAttributes the user attributes
	 * @return the parameter
	 */
	ATParameter createATParameter(String name, String description, String developerDescription, AdeptDataType dataType, String udtName,
			UUID identifierID, boolean isOptional, boolean isVirtual, boolean isFailure, String defaultValue,
			ConfigurationDescription configurationDescription, ActivityConfiguration configuration, PluginDataContainer pluginData,
			Map<String, String> userAttributes);

	/**
	 * Creates a parameter template of an activity template; attributes no level sets are
	 * <code>null</code>.
	 *
	 * @param templateName the name of the template
	 * @param templateDescription the description of the template
	 * @param accessType the access type
	 * @param name the name of the parameters
	 * @param description the description of the parameters
	 * @param dataType the data type
	 * @param udtName the name of the user-defined type
	 * @param identifierID the ID of the identifier
	 * @param isOptional whether the parameters are optional
	 * @param isVirtual whether the parameters are virtual
	 * @param isFailure whether the parameters are failure parameters
	 * @param defaultValue the default value
	 * @param configurationDescription the configuration description
	 * @param configuration the configuration
	 * @param pluginData the plug-in data
	 * @param userAttributes the user attributes
	 * @return the parameter template
	 */
	ATParameterTemplate createATParameterTemplate(String templateName, String templateDescription, AccessType accessType, String name,
			String description, AdeptDataType dataType, String udtName, UUID identifierID, Boolean isOptional, Boolean isVirtual,
			Boolean isFailure, String defaultValue, ConfigurationDescription configurationDescription, ActivityConfiguration configuration,
			PluginDataContainer pluginData, Map<String, String> userAttributes);

	/**
	 * Creates an activity template from the merged values.
	 *
	 * @param id the ID
	 * @param ecName the name of the executable component
	 * @param opName the name of the operation
	 * @param csName the name of the configuration set, <code>null</code> if none
	 * @param name the name
	 * @param description the description
	 * @param developerDescription the description for developers
	 * @param state the state
	 * @param implementationClass the implementation class
	 * @param separatedClassPaths the class paths of the entities
	 * @param classLoaderUsage the class loader usage
	 * @param systemComponentSignature the signature of the system component
	 * @param guiContextID the ID of the GUI context
	 * @param ecp the execution control properties
	 * @param supportsViewOnly whether view-only execution is supported
	 * @param supportsTestExecution whether test execution is supported
	 * @param iconID the ID of the icon
	 * @param attributeOrigins the entities the overrideable attributes come from
	 * @param licenceInformation the licence information
	 * @param configurationDescription the configuration description
	 * @param configuration the configuration
	 * @param testConfiguration the test configuration
	 * @param pcp the parameter change policy
	 * @param readParameters the input parameters
	 * @param writeParameters the output parameters
	 * @param parameterTemplates the parameter templates
	 * @param staffAssignmentRule the staff assignment rule
	 * @param identifiers the identifiers of the parameters
	 * @param pluginData the plug-in data
	 * @param userAttributes the user attributes
	 * @return the activity template
	 */
	ActivityTemplate createActivityTemplate(UUID id, String ecName, String opName, String csName, String name, String description,
			String developerDescription, State state, String implementationClass,
			Map<ActivityModelEntityType, List<String>> separatedClassPaths, ClassLoaderUsage classLoaderUsage,
			byte[] systemComponentSignature, String guiContextID, ExecutionControlProperties ecp, boolean supportsViewOnly,
			boolean supportsTestExecution, UUID iconID, Map<LocallyOverrideableActivityAttribute, ActivityModelEntityType> attributeOrigins,
			String licenceInformation, ConfigurationDescription configurationDescription, ActivityConfiguration configuration,
			ActivityConfiguration testConfiguration, ParameterChangePolicy pcp, Collection<ATParameter> readParameters,
			Collection<ATParameter> writeParameters, Collection<ATParameterTemplate> parameterTemplates, String staffAssignmentRule,
			Collection<Identifier> identifiers, PluginDataContainer pluginData, Map<String, String> userAttributes);
}
