/*
 * Builds activity-model objects in two directions. Each create method hands its arguments
 * unchanged to the constructor of a matching default class. The convert methods turn storage-level
 * objects into runtime objects. DefaultExecutableComponentDescription and DefaultConfigurationSet
 * serve both levels: a createStorage method returns them, and they also implement the runtime
 * interface, so the matching convert method returns such an object as the same instance.
 * Operations and activity template definitions are always wrapped anew and take already converted
 * parents. A caller must therefore convert an ECD before its operations, and an operation and a
 * configuration set before a definition that uses them. This class declares no fields of its own.
 */
package de.bellero.adept2.model.activitymodel.defaultimplementation;

import de.bellero.adept2.model.activitymodel.ATDReference;
import de.bellero.adept2.model.activitymodel.ATParameter;
import de.bellero.adept2.model.activitymodel.ATParameterTemplate;
import de.bellero.adept2.model.activitymodel.ActivityModelFactory;
import de.bellero.adept2.model.activitymodel.ActivityTemplate;
import de.bellero.adept2.model.activitymodel.ActivityTemplateDefinition;
import de.bellero.adept2.model.activitymodel.CSReference;
import de.bellero.adept2.model.activitymodel.ChangeableIconDescriptor;
import de.bellero.adept2.model.activitymodel.ChangeableResourceDescriptor;
import de.bellero.adept2.model.activitymodel.ConfigurationSet;
import de.bellero.adept2.model.activitymodel.ECDReference;
import de.bellero.adept2.model.activitymodel.ExecutableComponentDescription;
import de.bellero.adept2.model.activitymodel.Identifier;
import de.bellero.adept2.model.activitymodel.Operation;
import de.bellero.adept2.model.activitymodel.OperationReference;
import de.bellero.adept2.model.activitymodel.StorageActivityConfiguration;
import de.bellero.adept2.model.activitymodel.StorageActivityModelParameter;
import de.bellero.adept2.model.activitymodel.StorageActivityTemplateDefinition;
import de.bellero.adept2.model.activitymodel.StorageConfiguration;
import de.bellero.adept2.model.activitymodel.StorageConfigurationDescription;
import de.bellero.adept2.model.activitymodel.StorageConfigurationSet;
import de.bellero.adept2.model.activitymodel.StorageExecutableComponentDescription;
import de.bellero.adept2.model.activitymodel.StorageOperation;
import de.bellero.adept2.model.activitymodel.StorageParameterTemplate;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.model.common.ConfigurationDescription.ConfigurationEntry;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.IconDescriptor;
import de.bellero.adept2.model.common.IconDescriptor.Dimension;
import de.bellero.adept2.model.common.ParameterChangePolicy;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.ResourceDescriptor;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.common.defaultimplementation.DefaultCommonModelFactory;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ActivityConstants.ActivityModelEntityType;
import de.bellero.adept2.model.globals.ActivityConstants.LocallyOverrideableActivityAttribute;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Default implementation of {@link ActivityModelFactory}, registered as model factory
 * "ActivityModelFactory".
 */
public class DefaultActivityModelFactory extends DefaultCommonModelFactory implements ActivityModelFactory {

	/**
	 * @param configuration the configuration of this factory
	 */
	public DefaultActivityModelFactory(org.apache.commons.configuration2.Configuration configuration) {
		// The configuration is only forwarded to the common factory; nothing here stores or reads
		// it.
		super(configuration);
	}

