/*
 * Presents a stored operation to clients with each inheritable attribute resolved. For those
 * attributes the getter asks the operation's matching is...Inherited flag and, when it is true,
 * reads the value from the executable component description instead of the operation. All other
 * getters, including the flags themselves, pass straight through to the stored operation. Both
 * wrapped objects are kept by reference, and setUserAttributeValue writes to the stored operation.
 */
package de.bellero.adept2.model.activitymodel.defaultimplementation;

import de.bellero.adept2.model.activitymodel.ExecutableComponentDescription;
import de.bellero.adept2.model.activitymodel.Operation;
import de.bellero.adept2.model.activitymodel.StorageActivityConfiguration;
import de.bellero.adept2.model.activitymodel.StorageActivityModelParameter;
import de.bellero.adept2.model.activitymodel.StorageConfigurationDescription;
import de.bellero.adept2.model.activitymodel.StorageOperation;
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
 * An operation for clients: a stored operation whose inherited attributes are taken from its
 * executable component description. The <code>is...Inherited</code> methods still tell whether
 * the operation itself inherits the attribute, so the object can be stored again unchanged.
 */
public class DefaultOperation implements Operation {

	private static final long serialVersionUID = 1L;

	/**
	 * Description that supplies the value of every attribute the operation inherits; only the
	 * resolving getters read it.
	 */
	private final ExecutableComponentDescription ecd;

	/**
	 * Stored operation that answers every non-resolved getter and every inheritance flag.
	 */
	private final StorageOperation op;

	/**
	 * @param ecd the executable component description of the operation
	 * @param op the stored operation
	 */
	public DefaultOperation(ExecutableComponentDescription ecd, StorageOperation op) {
		// Both are checked with ArgChecks.notNull before they are kept, since every getter
		// dereferences op and the resolving getters dereference ecd.
		ArgChecks.notNull(ecd, "ecd");
		ArgChecks.notNull(op, "op");
		this.ecd = ecd;
		this.op = op;
	}

	@Override
	public PluginData getPluginData(String pluginID) {
		return op.getPluginData(pluginID);
	}

	@Override
	public Map<String, PluginData> getPluginDatas() {
		return op.getPluginDatas();
	}

	@Override
	public Map<String, Set<String>> getSupportedPlugins() {
		return op.getSupportedPlugins();
	}

	@Override
	public Map<String, String> getUserAttributes() {
		return op.getUserAttributes();
	}

	@Override
	public String getUserAttributeValue(String attributeName) {
		return op.getUserAttributeValue(attributeName);
	}

	/**
	 * Writes through to the stored operation, so the change shows in later reads of op and of this
	 * wrapper alike.
	 */
	@Override
	public void setUserAttributeValue(String attributeName, String attributeValue) {
		op.setUserAttributeValue(attributeName, attributeValue);
	}

	@Override
	public String getExecutableComponentName() {
		return op.getExecutableComponentName();
	}

	@Override
	public String getName() {
		return op.getName();
	}

	@Override
	public long getRevision() {
		return op.getRevision();
	}

	@Override
	public State getState() {
		return op.getState();
	}

	@Override
	public String getDescription() {
		return op.getDescription();
	}

	@Override
	public String getDeveloperDescription() {
		// Example: if op says the developer description is inherited, the text comes from ecd even
		// when op holds its own value. Otherwise op's value is returned as is, null included.
		return op.isDeveloperDescriptionInherited() ? ecd.getDeveloperDescription() : op.getDeveloperDescription();
	}

	@Override
	public String getImplementationClass() {
		return op.isImplementationClassInherited() ? ecd.getImplementationClass() : op.getImplementationClass();
	}

	@Override
	public List<String> getClassPath() {
		// The class path is taken from op without checking any inheritance flag and without a
		// lookup in ecd.
		return op.getClassPath();
	}

	@Override
	public ClassLoaderUsage getClassLoaderUsage() {
		return op.isClassLoaderUsageInherited() ? ecd.getClassLoaderUsage() : op.getClassLoaderUsage();
	}

	@Override
	public byte[] getSystemComponent() {
		// Chooses its source the same way as the other resolving getters; the array comes from
		// whichever object is chosen, and this method does not copy it.
		return op.isSystemComponentInherited() ? ecd.getSystemComponent() : op.getSystemComponent();
	}

	@Override
	public String getGUIContextID() {
		return op.isGUIContextIDInherited() ? ecd.getGUIContextID() : op.getGUIContextID();
	}

	@Override
	public ExecutionControlProperties getExecutionControlProperties() {
		// Picks ecd's execution control properties when op reports them as inherited.
		// DefaultStorageOperation reports that whenever its own properties are null.
		return op.areExecutionControlPropertiesInterhited() ? ecd.getExecutionControlProperties() : op.getExecutionControlProperties();
	}

	@Override
	public UUID getIconID() {
		return op.isIconIDInherited() ? ecd.getIconID() : op.getIconID();
	}

	@Override
	public String getLicenceInformation() {
		return op.isLicenceInformationInherited() ? ecd.getLicenceInformation() : op.getLicenceInformation();
	}

	@Override
	public StorageConfigurationDescription getConfigurationDescription() {
		// The configuration description and parameter templates come from op alone; nothing from
		// ecd is merged in here.
		return op.getConfigurationDescription();
	}

	@Override
	public Map<String, StorageParameterTemplate> getParameterTemplates() {
		return op.getParameterTemplates();
	}

	@Override
	public StorageActivityConfiguration getConfiguration() {
		return op.getConfiguration();
	}

	@Override
	public StorageActivityConfiguration getTestConfiguration() {
		return op.getTestConfiguration();
	}

	@Override
	public ParameterChangePolicy getParameterChangePolicy() {
		return op.getParameterChangePolicy();
	}

	@Override
	public Map<String, StorageActivityModelParameter> getParameters(AccessType accessType) {
		return op.getParameters(accessType);
	}

	@Override
	public String getStaffAssignmentRule() {
		return op.getStaffAssignmentRule();
	}

	@Override
	public boolean supportsViewOnly() {
		return op.supportsViewOnly();
	}

	@Override
	public boolean supportsTestExecution() {
		return op.supportsTestExecution();
	}

	/**
	 * These flags report the operation's own inheritance, not whether this wrapper's value differs
	 * from op's. Storing the object again therefore keeps op's choices.
	 */
	@Override
	public boolean isDeveloperDescriptionInherited() {
		return op.isDeveloperDescriptionInherited();
	}

	@Override
	public boolean isImplementationClassInherited() {
		return op.isImplementationClassInherited();
	}

	@Override
	public boolean isClassLoaderUsageInherited() {
		return op.isClassLoaderUsageInherited();
	}

	@Override
	public boolean isSystemComponentInherited() {
		return op.isSystemComponentInherited();
	}

	@Override
	public boolean isGUIContextIDInherited() {
		return op.isGUIContextIDInherited();
	}

	@Override
	public boolean isIconIDInherited() {
		return op.isIconIDInherited();
	}

	@Override
	public boolean isLicenceInformationInherited() {
		return op.isLicenceInformationInherited();
	}

	@Override
	public boolean areExecutionControlPropertiesInterhited() {
		return op.areExecutionControlPropertiesInterhited();
	}

	@Override
	public String toString() {
		// Delegates so the wrapper prints exactly like the stored operation it wraps.
		return op.toString();
	}
}
