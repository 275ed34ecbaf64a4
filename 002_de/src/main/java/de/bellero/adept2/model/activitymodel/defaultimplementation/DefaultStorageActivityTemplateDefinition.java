/*
 * Holds an activity template definition as stored. Most attributes go to
 * AbstractInheritingElement. This class adds the names of the operation and configuration set it
 * belongs to, a changeable ID and two tri-state support flags. Each is...Inherited method returns
 * true exactly when the matching value is null, and the boolean getters turn a null flag into
 * false.
 */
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

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A stored activity template definition; the attributes that are <code>null</code> are
 * inherited from the operation (the staff assignment rule from the configuration set or the
 * operation). The parameter maps may hold <code>null</code> for a parameter the definition
 * removes.
 */
public class DefaultStorageActivityTemplateDefinition extends AbstractInheritingElement implements StorageActivityTemplateDefinition {

	private static final long serialVersionUID = 1L;

	private final String opName;
	private final String csName;
	/**
	 * Not final, unlike the names: setID may replace the ID after construction.
	 */
	private UUID id;
	/**
	 * Tri-state: null means inherited, and TRUE or FALSE is the definition's own value.
	 */
	private final Boolean supportsViewOnly;
	private final Boolean supportsTestExecution;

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
		// The parameter maps arrive already keyed. DefaultStorageOperation, by contrast, builds
		// its maps from collections.
		super(ecName, name, description, developerDescription, revision, state, implementationClass, classPath, classLoaderUsage,
				systemComponentSignature, guiContextID, ecp, iconID, licenceInformation, configurationDescription, configuration,
				testConfiguration, pcp, readParameters, writeParameters, parameterTemplates, staffAssignmentRule, pluginData,
				userAttributes);
		this.opName = opName;
		this.csName = csName;
		this.id = id;
		this.supportsViewOnly = supportsViewOnly;
		this.supportsTestExecution = supportsTestExecution;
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
	public String getOperationName() {
		return opName;
	}

	@Override
	public String getConfigurationSetName() {
		return csName;
	}

	@Override
	public boolean supportsViewOnly() {
		// Boolean.TRUE.equals avoids unboxing a null. Example: null gives false here while
		// isSupportsViewOnlyInherited gives true, so an inherited flag reads as false on this
		// object.
		return Boolean.TRUE.equals(supportsViewOnly);
	}

	@Override
	public boolean supportsTestExecution() {
		return Boolean.TRUE.equals(supportsTestExecution);
	}

	@Override
	public boolean isDescriptionInherited() {
		// Inheritance is derived, not stored: this returns true exactly when getDescription()
		// returns null. The policy, rule and execution control property checks below follow the
		// same pattern.
		return null == getDescription();
	}

	@Override
	public boolean isParameterChangePolicyInherited() {
		return null == getParameterChangePolicy();
	}

	@Override
	public boolean isStaffAssignmentRuleInherited() {
		return null == getStaffAssignmentRule();
	}

	@Override
	public boolean isSupportsViewOnlyInherited() {
		// These two read the fields directly, because the boolean getters above hide the null.
		return null == supportsViewOnly;
	}

	@Override
	public boolean isSupportsTestExecutionInherited() {
		return null == supportsTestExecution;
	}

	@Override
	public boolean areExecutionControlPropertiesInherited() {
		return null == getExecutionControlProperties();
	}

	@Override
	public String toString() {
		// Example: ecName "Ec", opName "Op", name "T" and revision 2 give
		// "ActivityTemplateDefinition Ec.Op.T (revision 2)". The configuration set name is not
		// part of the text.
		return "ActivityTemplateDefinition " + getExecutableComponentName() + "." + opName + "." + getName() + " (revision "
				+ getRevision() + ")";
	}
}
