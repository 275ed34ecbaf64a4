package de.bellero.adept2.model.activitymodel.defaultimplementation;

import de.bellero.adept2.model.activitymodel.StorageActivityConfiguration;
import de.bellero.adept2.model.activitymodel.StorageActivityModelParameter;
import de.bellero.adept2.model.activitymodel.StorageActivityTemplateDefinition;
import de.bellero.adept2.model.activitymodel.StorageConfigurationDescription;
import de.bellero.adept2.model.activitymodel.StorageParameterTemplate;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.ParameterChangePolicy;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A stored activity template definition; the attributes that are <code>null</code> are
 * inherited from the operation (the staff assignment rule from the configuration set or the
 * operation). The parameter maps may hold <code>null</code> for a parameter the definition
 * removes.
 */
public class DefaultStorageActivityTemplateDefinition extends AbstractActivityModelElement implements StorageActivityTemplateDefinition {

	private static final long serialVersionUID = 1L;

	private final String ecName;
	private final String opName;
	private final String csName;
	private UUID id;
	private final String name;
	private final String description;
	private final String developerDescription;
	private final long revision;
	private final State state;
	private final String implementationClass;
	private final List<String> classPath;
	private final ClassLoaderUsage classLoaderUsage;
	private final byte[] systemComponent;
	private final String guiContextID;
	private final ExecutionControlProperties ecp;
	private final Boolean supportsViewOnly;
	private final Boolean supportsTestExecution;
	private final UUID iconID;
	private final String licenceInformation;
	private final StorageConfigurationDescription configurationDescription;
	private final StorageActivityConfiguration configuration;
	private final StorageActivityConfiguration testConfiguration;
	private final ParameterChangePolicy pcp;
	private final Map<String, StorageActivityModelParameter> readParameters;
	private final Map<String, StorageActivityModelParameter> writeParameters;
	private final Map<String, StorageParameterTemplate> parameterTemplates;
	private final String staffAssignmentRule;

	/**
	 * @see de.bellero.adept2.model.activitymodel.ActivityModelFactory#createStorageActivityTemplateDefinition
	 */
	public DefaultStorageActivityTemplateDefinition(String ecName, String opName, String csName, UUID id, String name, String description,
			String developerDescription, long revision, State state, String implementationClass, List<String> classPath,
			ClassLoaderUsage classLoaderUsage, byte[] systemComponentSignature, String guiContextID, ExecutionControlProperties ecp,
			Boolean supportsViewOnly, Boolean supportsTestExecution, UUID iconID, String licenceInformation,
			StorageConfigurationDescription configurationDescription, StorageActivityConfiguration configuration,
			StorageActivityConfiguration testConfiguration, ParameterChangePolicy pcp, Map<String, StorageActivityModelParameter> readParameters,
			Map<String, StorageActivityModelParameter> writeParameters, Map<String, StorageParameterTemplate> parameterTemplates,
			String staffAssignmentRule, PluginDataContainer pluginData, Map<String, String> userAttributes) {
		super(pluginData, userAttributes);
		this.ecName = ecName;
		this.opName = opName;
		this.csName = csName;
		this.id = id;
		this.name = name;
		this.description = description;
		this.developerDescription = developerDescription;
		this.revision = revision;
		this.state = state;
		this.implementationClass = implementationClass;
		this.classPath = copy(classPath);
		this.classLoaderUsage = classLoaderUsage;
		this.systemComponent = copy(systemComponentSignature);
		this.guiContextID = guiContextID;
		this.ecp = ecp;
		this.supportsViewOnly = supportsViewOnly;
		this.supportsTestExecution = supportsTestExecution;
		this.iconID = iconID;
		this.licenceInformation = licenceInformation;
		this.configurationDescription = (null == configurationDescription) ? new DefaultStorageConfigurationDescription(null)
				: configurationDescription;
		this.configuration = (null == configuration) ? new DefaultStorageActivityConfiguration(null, null, null, null) : configuration;
		this.testConfiguration = (null == testConfiguration) ? new DefaultStorageActivityConfiguration(null, null, null, null)
				: testConfiguration;
		this.pcp = pcp;
		this.readParameters = copy(readParameters);
		this.writeParameters = copy(writeParameters);
		this.parameterTemplates = copy(parameterTemplates);
		this.staffAssignmentRule = staffAssignmentRule;
	}

