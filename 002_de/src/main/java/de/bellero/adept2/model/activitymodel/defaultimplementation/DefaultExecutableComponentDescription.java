/*
 * Builds a stored executable component description by passing every constructor argument unchanged
 * to AbstractExecutableElement, except the parameter templates. These are first turned from a
 * collection into a map keyed by template name. Only toString is added beyond that.
 */
package de.bellero.adept2.model.activitymodel.defaultimplementation;

import de.bellero.adept2.model.activitymodel.ExecutableComponentDescription;
import de.bellero.adept2.model.activitymodel.StorageConfigurationDescription;
import de.bellero.adept2.model.activitymodel.StorageParameterTemplate;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.State;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * An executable component description; being the most general entity it inherits nothing, so it
 * serves as stored object and as object for clients.
 */
public class DefaultExecutableComponentDescription extends AbstractExecutableElement implements ExecutableComponentDescription {

	private static final long serialVersionUID = 1L;

	/**
	 * @see de.bellero.adept2.model.activitymodel.ActivityModelFactory#createStorageExecutableComponentDescription
	 */
	public DefaultExecutableComponentDescription(String name, String developerDescription, long revision, State state,
			String implementationClass, List<String> classPath, ClassLoaderUsage classLoaderUsage, byte[] systemComponentSignature,
			String guiContextID, ExecutionControlProperties ecp, UUID iconID, String licenceInformation,
			StorageConfigurationDescription configurationDescription, Collection<StorageParameterTemplate> parameterTemplates,
			PluginDataContainer pluginData, Map<String, String> userAttributes) {
		// The superclass takes the templates as a map. The conversion must run inside the super
		// call, because no statement may come before it, so byTemplateName has to be static.
		super(name, developerDescription, revision, state, implementationClass, classPath, classLoaderUsage, systemComponentSignature,
				guiContextID, ecp, iconID, licenceInformation, configurationDescription, byTemplateName(parameterTemplates), pluginData,
				userAttributes);
	}

	/**
	 * Builds a new HashMap keyed by getTemplateName(). A null collection gives an empty map and
	 * null elements are skipped. When two templates share a name, the later one in iteration order
	 * replaces the earlier.
	 */
	private static Map<String, StorageParameterTemplate> byTemplateName(Collection<StorageParameterTemplate> parameterTemplates) {
		Map<String, StorageParameterTemplate> map = new HashMap<>();
		if (null != parameterTemplates) {
			for (StorageParameterTemplate t : parameterTemplates) {
				if (null != t) {
					map.put(t.getTemplateName(), t);
				}
			}
		}
		return map;
	}

	@Override
	public String toString() {
		// Example: name "Mail" at revision 4 gives "ExecutableComponentDescription Mail (revision
		// 4)".
		return "ExecutableComponentDescription " + getName() + " (revision " + getRevision() + ")";
	}
}