	@Override
	public ExecutableComponentDescription convertExecutableComponentDescription(StorageExecutableComponentDescription ecd) {
		// A description made by createStorageExecutableComponentDescription is a
		// DefaultExecutableComponentDescription, which the return below shows is also an
		// ExecutableComponentDescription, so it passes through without being rebuilt.
		if (ecd instanceof ExecutableComponentDescription) {
			return (ExecutableComponentDescription) ecd;
		}
		// Any other storage implementation is rebuilt. Its parameter template map is flattened to
		// a list of values in the map's iteration order and the keys are dropped. A null ecd fails
		// the instanceof test and then throws a NullPointerException on this call.
		List<StorageParameterTemplate> templates = new ArrayList<>(ecd.getParameterTemplates().values());
		// ecd itself goes into the argument slot that createStorageExecutableComponentDescription
		// fills with pluginData. User attributes are read through getUserAttributes.
		// getSystemComponent fills the slot that the storage method fills with the system
		// component signature.
		return new DefaultExecutableComponentDescription(ecd.getName(), ecd.getDeveloperDescription(), ecd.getRevision(), ecd.getState(),
				ecd.getImplementationClass(), ecd.getClassPath(), ecd.getClassLoaderUsage(), ecd.getSystemComponent(), ecd.getGUIContextID(),
				ecd.getExecutionControlProperties(), ecd.getIconID(), ecd.getLicenceInformation(), ecd.getConfigurationDescription(), templates,
				ecd, ecd.getUserAttributes());
	}

	@Override
	public Operation convertOperation(ExecutableComponentDescription ecd, StorageOperation op) {
		// There is no instanceof shortcut here: each call builds a fresh DefaultOperation bound to
		// the given converted ecd. Converting the same StorageOperation twice therefore yields two
		// distinct objects.
		return new DefaultOperation(ecd, op);
	}

	@Override
	public ConfigurationSet convertConfigurationSet(StorageConfigurationSet cs) {
		// A set from createStorageConfigurationSet is already a DefaultConfigurationSet, which the
		// fallback below shows is also a ConfigurationSet, so the same instance is returned.
		if (cs instanceof ConfigurationSet) {
			return (ConfigurationSet) cs;
		}
		// Other storage implementations are wrapped in a new DefaultConfigurationSet built from
		// cs.
		return new DefaultConfigurationSet(cs);
	}

	@Override
	public ActivityTemplateDefinition convertActivityTemplateDefinition(Operation op, ConfigurationSet cs, StorageActivityTemplateDefinition atd) {
		// This always creates a new object. op and cs must come from the convert methods above, so
		// a definition can only be converted after its operation and its configuration set.
		return new DefaultActivityTemplateDefinition(op, cs, atd);
	}

	@Override
	public StorageConfiguration createStorageConfiguration(Map<String, String> values, Set<String> fixedForChildren) {
		// values and fixedForChildren are passed through as given; this method itself does no null
		// handling or validation.
		return new DefaultStorageConfiguration(values, fixedForChildren);
	}

	@Override
	public StorageActivityConfiguration createStorageActivityConfiguration(Map<String, String> values, Map<String, String> fromInputParameters, Map<String, String> fromProcessConfigurations, Set<String> fixedForChildren) {
		// This is the activity-level variant. Besides the plain values and the fixed keys, it
		// takes two more maps, fromInputParameters and fromProcessConfigurations, all handed
		// unchanged to DefaultStorageActivityConfiguration.
		return new DefaultStorageActivityConfiguration(values, fromInputParameters, fromProcessConfigurations, fixedForChildren);
	}

	@Override
	public StorageConfigurationDescription createStorageConfigurationDescription(Map<String, ConfigurationEntry> entries) {
		return new DefaultStorageConfigurationDescription(entries);
	}

	@Override
	public StorageExecutableComponentDescription createStorageExecutableComponentDescription(String name, String developerDescription, long revision, State state, String implementationClass, List<String> classPath, ClassLoaderUsage classLoaderUsage, byte[] systemComponentSignature, String guiContextID, ExecutionControlProperties ecp, UUID iconID, String licenceInformation, StorageConfigurationDescription configurationDescription, Collection<StorageParameterTemplate> parameterTemplates, PluginDataContainer pluginData, Map<String, String> userAttributes) {
		// The returned class is the one convertExecutableComponentDescription checks for with
		// instanceof. That is why a description made here is later converted without being
		// rebuilt.
		return new DefaultExecutableComponentDescription(name, developerDescription, revision, state, implementationClass, classPath, classLoaderUsage, systemComponentSignature, guiContextID, ecp, iconID, licenceInformation, configurationDescription, parameterTemplates, pluginData, userAttributes);
	}

