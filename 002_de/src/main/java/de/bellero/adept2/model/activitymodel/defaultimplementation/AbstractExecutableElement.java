/*
 * Keeps the stored attributes that describe how an element is executed, all in final fields set
 * once by the constructor, which subclasses must call with every value. The constructor protects
 * mutable inputs: the class path becomes an unmodifiable list, the signature bytes a fresh array
 * and the parameter templates a new map. A missing configuration description is replaced by an
 * empty one. The getters return the fields directly, except the signature, which is cloned again
 * on every read so the stored bytes cannot be altered from outside.
 */
package de.bellero.adept2.model.activitymodel.defaultimplementation;

import de.bellero.adept2.model.activitymodel.StorageConfigurationDescription;
import de.bellero.adept2.model.activitymodel.StorageParameterTemplate;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.State;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Base of the stored elements of the activity model that describe how an activity is executed
 * (executable component descriptions, operations and activity template definitions).
 */
public abstract class AbstractExecutableElement extends AbstractActivityModelElement {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final String developerDescription;
	private final long revision;
	private final State state;
	private final String implementationClass;
	/**
	 * Unmodifiable copy of the constructor argument; an empty list, not null, when the argument
	 * was null.
	 */
	private final List<String> classPath;
	private final ClassLoaderUsage classLoaderUsage;
	/**
	 * Private copy of the signature; stays null when none was passed, and subclasses read null as
	 * "inherited".
	 */
	private final byte[] systemComponent;
	private final String guiContextID;
	private final ExecutionControlProperties ecp;
	private final UUID iconID;
	private final String licenceInformation;
	/**
	 * Never null, because the constructor substitutes an empty description.
	 */
	private final StorageConfigurationDescription configurationDescription;
	/**
	 * A new HashMap owned by this element; empty for null input, and null values from the input
	 * are kept.
	 */
	private final Map<String, StorageParameterTemplate> parameterTemplates;

	/**
	 * The values are copied where they are mutable; a <code>null</code> configuration description
	 * becomes an empty one.
	 */
	protected AbstractExecutableElement(String name, String developerDescription, long revision, State state,
			String implementationClass, List<String> classPath, ClassLoaderUsage classLoaderUsage, byte[] systemComponentSignature,
			String guiContextID, ExecutionControlProperties ecp, UUID iconID, String licenceInformation,
			StorageConfigurationDescription configurationDescription, Map<String, StorageParameterTemplate> parameterTemplates,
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
		// The substitution lets callers use the description without a null check.
		this.configurationDescription = (null == configurationDescription) ? new DefaultStorageConfigurationDescription(null)
				: configurationDescription;
		this.parameterTemplates = copy(parameterTemplates);
	}

	public String getName() {
		return name;
	}

	public long getRevision() {
		return revision;
	}

	public State getState() {
		return state;
	}

	public String getDeveloperDescription() {
		return developerDescription;
	}

	public String getImplementationClass() {
		return implementationClass;
	}

	public List<String> getClassPath() {
		return classPath;
	}

	public ClassLoaderUsage getClassLoaderUsage() {
		return classLoaderUsage;
	}

	/**
	 * Cloned per call, so changing the returned array leaves this element unchanged; null is
	 * returned as null.
	 */
	public byte[] getSystemComponent() {
		return copy(systemComponent);
	}

	public String getGUIContextID() {
		return guiContextID;
	}

	public ExecutionControlProperties getExecutionControlProperties() {
		return ecp;
	}

	public UUID getIconID() {
		return iconID;
	}

	public String getLicenceInformation() {
		return licenceInformation;
	}

	public StorageConfigurationDescription getConfigurationDescription() {
		return configurationDescription;
	}

	/**
	 * Returns the internal modifiable map itself, so a caller's changes to it are seen by this
	 * element.
	 */
	public Map<String, StorageParameterTemplate> getParameterTemplates() {
		return parameterTemplates;
	}
}
