package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.ParameterChangePolicy;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.i18n.LocalisationFactory;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ActivityConstants.ActivityModelEntityType;
import de.bellero.adept2.model.globals.ActivityConstants.LocallyOverrideableActivityAttribute;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Default implementation of {@link Activity}.
 */
public class DefaultActivity extends AbstractExecutableBusinessProcess implements Activity {

	private static final long																	serialVersionUID	= 1L;

	/** The order of the class path entries: the more specific entity first. */
	private static final ActivityModelEntityType[]												CLASS_PATH_ORDER	= {
			ActivityModelEntityType.ATD, ActivityModelEntityType.OPERATION, ActivityModelEntityType.ECD };

	/** The type (activity or decision activity). */
	private final EBPType																		type;

	/** The ID of the activity template. */
	private final UUID																			id;

	/** The name of the executable component. */
	private final String																		executableComponentName;

	/** The name of the operation. */
	private final String																		operationName;

	/** The name of the configuration set. */
	private final String																		configurationName;

	/** The name of the activity. */
	private final String																		activityName;

	/** The description. */
	private final String																		description;

	/** The implementation class. */
	private final String																		implementationClass;

	/** The class path entries by entity. */
	private final Map<ActivityModelEntityType, List<String>>									separatedClassPaths;

	/** The class loader usage. */
	private final ClassLoaderUsage																classLoaderUsage;

	/** The signature of the system component. */
	private final byte[]																		systemComponent;

	/** The GUI context. */
	private final String																		guiContextID;

	/** Whether the view-only mode is supported. */
	private final boolean																		supportsViewOnly;

	/** Whether test execution is supported. */
	private final boolean																		supportsTestExecution;

	/** The icon. */
	private final UUID																			iconID;

	/** The origins of the locally overrideable attributes. */
	private final Map<LocallyOverrideableActivityAttribute, ActivityModelEntityType>			attributeOrigins;

	/** The policy for changes of the parameters. */
	private final ParameterChangePolicy															parameterChangePolicy;

	/**
	 * Creates an activity.
	 * @param type the type ({@link EBPType#ACTIVITY} or {@link EBPType#DECISION_ACTIVITY})
	 * @param id the ID of the activity template
	 * @param executableComponentName the name of the executable component
	 * @param operationName the name of the operation
	 * @param configurationName the name of the configuration set
	 * @param activityName the name of the activity
	 * @param description the description
	 * @param implementationClass the implementation class
	 * @param separatedClassPaths the class path entries by entity or <code>null</code>
	 * @param classLoaderUsage the class loader usage
	 * @param systemComponent the signature of the system component or <code>null</code>
	 * @param guiContextID the GUI context
	 * @param executionControlProperties the execution control properties
	 * @param supportsViewOnly whether the view-only mode is supported
	 * @param supportsTestExecution whether test execution is supported
	 * @param iconID the icon or <code>null</code>
	 * @param attributeOrigins the origins of the locally overrideable attributes or <code>null</code>
	 * @param configuration the configuration
	 * @param testConfiguration the test configuration
	 * @param parameterChangePolicy the policy for changes of the parameters
	 * @param inputParameters the input parameters
	 * @param outputParameters the output parameters
	 * @param pluginData the plugin data (copied) or <code>null</code>
	 * @param userAttributes the user attributes or <code>null</code>
	 */
	public DefaultActivity(EBPType type, UUID id, String executableComponentName, String operationName,
			String configurationName, String activityName, String description, String implementationClass,
			Map<ActivityModelEntityType, List<String>> separatedClassPaths, ClassLoaderUsage classLoaderUsage,
			byte[] systemComponent, String guiContextID, ExecutionControlProperties executionControlProperties,
			boolean supportsViewOnly, boolean supportsTestExecution, UUID iconID,
			Map<LocallyOverrideableActivityAttribute, ActivityModelEntityType> attributeOrigins,
			ActivityConfiguration configuration, ActivityConfiguration testConfiguration,
			ParameterChangePolicy parameterChangePolicy, Set<ProcessModelParameter> inputParameters,
			Set<ProcessModelParameter> outputParameters, PluginDataContainer pluginData,
			Map<String, String> userAttributes) {
		// The superclass replaces a null configuration with its empty
		// DefaultActivityConfiguration. Otherwise it stores the ActivityConfiguration passed here,
		// which keeps the casts in getConfiguration and getTestConfiguration valid.
		super(executionControlProperties, configuration, testConfiguration, inputParameters, outputParameters,
				pluginData, userAttributes);
		this.type = type;
		this.id = id;
		this.executableComponentName = executableComponentName;
		this.operationName = operationName;
		this.configurationName = configurationName;
		this.activityName = activityName;
		this.description = description;
		this.implementationClass = implementationClass;
		// The map is deep-copied, so later edits to the caller's map or lists do not change this
		// activity. Null gives an empty map.
		this.separatedClassPaths = copyClassPaths(separatedClassPaths);
		this.classLoaderUsage = classLoaderUsage;
		// The array is cloned so the caller cannot change the stored bytes afterwards. Null stays
		// null.
		this.systemComponent = systemComponent == null ? null : systemComponent.clone();
		this.guiContextID = guiContextID;
		this.supportsViewOnly = supportsViewOnly;
		this.supportsTestExecution = supportsTestExecution;
		this.iconID = iconID;
		// An EnumMap is always created, so getAttributeOrigins never returns null. EnumMap rejects
		// null keys, so a null key in the argument throws NullPointerException.
		this.attributeOrigins = new EnumMap<>(LocallyOverrideableActivityAttribute.class);
		if (attributeOrigins != null) {
			this.attributeOrigins.putAll(attributeOrigins);
		}
		this.parameterChangePolicy = parameterChangePolicy;
	}

