/*
 * Builds a stored operation. The parameter collections are turned into maps keyed by parameter
 * name before everything except the two support flags is passed to AbstractInheritingElement. The
 * support flags are plain booleans, so unlike the other attributes they always hold the
 * operation's own value. The execution control properties count as inherited when they are null.
 */
package de.bellero.adept2.model.activitymodel.defaultimplementation;

import de.bellero.adept2.model.activitymodel.StorageActivityConfiguration;
import de.bellero.adept2.model.activitymodel.StorageActivityModelParameter;
import de.bellero.adept2.model.activitymodel.StorageConfigurationDescription;
import de.bellero.adept2.model.activitymodel.StorageOperation;
import de.bellero.adept2.model.activitymodel.StorageParameterTemplate;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.ParameterChangePolicy;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.State;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A stored operation; the attributes that are <code>null</code> are inherited from the
 * executable component description.
 */
public class DefaultStorageOperation extends AbstractInheritingElement implements StorageOperation {

	private static final long serialVersionUID = 1L;

	private final boolean supportsViewOnly;
	private final boolean supportsTestExecution;

	/**
	 * @see de.bellero.adept2.model.activitymodel.ActivityModelFactory#createStorageOperation
	 */
	public DefaultStorageOperation(String ecName, String name, String description, String developerDescription, long revision,
			State state, String implementationClass, List<String> classPath, ClassLoaderUsage classLoaderUsage,
			byte[] systemComponentSignature, String guiContextID, ExecutionControlProperties ecp, boolean supportsViewOnly,
			boolean supportsTestExecution, UUID iconID, String licenceInformation, StorageConfigurationDescription configurationDescription,
			StorageActivityConfiguration configuration, StorageActivityConfiguration testConfiguration, ParameterChangePolicy pcp,
			Collection<StorageActivityModelParameter> readParameters, Collection<StorageActivityModelParameter> writeParameters,
			Map<String, StorageParameterTemplate> parameterTemplates, String staffAssignmentRule, PluginDataContainer pluginData,
			Map<String, String> userAttributes) {
		// byName runs inside the super call because no statement may come before it; reads and
		// writes each get their own map.
		super(ecName, name, description, developerDescription, revision, state, implementationClass, classPath, classLoaderUsage,
				systemComponentSignature, guiContextID, ecp, iconID, licenceInformation, configurationDescription, configuration,
				testConfiguration, pcp, byName(readParameters), byName(writeParameters), parameterTemplates, staffAssignmentRule,
				pluginData, userAttributes);
		this.supportsViewOnly = supportsViewOnly;
		this.supportsTestExecution = supportsTestExecution;
	}

	/**
	 * A null collection gives an empty map and null elements are skipped. When two parameters
	 * share a name, the later one in iteration order replaces the earlier, so only one survives.
	 */
	private static Map<String, StorageActivityModelParameter> byName(Collection<StorageActivityModelParameter> params) {
		Map<String, StorageActivityModelParameter> map = new HashMap<>();
		if (null != params) {
			for (StorageActivityModelParameter p : params) {
				if (null != p) {
					map.put(p.getName(), p);
				}
			}
		}
		return map;
	}

	@Override
	public boolean supportsViewOnly() {
		// Primitive, so never inherited: DefaultOperation returns this value directly without
		// consulting the executable component description.
		return supportsViewOnly;
	}

	@Override
	public boolean supportsTestExecution() {
		return supportsTestExecution;
	}

	@Override
	public boolean areExecutionControlPropertiesInterhited() {
		// Derived rather than stored: true exactly when no properties were given. That makes
		// DefaultOperation fall back to the description's properties.
		return null == getExecutionControlProperties();
	}

	@Override
	public String toString() {
		// Example: component "Ec", operation "Send" and revision 5 give "Operation Ec.Send
		// (revision 5)".
		return "Operation " + getExecutableComponentName() + "." + getName() + " (revision " + getRevision() + ")";
	}
}
