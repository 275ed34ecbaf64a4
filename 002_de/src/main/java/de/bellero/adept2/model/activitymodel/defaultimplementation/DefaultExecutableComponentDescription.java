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
public class DefaultExecutableComponentDescription extends AbstractActivityModelElement implements ExecutableComponentDescription {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final String developerDescription;
	private final long revision;
	private final State state;
	private final String implementationClass;
	private final List<String> classPath;
	private final ClassLoaderUsage classLoaderUsage;
	private final byte[] systemComponent;
	private final String guiContextID;
	private final ExecutionControlProperties ecp;
	private final UUID iconID;
	private final String licenceInformation;
	private final StorageConfigurationDescription configurationDescription;
	private final Map<String, StorageParameterTemplate> parameterTemplates = new HashMap<>();

	/**
	 * @see de.bellero.adept2.model.activitymodel.ActivityModelFactory#createStorageExecutableComponentDescription
	 */
	public DefaultExecutableComponentDescription(String name, String developerDescription, long revision, State state,
			String implementationClass, List<String> classPath, ClassLoaderUsage classLoaderUsage, byte[] systemComponentSignature,
			String guiContextID, ExecutionControlProperties ecp, UUID iconID, String licenceInformation,
			StorageConfigurationDescription configurationDescription, Collection<StorageParameterTemplate> parameterTemplates,
			PluginDataContainer pluginData, Map<String, String> userAttributes) {
		super(pluginData, userAttributes);
		this.name = name;
		this.developerDescription = developerDescription;
		this.revision = revision;
		this.state = state;
		this.implementationClass = implementationClass;
		this.classPath = copy(classPath);
		this.classLoaderUsage = classLoaderUsage;
		this.systemComponent = copy(systemComponentSignature);
		this.guiContextID = guiContextID;
		this.ecp = ecp;
		this.iconID = iconID;
		this.licenceInformation = licenceInformation;
		this.configurationDescription = (null == configurationDescription) ? new DefaultStorageConfigurationDescription(null)
				: configurationDescription;
		if (null != parameterTemplates) {
			for (StorageParameterTemplate t : parameterTemplates) {
				if (null != t) {
					this.parameterTemplates.put(t.getTemplateName(), t);
				}
			}
		}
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
	public String toString() {
		return "ExecutableComponentDescription " + name + " (revision " + revision + ")";
	}
}