	@Override
	public StorageOperation createStorageOperation(String ecName, String name, String description, String developerDescription, long revision, State state, String implementationClass, List<String> classPath, ClassLoaderUsage classLoaderUsage, byte[] systemComponentSignature, String guiContextID, ExecutionControlProperties ecp, boolean supportsViewOnly, boolean supportsTestExecution, UUID iconID, String licenceInformation, StorageConfigurationDescription configurationDescription, StorageActivityConfiguration configuration, StorageActivityConfiguration testConfiguration, ParameterChangePolicy pcp, Collection<StorageActivityModelParameter> readParameters, Collection<StorageActivityModelParameter> writeParameters, Map<String, StorageParameterTemplate> parameterTemplates, String staffAssignmentRule, PluginDataContainer pluginData, Map<String, String> userAttributes) {
		// Here supportsViewOnly and supportsTestExecution are primitives and the read and write
		// parameters are collections. The ATD variant below uses Boolean flags and name-keyed maps
		// instead.
		return new DefaultStorageOperation(ecName, name, description, developerDescription, revision, state, implementationClass, classPath, classLoaderUsage, systemComponentSignature, guiContextID, ecp, supportsViewOnly, supportsTestExecution, iconID, licenceInformation, configurationDescription, configuration, testConfiguration, pcp, readParameters, writeParameters, parameterTemplates, staffAssignmentRule, pluginData, userAttributes);
	}

	@Override
	public StorageConfigurationSet createStorageConfigurationSet(String name, String developerDescription, long revision, State state, PluginDataContainer pluginData, Map<String, String> userAttributes) {
		return new DefaultConfigurationSet(name, developerDescription, revision, state, pluginData, userAttributes);
	}

	@Override
	public StorageActivityTemplateDefinition createStorageActivityTemplateDefinition(String ecName, String opName, String csName, UUID id, String name, String description, String developerDescription, long revision, State state, String implementationClass, List<String> classPath, ClassLoaderUsage classLoaderUsage, byte[] systemComponentSignature, String guiContextID, ExecutionControlProperties ecp, Boolean supportsViewOnly, Boolean supportsTestExecution, UUID iconID, String licenceInformation, StorageConfigurationDescription configurationDescription, StorageActivityConfiguration configuration, StorageActivityConfiguration testConfiguration, ParameterChangePolicy pcp, Map<String, StorageActivityModelParameter> readParameters, Map<String, StorageActivityModelParameter> writeParameters, Map<String, StorageParameterTemplate> parameterTemplates, String staffAssignmentRule, PluginDataContainer pluginData, Map<String, String> userAttributes) {
		// The view-only and test-execution flags are Boolean, so a definition may pass null for
		// them. The read and write parameters arrive as maps rather than collections.
		return new DefaultStorageActivityTemplateDefinition(ecName, opName, csName, id, name, description, developerDescription, revision, state, implementationClass, classPath, classLoaderUsage, systemComponentSignature, guiContextID, ecp, supportsViewOnly, supportsTestExecution, iconID, licenceInformation, configurationDescription, configuration, testConfiguration, pcp, readParameters, writeParameters, parameterTemplates, staffAssignmentRule, pluginData, userAttributes);
	}

