/*
 * Holds a fully assembled activity template in final fields that the constructor fills once. The
 * constructor normalises its input: null parameter and identifier collections become empty lists,
 * and a null configuration description or configuration becomes a default instance. Maps and
 * collections are rebuilt into structures the object owns, so the caller's later changes to them
 * are not seen. The class path is stored per entity type and joined on each getClassPath call in
 * the order ATD, operation, ECD. Parameters are split by access type, and parameter templates are
 * keyed by template name in insertion order.
 */
package de.bellero.adept2.model.activitymodel.defaultimplementation;

import de.bellero.adept2.model.activitymodel.ATParameter;
import de.bellero.adept2.model.activitymodel.ATParameterTemplate;
import de.bellero.adept2.model.activitymodel.ActivityTemplate;
import de.bellero.adept2.model.activitymodel.Identifier;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.ParameterChangePolicy;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.common.defaultimplementation.DefaultActivityConfiguration;
import de.bellero.adept2.model.common.defaultimplementation.DefaultConfigurationDescription;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ActivityConstants.ActivityModelEntityType;
import de.bellero.adept2.model.globals.ActivityConstants.LocallyOverrideableActivityAttribute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * An activity template: the merged values of an executable component description, an
 * operation, an optional configuration set and an activity template definition.
 */
public class DefaultActivityTemplate extends AbstractActivityModelElement implements ActivityTemplate {

	private static final long serialVersionUID = 1L;

	/** the order of the class path entries: the most specific entity first */
	private static final ActivityModelEntityType[] CLASS_PATH_ORDER = { ActivityModelEntityType.ATD, ActivityModelEntityType.OPERATION,
			ActivityModelEntityType.ECD };

	private final UUID id;
	private final String ecName;
	private final String opName;
	private final String csName;
	private final String name;
	private final String description;
	private final String developerDescription;
	private final State state;
	private final String implementationClass;
	/**
	 * This map holds only the entries with non-null keys from the constructor argument. EnumMap
	 * iterates in the enum's declaration order, which is what getSeparatedClassPaths exposes;
	 * getClassPath uses CLASS_PATH_ORDER instead.
	 */
	private final Map<ActivityModelEntityType, List<String>> separatedClassPaths = new EnumMap<>(ActivityModelEntityType.class);
	private final ClassLoaderUsage classLoaderUsage;
	private final byte[] systemComponentSignature;
	private final String guiContextID;
	private final ExecutionControlProperties ecp;
	private final boolean supportsViewOnly;
	private final boolean supportsTestExecution;
	private final UUID iconID;
	/**
	 * EnumMap rejects null keys, so an attributeOrigins argument with a null key makes putAll in
	 * the constructor throw a NullPointerException. The class path map skips null keys instead.
	 */
	private final Map<LocallyOverrideableActivityAttribute, ActivityModelEntityType> attributeOrigins = new EnumMap<>(
			LocallyOverrideableActivityAttribute.class);
	private final String licenceInformation;
	private final ConfigurationDescription configurationDescription;
	private final ActivityConfiguration configuration;
	private final ActivityConfiguration testConfiguration;
	private final ParameterChangePolicy pcp;
	private final List<ATParameter> readParameters;
	private final List<ATParameter> writeParameters;
	/**
	 * A later template with the same name replaces the earlier value but keeps the first one's
	 * position in the iteration order.
	 */
	private final Map<String, ATParameterTemplate> parameterTemplates = new LinkedHashMap<>();
	private final String staffAssignmentRule;
	private final List<Identifier> identifiers;

	/**
	 * @see de.bellero.adept2.model.activitymodel.ActivityModelFactory#createActivityTemplate
	 */
	public DefaultActivityTemplate(UUID id, String ecName, String opName, String csName, String name, String description,
			String developerDescription, State state, String implementationClass,
			Map<ActivityModelEntityType, List<String>> separatedClassPaths, ClassLoaderUsage classLoaderUsage,
			byte[] systemComponentSignature, String guiContextID, ExecutionControlProperties ecp, boolean supportsViewOnly,
			boolean supportsTestExecution, UUID iconID, Map<LocallyOverrideableActivityAttribute, ActivityModelEntityType> attributeOrigins,
			String licenceInformation, ConfigurationDescription configurationDescription, ActivityConfiguration configuration,
			ActivityConfiguration testConfiguration, ParameterChangePolicy pcp, Collection<ATParameter> readParameters,
			Collection<ATParameter> writeParameters, Collection<ATParameterTemplate> parameterTemplates, String staffAssignmentRule,
			Collection<Identifier> identifiers, PluginDataContainer pluginData, Map<String, String> userAttributes) {
		super(pluginData, userAttributes);
		this.id = id;
		this.ecName = ecName;
		this.opName = opName;
		this.csName = csName;
		this.name = name;
		this.description = description;
		this.developerDescription = developerDescription;
		this.state = state;
		this.implementationClass = implementationClass;
		if (null != separatedClassPaths) {
			for (Map.Entry<ActivityModelEntityType, List<String>> e : separatedClassPaths.entrySet()) {
				// EnumMap cannot hold a null key, so such entries are dropped here instead of
				// failing the constructor.
				if (null != e.getKey()) {
					this.separatedClassPaths.put(e.getKey(), copy(e.getValue()));
				}
			}
		}
		this.classLoaderUsage = classLoaderUsage;
		this.systemComponentSignature = copy(systemComponentSignature);
		this.guiContextID = guiContextID;
		this.ecp = ecp;
		this.supportsViewOnly = supportsViewOnly;
		this.supportsTestExecution = supportsTestExecution;
		this.iconID = iconID;
		if (null != attributeOrigins) {
			this.attributeOrigins.putAll(attributeOrigins);
		}
		this.licenceInformation = licenceInformation;
		this.configurationDescription = (null == configurationDescription) ? new DefaultConfigurationDescription(null)
				: configurationDescription;
		this.configuration = (null == configuration) ? new DefaultActivityConfiguration(null, null, null, null, null) : configuration;
		// The test configuration gets its own default instance, separate from the default used for
		// configuration.
		this.testConfiguration = (null == testConfiguration) ? new DefaultActivityConfiguration(null, null, null, null, null)
				: testConfiguration;
		this.pcp = pcp;
		// The new ArrayList wrapped as unmodifiable lets getParameters return the field directly
		// without callers being able to change it. A null argument gives the shared empty list.
		this.readParameters = (null == readParameters) ? Collections.<ATParameter> emptyList()
				: Collections.unmodifiableList(new ArrayList<>(readParameters));
		this.writeParameters = (null == writeParameters) ? Collections.<ATParameter> emptyList()
				: Collections.unmodifiableList(new ArrayList<>(writeParameters));
		if (null != parameterTemplates) {
			// Each element must be non-null, since getTemplateName is called on it. When two
			// templates share a template name, only the later one is kept.
			for (ATParameterTemplate t : parameterTemplates) {
				this.parameterTemplates.put(t.getTemplateName(), t);
			}
		}
		this.staffAssignmentRule = staffAssignmentRule;
		this.identifiers = (null == identifiers) ? Collections.<Identifier> emptyList()
				: Collections.unmodifiableList(new ArrayList<>(identifiers));
	}