	/**
	 * Creates a copy of an activity with another type.
	 * @param type the type of the copy
	 * @param act the activity to copy
	 */
	DefaultActivity(EBPType type, Activity act) {
		// Everything except the type is taken from act. act itself is passed as the plugin data
		// source, and the superclass copies the parameter sets, so the copy does not share them
		// with act.
		this(type, act.getID(), act.getExecutableComponentName(), act.getOperationName(), act.getConfigurationName(),
				act.getActivityName(), act.getDescription(), act.getImplementationClass(), act.getSeparatedClassPaths(),
				act.getClassLoaderUsage(), act.getSystemComponent(), act.getGUIContextID(),
				act.getExecutionControlProperties(), act.supportsViewOnly(), act.supportsTestExecution(), act.getIconID(),
				act.getAttributeOrigins(), act.getConfiguration(), act.getTestConfiguration(),
				act.getParameterChangePolicy(), act.getParameters(AccessType.READ), act.getParameters(AccessType.WRITE),
				act, act.getUserAttributes());
	}

	/**
	 * @param classPaths class path entries by entity or <code>null</code>
	 * @return a deep copy
	 */
	private static Map<ActivityModelEntityType, List<String>> copyClassPaths(
			Map<ActivityModelEntityType, List<String>> classPaths) {
		// Keys are copied as they are. A null list becomes an empty list, so callers can add
		// entries without a null check.
		Map<ActivityModelEntityType, List<String>> ret = new HashMap<>();
		if (classPaths != null) {
			for (Map.Entry<ActivityModelEntityType, List<String>> entry : classPaths.entrySet()) {
				ret.put(entry.getKey(), entry.getValue() == null ? new ArrayList<>() : new ArrayList<>(entry.getValue()));
			}
		}
		return ret;
	}

	@Override
	public EBPType getType() {
		return this.type;
	}

	@Override
	public UUID getID() {
		return this.id;
	}

	@Override
	public String getExecutableComponentName() {
		return this.executableComponentName;
	}

	@Override
	public String getOperationName() {
		return this.operationName;
	}

	@Override
	public String getConfigurationName() {
		return this.configurationName;
	}

	@Override
	public String getActivityName() {
		return this.activityName;
	}

	@Override
	public String getDescription() {
		return this.description;
	}

	@Override
	public String getImplementationClass() {
		return this.implementationClass;
	}

	@Override
	public Map<ActivityModelEntityType, List<String>> getSeparatedClassPaths() {
		// A new deep copy is made on every call, so changes to the result do not reach the stored
		// class paths.
		return copyClassPaths(this.separatedClassPaths);
	}

	@Override
	public List<String> getClassPath() {
		// Entries are concatenated in CLASS_PATH_ORDER. For example, ATD [a], OPERATION [b] and
		// ECD [c] give [a, b, c]. Entities missing from CLASS_PATH_ORDER are left out, and
		// duplicate entries are kept.
		List<String> ret = new ArrayList<>();
		for (ActivityModelEntityType entity : CLASS_PATH_ORDER) {
			List<String> entries = this.separatedClassPaths.get(entity);
			if (entries != null) {
				ret.addAll(entries);
			}
		}
		return ret;
	}

	@Override
	public ClassLoaderUsage getClassLoaderUsage() {
		return this.classLoaderUsage;
	}

	@Override
	public byte[] getSystemComponent() {
		// The array is cloned on each call so callers cannot change the stored bytes.
		return this.systemComponent == null ? null : this.systemComponent.clone();
	}

	@Override
	public String getGUIContextID() {
		return this.guiContextID;
	}

	@Override
	public boolean supportsViewOnly() {
		return this.supportsViewOnly;
	}

	@Override
	public boolean supportsTestExecution() {
		return this.supportsTestExecution;
	}

	@Override
	public UUID getIconID() {
		return this.iconID;
	}

	@Override
	public Map<LocallyOverrideableActivityAttribute, ActivityModelEntityType> getAttributeOrigins() {
		// A new map is returned, so changes to it do not affect this activity.
		return new EnumMap<>(this.attributeOrigins);
	}

	@Override
	public ParameterChangePolicy getParameterChangePolicy() {
		return this.parameterChangePolicy;
	}

	@Override
	public ActivityConfiguration getConfiguration() {
		// Both constructors accept only ActivityConfiguration, and the superclass's null
		// replacement is a DefaultActivityConfiguration, so this cast holds.
		return (ActivityConfiguration) super.getConfiguration();
	}

	@Override
	public ActivityConfiguration getTestConfiguration() {
		return (ActivityConfiguration) super.getTestConfiguration();
	}

	@Override
	public ProcessModelParameter getParameter(String name, AccessType type) {
		// This only delegates, so it behaves exactly like the inherited lookup.
		return super.getParameter(name, type);
	}

	@Override
	public Object toLocalisedString(LocalisationFactory locFac, Locale loc) {
		// Without a factory the plain activity name is returned, and it may be null.
		if (locFac == null) {
			return this.activityName;
		}
		return locFac.createLocalisedView(Activity.class, this, loc).getActivityName();
	}

	@Override
	public String toString() {
		// For example, activity "Approve", component "Billing" and operation "check" give "Approve
		// (Billing.check)". Null fields appear as "null".
		return this.activityName + " (" + this.executableComponentName + "." + this.operationName + ")";
	}
}
