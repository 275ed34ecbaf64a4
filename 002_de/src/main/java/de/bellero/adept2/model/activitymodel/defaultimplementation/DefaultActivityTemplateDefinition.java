/*
 * Wraps a stored activity template definition together with its operation and an optional
 * configuration set, and resolves each inheritable attribute each time it is read. When the stored
 * definition flags an attribute as inherited, the operation's value is returned; otherwise the
 * stored definition's own value is returned. The staff assignment rule is the only attribute that
 * also consults the configuration set. All other reads and all writes pass straight to the stored
 * definition, so changes made here are visible to any other holder of that object. Nothing is
 * cached, so every call reflects the current state of the stored definition and the operation.
 */
package de.bellero.adept2.model.activitymodel.defaultimplementation;

import de.bellero.adept2.model.activitymodel.ActivityTemplateDefinition;
import de.bellero.adept2.model.activitymodel.ConfigurationSet;
import de.bellero.adept2.model.activitymodel.Operation;
import de.bellero.adept2.model.activitymodel.StorageActivityConfiguration;
import de.bellero.adept2.model.activitymodel.StorageActivityModelParameter;
import de.bellero.adept2.model.activitymodel.StorageActivityTemplateDefinition;
import de.bellero.adept2.model.activitymodel.StorageConfigurationDescription;
import de.bellero.adept2.model.activitymodel.StorageParameterTemplate;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.ParameterChangePolicy;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.util.ArgChecks;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * An activity template definition for clients: a stored definition whose inherited attributes
 * are taken from its (converted) operation; the staff assignment rule, if inherited, from the
 * configuration set's entry for the operation, the configuration set itself or the operation, in
 * this order (as the activity repository's <code>ATBuilder</code> does). Configurations,
 * configuration descriptions, parameters and parameter templates are the definition's own; they
 * are merged only into activity templates. The <code>is...Inherited</code> methods tell whether
 * the definition itself inherits an attribute.
 */
public class DefaultActivityTemplateDefinition implements ActivityTemplateDefinition {

	private static final long serialVersionUID = 1L;

	/**
	 * Supplies the value of every attribute the stored definition marks as inherited; the
	 * constructor guarantees it is not null.
	 */
	private final Operation op;

	/**
	 * Consulted only by getStaffAssignmentRule; null means the staff assignment rule falls back
	 * directly to the operation.
	 */
	private final ConfigurationSet cs;

	/**
	 * Holds the definition's own values and the inheritance flags; every non-inherited read and
	 * every write goes here.
	 */
	private final StorageActivityTemplateDefinition atd;

	/**
	 * @param op the operation of the definition
	 * @param cs the configuration set of the definition, <code>null</code> if none
	 * @param atd the stored definition
	 */
	public DefaultActivityTemplateDefinition(Operation op, ConfigurationSet cs, StorageActivityTemplateDefinition atd) {
		// Only op and atd are checked, so a null cs is allowed and simply skips the configuration
		// set lookups.
		ArgChecks.notNull(op, "op");
		ArgChecks.notNull(atd, "atd");
		this.op = op;
		this.cs = cs;
		this.atd = atd;
	}

	@Override
	public PluginData getPluginData(String pluginID) {
		return atd.getPluginData(pluginID);
	}

	@Override
	public Map<String, PluginData> getPluginDatas() {
		return atd.getPluginDatas();
	}

	@Override
	public Map<String, Set<String>> getSupportedPlugins() {
		return atd.getSupportedPlugins();
	}

	@Override
	public Map<String, String> getUserAttributes() {
		return atd.getUserAttributes();
	}

	@Override
	public String getUserAttributeValue(String attributeName) {
		return atd.getUserAttributeValue(attributeName);
	}

	@Override
	public void setUserAttributeValue(String attributeName, String attributeValue) {
		// The wrapper keeps no copy, so this changes the stored definition itself.
		atd.setUserAttributeValue(attributeName, attributeValue);
	}

	@Override
	public UUID getID() {
		return atd.getID();
	}

	@Override
	public void setID(UUID id) {
		// Changes the ID of the stored definition, so getID and atd.getID agree afterwards.
		atd.setID(id);
	}

	@Override
	public String getExecutableComponentName() {
		return atd.getExecutableComponentName();
	}

	@Override
	public String getOperationName() {
		return atd.getOperationName();
	}

	@Override
	public String getConfigurationSetName() {
		return atd.getConfigurationSetName();
	}

	@Override
	public String getName() {
		return atd.getName();
	}

	@Override
	public long getRevision() {
		return atd.getRevision();
	}

	@Override
	public State getState() {
		return atd.getState();
	}

	@Override
	public String getDescription() {
		// If the description is flagged as inherited, the operation's text is returned even when
		// the stored definition has its own text.
		return atd.isDescriptionInherited() ? op.getDescription() : atd.getDescription();
	}

	@Override
	public String getDeveloperDescription() {
		return atd.isDeveloperDescriptionInherited() ? op.getDeveloperDescription() : atd.getDeveloperDescription();
	}

	@Override
	public String getImplementationClass() {
		return atd.isImplementationClassInherited() ? op.getImplementationClass() : atd.getImplementationClass();
	}

	@Override
	public List<String> getClassPath() {
		// The class path has no inheritance flag and always comes from the stored definition.
		return atd.getClassPath();
	}

	@Override
	public ClassLoaderUsage getClassLoaderUsage() {
		return atd.isClassLoaderUsageInherited() ? op.getClassLoaderUsage() : atd.getClassLoaderUsage();
	}

	@Override
	public byte[] getSystemComponent() {
		return atd.isSystemComponentInherited() ? op.getSystemComponent() : atd.getSystemComponent();
	}

	@Override
	public String getGUIContextID() {
		return atd.isGUIContextIDInherited() ? op.getGUIContextID() : atd.getGUIContextID();
	}

	@Override
	public ExecutionControlProperties getExecutionControlProperties() {
		return atd.areExecutionControlPropertiesInherited() ? op.getExecutionControlProperties() : atd.getExecutionControlProperties();
	}

	@Override
	public UUID getIconID() {
		return atd.isIconIDInherited() ? op.getIconID() : atd.getIconID();
	}

	@Override
	public String getLicenceInformation() {
		return atd.isLicenceInformationInherited() ? op.getLicenceInformation() : atd.getLicenceInformation();
	}

	@Override
	public StorageConfigurationDescription getConfigurationDescription() {
		return atd.getConfigurationDescription();
	}

	@Override
	public Map<String, StorageParameterTemplate> getParameterTemplates() {
		return atd.getParameterTemplates();
	}

	@Override
	public StorageActivityConfiguration getConfiguration() {
		return atd.getConfiguration();
	}

	@Override
	public StorageActivityConfiguration getTestConfiguration() {
		return atd.getTestConfiguration();
	}

	@Override
	public ParameterChangePolicy getParameterChangePolicy() {
		return atd.isParameterChangePolicyInherited() ? op.getParameterChangePolicy() : atd.getParameterChangePolicy();
	}

	@Override
	public Map<String, StorageActivityModelParameter> getParameters(AccessType accessType) {
		return atd.getParameters(accessType);
	}

	@Override
	public String getStaffAssignmentRule() {
		// A non-inherited rule is returned as is, even when null, without consulting the
		// configuration set or the operation.
		if (!atd.isStaffAssignmentRuleInherited()) {
			return atd.getStaffAssignmentRule();
		}
		String ret = null;
		if (null != cs) {
			// The most specific entry comes first: the configuration set is looked up by the
			// stored definition's executable component and operation names.
			ret = cs.getStaffAssignmentRule(atd.getExecutableComponentName(), atd.getOperationName());
			if (null == ret) {
				// The set-wide rule is used only when no rule is stored for that operation.
				ret = cs.getStaffAssignmentRule();
			}
		}
		// A null from the configuration set counts as not set. Example: if cs is null, the
		// operation's rule is returned; if cs has no per-operation rule but a set-wide rule "R",
		// then "R" is returned; if cs has neither, the operation's rule is returned.
		return (null == ret) ? op.getStaffAssignmentRule() : ret;
	}

	@Override
	public boolean supportsViewOnly() {
		// Resolved like the other inherited attributes, but as a primitive boolean, so the chosen
		// source's value is returned directly.
		return atd.isSupportsViewOnlyInherited() ? op.supportsViewOnly() : atd.supportsViewOnly();
	}

	@Override
	public boolean supportsTestExecution() {
		return atd.isSupportsTestExecutionInherited() ? op.supportsTestExecution() : atd.supportsTestExecution();
	}

	@Override
	public boolean isDescriptionInherited() {
		// Reports the stored flag only; a true result does not mean the operation's value differs
		// from the stored one.
		return atd.isDescriptionInherited();
	}

	@Override
	public boolean isDeveloperDescriptionInherited() {
		return atd.isDeveloperDescriptionInherited();
	}

	@Override
	public boolean isImplementationClassInherited() {
		return atd.isImplementationClassInherited();
	}

	@Override
	public boolean isClassLoaderUsageInherited() {
		return atd.isClassLoaderUsageInherited();
	}

	@Override
	public boolean isSystemComponentInherited() {
		return atd.isSystemComponentInherited();
	}

	@Override
	public boolean isGUIContextIDInherited() {
		return atd.isGUIContextIDInherited();
	}

	@Override
	public boolean isIconIDInherited() {
		return atd.isIconIDInherited();
	}

	@Override
	public boolean isLicenceInformationInherited() {
		return atd.isLicenceInformationInherited();
	}

	@Override
	public boolean isParameterChangePolicyInherited() {
		return atd.isParameterChangePolicyInherited();
	}

	@Override
	public boolean isStaffAssignmentRuleInherited() {
		return atd.isStaffAssignmentRuleInherited();
	}

	@Override
	public boolean isSupportsViewOnlyInherited() {
		return atd.isSupportsViewOnlyInherited();
	}

	@Override
	public boolean isSupportsTestExecutionInherited() {
		return atd.isSupportsTestExecutionInherited();
	}

	@Override
	public boolean areExecutionControlPropertiesInherited() {
		return atd.areExecutionControlPropertiesInherited();
	}

	@Override
	public String toString() {
		// Delegates, so the wrapper prints exactly like the stored definition it wraps.
		return atd.toString();
	}
}