	@Override
	public UUID getID() {
		return id;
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
	public String getDescription() {
		return description;
	}

	@Override
	public String getDeveloperDescription() {
		return developerDescription;
	}

	@Override
	public State getState() {
		return state;
	}

	@Override
	public String getImplementationClass() {
		return implementationClass;
	}

	@Override
	public List<String> getClassPath() {
		// The list is rebuilt on every call. With ECD [a.jar], OPERATION [b.jar] and ATD [c.jar],
		// the result is [c.jar, b.jar, a.jar]. A type with no entry is skipped, and entries stored
		// under a type outside CLASS_PATH_ORDER never appear here.
		List<String> ret = new ArrayList<>();
		for (ActivityModelEntityType type : CLASS_PATH_ORDER) {
			List<String> part = separatedClassPaths.get(type);
			if (null != part) {
				ret.addAll(part);
			}
		}
		return Collections.unmodifiableList(ret);
	}

	@Override
	public Map<ActivityModelEntityType, List<String>> getSeparatedClassPaths() {
		// This is a read-only view of the live map, not a snapshot. The map is only filled in the
		// constructor, so its set of keys does not change afterwards.
		return Collections.unmodifiableMap(separatedClassPaths);
	}

	@Override
	public ClassLoaderUsage getClassLoaderUsage() {
		return classLoaderUsage;
	}

	@Override
	public byte[] getSystemComponentSignature() {
		return copy(systemComponentSignature);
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
	public boolean supportsViewOnly() {
		return supportsViewOnly;
	}

	@Override
	public boolean supportsTestExecution() {
		return supportsTestExecution;
	}

	@Override
	public UUID getIconID() {
		return iconID;
	}

	@Override
	public Map<LocallyOverrideableActivityAttribute, ActivityModelEntityType> getAttributeOrigins() {
		return Collections.unmodifiableMap(attributeOrigins);
	}

	@Override
	public String getLicenceInformation() {
		return licenceInformation;
	}

	@Override
	public ConfigurationDescription getConfigurationDescription() {
		return configurationDescription;
	}

	@Override
	public ActivityConfiguration getConfiguration() {
		return configuration;
	}

	@Override
	public ActivityConfiguration getTestConfiguration() {
		return testConfiguration;
	}

	@Override
	public ParameterChangePolicy getParameterChangePolicy() {
		return pcp;
	}

	@Override
	public Collection<ATParameter> getParameters(AccessType accessType) {
		// Identity comparison is enough for enum constants. A null access type, or any value other
		// than READ and WRITE, falls through to an empty list.
		if (AccessType.READ == accessType) {
			return readParameters;
		}
		if (AccessType.WRITE == accessType) {
			return writeParameters;
		}
		return Collections.emptyList();
	}

	@Override
	public ATParameter getParameter(String name, AccessType accessType) {
		// This is a linear search over the list that getParameters picks. The first parameter
		// whose name equals name wins, a null name matches nothing, and null comes back when
		// nothing matches, including for an access type other than READ or WRITE.
		for (ATParameter p : getParameters(accessType)) {
			if (p.getName().equals(name)) {
				return p;
			}
		}
		return null;
	}

	@Override
	public Collection<ATParameterTemplate> getParameterTemplates() {
		// The values view follows the first insertion order of template names. The wrapper keeps
		// callers from removing templates through it.
		return Collections.unmodifiableCollection(parameterTemplates.values());
	}

	@Override
	public String getStaffAssignmentRule() {
		return staffAssignmentRule;
	}

	@Override
	public Collection<Identifier> getIdentifiers() {
		// The list is already unmodifiable from the constructor, so it is returned without further
		// wrapping.
		return identifiers;
	}

	@Override
	public String toString() {
		// With ecName "Mail", opName "send" and name "notify", this gives "ActivityTemplate
		// Mail.send.notify (" followed by the ID and ")". The configuration set name is not
		// included.
		return "ActivityTemplate " + ecName + "." + opName + "." + name + " (" + id + ")";
	}
}