	@Override
	public UUID getID() {
		return id;
	}

	@Override
	public void setID(UUID id) {
		this.id = id;
	}

	@Override
	public String getExecutableComponentName() {
		return ecName;
	}

	@Override
	public String getOperationName() {
		return opName;
	}

	@Override
	public String getConfigurationSetName() {
		return csName;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public long getRevision() {
		return revision;
	}

	@Override
	public State getState() {
		return state;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public String getDeveloperDescription() {
		return developerDescription;
	}

	@Override
	public String getImplementationClass() {
		return implementationClass;
	}

	@Override
	public List<String> getClassPath() {
		return classPath;
	}

	@Override
	public ClassLoaderUsage getClassLoaderUsage() {
		return classLoaderUsage;
	}

	@Override
	public byte[] getSystemComponent() {
		return copy(systemComponent);
	}

	@Override
	public String getGUIContextID() {
		return guiContextID;
	}

	@Override
	public ExecutionControlProperties getExecutionControlProperties() {
		return ecp;
	}

	@Override
	public UUID getIconID() {
		return iconID;
	}

	@Override
	public String getLicenceInformation() {
		return licenceInformation;
	}

	@Override
	public StorageConfigurationDescription getConfigurationDescription() {
		return configurationDescription;
	}

	@Override
	public Map<String, StorageParameterTemplate> getParameterTemplates() {
		return parameterTemplates;
	}

	@Override
	public StorageActivityConfiguration getConfiguration() {
		return configuration;
	}

	@Override
	public StorageActivityConfiguration getTestConfiguration() {
		return testConfiguration;
	}

	@Override
	public ParameterChangePolicy getParameterChangePolicy() {
		return pcp;
	}

	@Override
	public Map<String, StorageActivityModelParameter> getParameters(AccessType accessType) {
		if (AccessType.READ == accessType) {
			return readParameters;
		}
		if (AccessType.WRITE == accessType) {
			return writeParameters;
		}
		return Collections.emptyMap();
	}

	@Override
	public String getStaffAssignmentRule() {
		return staffAssignmentRule;
	}

	@Override
	public boolean supportsViewOnly() {
		return Boolean.TRUE.equals(supportsViewOnly);
	}

	@Override
	public boolean supportsTestExecution() {
		return Boolean.TRUE.equals(supportsTestExecution);
	}

	@Override
	public boolean isDescriptionInherited() {
		return null == description;
	}

	@Override
	public boolean isDeveloperDescriptionInherited() {
		return null == developerDescription;
	}

	@Override
	public boolean isImplementationClassInherited() {
		return null == implementationClass;
	}

	@Override
	public boolean isClassLoaderUsageInherited() {
		return null == classLoaderUsage;
	}

	@Override
	public boolean isSystemComponentInherited() {
		return null == systemComponent;
	}

	@Override
	public boolean isGUIContextIDInherited() {
		return null == guiContextID;
	}

	@Override
	public boolean isIconIDInherited() {
		return null == iconID;
	}

	@Override
	public boolean isLicenceInformationInherited() {
		return null == licenceInformation;
	}

	@Override
	public boolean isParameterChangePolicyInherited() {
		return null == pcp;
	}

	@Override
	public boolean isStaffAssignmentRuleInherited() {
		return null == staffAssignmentRule;
	}

	@Override
	public boolean isSupportsViewOnlyInherited() {
		return null == supportsViewOnly;
	}

	@Override
	public boolean isSupportsTestExecutionInherited() {
		return null == supportsTestExecution;
	}

	@Override
	public boolean areExecutionControlPropertiesInherited() {
		return null == ecp;
	}

	@Override
	public String toString() {
		return "ActivityTemplateDefinition " + ecName + "." + opName + "." + name + " (revision " + revision + ")";
	}
}