	@Override
	public StorageActivityModelParameter createStorageParameter(String name, String description, String developerDescription, AdeptDataType dataType, String udtName, UUID identifierID, Boolean isOptional, Boolean isVirtual, Boolean isFailure, String defaultValue, StorageConfigurationDescription configurationDescription, StorageConfiguration configuration, PluginDataContainer pluginData, Map<String, String> userAttributes) {
		// isOptional, isVirtual and isFailure are Boolean, so a storage parameter may leave them
		// unset. createATParameter below takes primitives, so every runtime parameter has definite
		// values.
		return new DefaultStorageParameter(name, description, developerDescription, dataType, udtName, identifierID, isOptional, isVirtual, isFailure, defaultValue, configurationDescription, configuration, pluginData, userAttributes);
	}

	@Override
	public StorageParameterTemplate createStorageParameterTemplate(String templateName, String templateDescription, AccessType accessType, String name, String description, AdeptDataType dataType, String udtName, UUID identifierID, Boolean isOptional, Boolean isVirtual, Boolean isFailure, String defaultValue, StorageConfigurationDescription configurationDescription, StorageConfiguration configuration, PluginDataContainer pluginData, Map<String, String> userAttributes) {
		// This has the same shape as createATParameterTemplate, but with the storage-level
		// configuration description and configuration types.
		return new DefaultStorageParameterTemplate(templateName, templateDescription, accessType, name, description, dataType, udtName, identifierID, isOptional, isVirtual, isFailure, defaultValue, configurationDescription, configuration, pluginData, userAttributes);
	}

	@Override
	public ECDReference createECDReference(String name, String developerDescription, long revision, State state, UUID iconID, PluginDataContainer pluginData, Map<String, String> userAttributes) {
		return new DefaultECDReference(name, developerDescription, revision, state, iconID, pluginData, userAttributes);
	}

	@Override
	public OperationReference createOperationReference(String ecName, String name, String description, String developerDescription, long revision, State state, UUID iconID, PluginDataContainer pluginData, Map<String, String> userAttributes) {
		return new DefaultOperationReference(ecName, name, description, developerDescription, revision, state, iconID, pluginData, userAttributes);
	}

	@Override
	public CSReference createCSReference(String name, String developerDescription, long revision, State state, Map<String, Collection<String>> operationNames, PluginDataContainer pluginData, Map<String, String> userAttributes) {
		// operationNames maps names to collections of names and is handed on as given, with no
		// checking of keys or values here.
		return new DefaultCSReference(name, developerDescription, revision, state, operationNames, pluginData, userAttributes);
	}

	@Override
	public ATDReference createATDReference(UUID id, String ecName, String opName, String csName, String name, String description, String developerDescription, long revision, long branch, State state, UUID iconID, PluginDataContainer pluginData, Map<String, String> userAttributes) {
		// ecName, opName and csName fill the executable component, operation and configuration set
		// names of the DefaultATDReference. A missing configuration set is passed as a null csName
		// and a missing branch as -1.
		return new DefaultATDReference(id, ecName, opName, csName, name, description, developerDescription, revision, branch, state, iconID, pluginData, userAttributes);
	}

	@Override
	public Identifier createIdentifier(UUID id, String name, String description, long revision, State state, PluginDataContainer pluginData, Map<String, String> userAttributes) {
		return new DefaultIdentifier(id, name, description, revision, state, pluginData, userAttributes);
	}

	@Override
	public IconDescriptor createIconDescriptor(UUID id, String name, String description, Dimension[] dimensions, long revision, State state, PluginDataContainer pluginData, Map<String, String> userAttributes) {
		return new DefaultIconDescriptor(id, name, description, dimensions, revision, state, pluginData, userAttributes);
	}

	@Override
	public ChangeableIconDescriptor createChangeableIconDescriptor(UUID id, String name, String description, Dimension[] dimensions, long revision, State state, PluginDataContainer pluginData, Map<String, String> userAttributes) {
		// This builds the same DefaultIconDescriptor class as createIconDescriptor with the same
		// arguments. So an icon descriptor from either method is also a ChangeableIconDescriptor;
		// only the declared return type differs.
		return new DefaultIconDescriptor(id, name, description, dimensions, revision, state, pluginData, userAttributes);
	}

