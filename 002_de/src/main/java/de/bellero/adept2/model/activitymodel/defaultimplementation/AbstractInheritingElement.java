/*
 * Extends the executable attributes with the name of the owning executable component, a
 * description, a configuration and a test configuration, a parameter change policy, separate read
 * and write parameter maps and a staff assignment rule. Both configurations are never null:
 * missing ones are replaced by empty activity configurations. The parameter maps are copied into
 * maps owned by this element. Each "Inherited" check shown here only tests whether the matching
 * getter returns null, so a subclass that overrides such a getter also changes the check.
 */
package de.bellero.adept2.model.activitymodel.defaultimplementation;

import de.bellero.adept2.model.activitymodel.StorageActivityConfiguration;
import de.bellero.adept2.model.activitymodel.StorageActivityModelParameter;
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
 * Base of the stored operations and activity template definitions of an executable component:
 * their attributes that are <code>null</code> are inherited from the more general entity.
 */
public abstract class AbstractInheritingElement extends AbstractExecutableElement {

	private static final long serialVersionUID = 1L;

	private final String ecName;
	private final String description;
	/**
	 * Never null; the constructor supplies an empty configuration for a null argument.
	 */
	private final StorageActivityConfiguration configuration;
	private final StorageActivityConfiguration testConfiguration;
	private final ParameterChangePolicy pcp;
	/**
	 * Own HashMap of the parameters read by the element, keyed by name; empty when null was
	 * passed.
	 */
	private final Map<String, StorageActivityModelParameter> readParameters;
	private final Map<String, StorageActivityModelParameter> writeParameters;
	private final String staffAssignmentRule;

	/**
	 * The values are copied where they are mutable; <code>null</code> configurations become empty
	 * ones.
	 */
	protected AbstractInheritingElement(String ecName, String name, String description, String developerDescription, long revision,
			State state, String implementationClass, List<String> classPath, ClassLoaderUsage classLoaderUsage,
			byte[] systemComponentSignature, String guiContextID, ExecutionControlProperties ecp, UUID iconID,
			String licenceInformation, StorageConfigurationDescription configurationDescription,
			StorageActivityConfiguration configuration, StorageActivityConfiguration testConfiguration, ParameterChangePolicy pcp,
			Map<String, StorageActivityModelParameter> readParameters, Map<String, StorageActivityModelParameter> writeParameters,
			Map<String, StorageParameterTemplate> parameterTemplates, String staffAssignmentRule, PluginDataContainer pluginData,
			Map<String, String> userAttributes) {
		super(name, developerDescription, revision, state, implementationClass, classPath, classLoaderUsage, systemComponentSignature,
				guiContextID, ecp, iconID, licenceInformation, configurationDescription, parameterTemplates, pluginData, userAttributes);
		this.ecName = ecName;
		this.description = description;
		// Each null argument gets its own empty instance, so the two configurations never share
		// one object.
		this.configuration = (null == configuration) ? new DefaultStorageActivityConfiguration(null, null, null, null) : configuration;
		this.testConfiguration = (null == testConfiguration) ? new DefaultStorageActivityConfiguration(null, null, null, null)
				: testConfiguration;
		this.pcp = pcp;
		this.readParameters = copy(readParameters);
		this.writeParameters = copy(writeParameters);
		this.staffAssignmentRule = staffAssignmentRule;
	}

	public String getExecutableComponentName() {
		return ecName;
	}

	public String getDescription() {
		return description;
	}

	public StorageActivityConfiguration getConfiguration() {
		return configuration;
	}

	public StorageActivityConfiguration getTestConfiguration() {
		return testConfiguration;
	}

	public ParameterChangePolicy getParameterChangePolicy() {
		return pcp;
	}

	/**
	 * READ yields the read map and WRITE the write map. Any other value, including null, yields an
	 * immutable empty map, whose put throws UnsupportedOperationException.
	 */
	public Map<String, StorageActivityModelParameter> getParameters(AccessType accessType) {
		if (AccessType.READ == accessType) {
			return readParameters;
		}
		if (AccessType.WRITE == accessType) {
			return writeParameters;
		}
		return Collections.emptyMap();
	}

	public String getStaffAssignmentRule() {
		return staffAssignmentRule;
	}

	/**
	 * Only null counts as inherited; an empty string is an element's own value.
	 */
	public boolean isDeveloperDescriptionInherited() {
		return null == getDeveloperDescription();
	}

	public boolean isImplementationClassInherited() {
		return null == getImplementationClass();
	}

	public boolean isClassLoaderUsageInherited() {
		return null == getClassLoaderUsage();
	}

	/**
	 * Clones the signature only to test it; the result matches testing the field, true only when
	 * no signature was passed.
	 */
	public boolean isSystemComponentInherited() {
		return null == getSystemComponent();
	}

	public boolean isGUIContextIDInherited() {
		return null == getGUIContextID();
	}

	/**
	 * Example: built with iconID null, this returns true and getIconID() returns null.
	 */
	public boolean isIconIDInherited() {
		return null == getIconID();
	}

	public boolean isLicenceInformationInherited() {
		return null == getLicenceInformation();
	}
}