	@Override
	public ResourceDescriptor createResourceDescriptor(UUID id, String name, String description, long revision, State state, PluginDataContainer pluginData, Map<String, String> userAttributes) {
		return new DefaultResourceDescriptor(id, name, description, revision, state, pluginData, userAttributes);
	}

	@Override
	public ChangeableResourceDescriptor createChangeableResourceDescriptor(UUID id, String name, String description, long revision, State state, PluginDataContainer pluginData, Map<String, String> userAttributes) {
		// Like the icon pair above, createResourceDescriptor and this method both build a
		// DefaultResourceDescriptor; only the declared return type differs.
		return new DefaultResourceDescriptor(id, name, description, revision, state, pluginData, userAttributes);
	}

	@Override
	public ATParameter createATParameter(String name, String description, String developerDescription, AdeptDataType dataType, String udtName, UUID identifierID, boolean isOptional, boolean isVirtual, boolean isFailure, String defaultValue, ConfigurationDescription configurationDescription, ActivityConfiguration configuration, PluginDataContainer pluginData, Map<String, String> userAttributes) {
		// The primitive flags give the parameter definite values. DefaultATParameter replaces a
		// null configurationDescription or configuration with a default instance.
		return new DefaultATParameter(name, description, developerDescription, dataType, udtName, identifierID, isOptional, isVirtual, isFailure, defaultValue, configurationDescription, configuration, pluginData, userAttributes);
	}

	@Override
	public ATParameterTemplate createATParameterTemplate(String templateName, String templateDescription, AccessType accessType, String name, String description, AdeptDataType dataType, String udtName, UUID identifierID, Boolean isOptional, Boolean isVirtual, Boolean isFailure, String defaultValue, ConfigurationDescription configurationDescription, ActivityConfiguration configuration, PluginDataContainer pluginData, Map<String, String> userAttributes) {
		// The Boolean flags may be null for attributes no level sets. DefaultATParameterTemplate
		// turns a null templateDescription into an empty string.
		return new DefaultATParameterTemplate(templateName, templateDescription, accessType, name, description, dataType, udtName, identifierID, isOptional, isVirtual, isFailure, defaultValue, configurationDescription, configuration, pluginData, userAttributes);
	}

	@Override
	public ActivityTemplate createActivityTemplate(UUID id, String ecName, String opName, String csName, String name, String description, String developerDescription, State state, String implementationClass, Map<ActivityModelEntityType, List<String>> separatedClassPaths, ClassLoaderUsage classLoaderUsage, byte[] systemComponentSignature, String guiContextID, ExecutionControlProperties ecp, boolean supportsViewOnly, boolean supportsTestExecution, UUID iconID, Map<LocallyOverrideableActivityAttribute, ActivityModelEntityType> attributeOrigins, String licenceInformation, ConfigurationDescription configurationDescription, ActivityConfiguration configuration, ActivityConfiguration testConfiguration, ParameterChangePolicy pcp, Collection<ATParameter> readParameters, Collection<ATParameter> writeParameters, Collection<ATParameterTemplate> parameterTemplates, String staffAssignmentRule, Collection<Identifier> identifiers, PluginDataContainer pluginData, Map<String, String> userAttributes) {
		// All arguments go through unchanged. DefaultActivityTemplate rebuilds the parameter,
		// template, identifier and attribute-origin collections into structures of its own, so the
		// caller's later additions or removals do not reach the template.
		return new DefaultActivityTemplate(id, ecName, opName, csName, name, description, developerDescription, state, implementationClass, separatedClassPaths, classLoaderUsage, systemComponentSignature, guiContextID, ecp, supportsViewOnly, supportsTestExecution, iconID, attributeOrigins, licenceInformation, configurationDescription, configuration, testConfiguration, pcp, readParameters, writeParameters, parameterTemplates, staffAssignmentRule, identifiers, pluginData, userAttributes);
	}
}
