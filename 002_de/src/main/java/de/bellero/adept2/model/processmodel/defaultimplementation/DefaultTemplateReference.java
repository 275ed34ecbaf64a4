package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginDataContainer;
import de.bellero.adept2.model.globals.ProcessConstants.TemplateBuildtimeState;
import de.bellero.adept2.model.globals.ProcessConstants.TemplateUsage;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.TemplateReference;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Default implementation of {@link TemplateReference}.
 */
public class DefaultTemplateReference extends DefaultPluginDataContainer implements TemplateReference {

	private static final long					serialVersionUID	= 1L;

	private final UUID							templateID;

	private final String						processType;

	private final String						version;

	private final String						name;

	private final String						description;

	private final QualifiedAgent				supervisorAgent;

	private final Set<ProcessModelParameter>	inputParameters;

	private final Set<ProcessModelParameter>	outputParameters;

	private final boolean						topLevelUsable;

	private final TemplateUsage					usageAsSubprocess;

	private final TemplateBuildtimeState		buildtimeState;

	private final boolean						derivable;

	/**
	 * Each sp/tl pair holds one property for two scopes. The sp field is for use as a sub-process,
	 * the tl field for top-level use.
	 */
	private final boolean						spOutdated;

	private final boolean						tlOutdated;

	private final boolean						spInstantiable;

	private final boolean						tlInstantiable;

	private final boolean						spMigratable;

	private final boolean						tlMigratable;

	private final boolean						spChangeable;

	private final boolean						tlChangeable;

	/**
	 * Creates a template reference.
	 * @param templateID the ID of the template
	 * @param processType the process type
	 * @param version the version
	 * @param name the name
	 * @param description the description
	 * @param supervisorAgent the supervisor agent
	 * @param inputParameters the input parameters
	 * @param outputParameters the output parameters
	 * @param supportedPlugins the supported plugins by extension point or <code>null</code>
	 * @param pluginData the plugin data by plugin ID
	 * @param userAttributes the user attributes or <code>null</code>
	 * @param topLevelUsable whether the template can be used at top level
	 * @param usageAsSubprocess how the template can be used as sub-process
	 * @param buildtimeState the buildtime state
	 * @param derivable whether templates may be derived
	 * @param spOutdated whether the template is outdated as sub-process
	 * @param tlOutdated whether the template is outdated at top level
	 * @param spInstantiable whether the template is instantiable as sub-process
	 * @param tlInstantiable whether the template is instantiable at top level
	 * @param spMigratable whether sub-process instances may be migrated to the template
	 * @param tlMigratable whether top-level instances may be migrated to the template
	 * @param spChangeable whether sub-process instances may be changed
	 * @param tlChangeable whether top-level instances may be changed
	 */
	public DefaultTemplateReference(UUID templateID, String processType, String version, String name,
			String description, QualifiedAgent supervisorAgent, Set<ProcessModelParameter> inputParameters,
			Set<ProcessModelParameter> outputParameters, Map<String, Set<String>> supportedPlugins,
			Map<String, PluginData> pluginData, Map<String, String> userAttributes, boolean topLevelUsable,
			TemplateUsage usageAsSubprocess, TemplateBuildtimeState buildtimeState, boolean derivable,
			boolean spOutdated, boolean tlOutdated, boolean spInstantiable, boolean tlInstantiable,
			boolean spMigratable, boolean tlMigratable, boolean spChangeable, boolean tlChangeable) {
		this.templateID = templateID;
		this.processType = processType;
		this.version = version;
		this.name = name;
		this.description = description;
		this.supervisorAgent = supervisorAgent;
		// LinkedHashSet keeps the caller's parameter order, and the copy shields this object from
		// later changes to the caller's set. A null argument gives an empty set.
		this.inputParameters = inputParameters == null ? new LinkedHashSet<>() : new LinkedHashSet<>(inputParameters);
		this.outputParameters = outputParameters == null ? new LinkedHashSet<>() : new LinkedHashSet<>(outputParameters);
		// The supported plugins and plugin data are stored in the inherited plugin data container,
		// not in fields of this class.
		DefaultDataElement.addSupportedPlugins(this, supportedPlugins, pluginData);
		// The user attributes also go to the inherited container. The constructor's documentation
		// allows null here.
		setUserAttributes(userAttributes);
		this.topLevelUsable = topLevelUsable;
		this.usageAsSubprocess = usageAsSubprocess;
		this.buildtimeState = buildtimeState;
		this.derivable = derivable;
		this.spOutdated = spOutdated;
		this.tlOutdated = tlOutdated;
		this.spInstantiable = spInstantiable;
		this.tlInstantiable = tlInstantiable;
		this.spMigratable = spMigratable;
		this.tlMigratable = tlMigratable;
		this.spChangeable = spChangeable;
		this.tlChangeable = tlChangeable;
	}

	@Override
	public UUID getID() {
		return this.templateID;
	}

	@Override
	public String getProcessType() {
		return this.processType;
	}

	@Override
	public String getVersion() {
		return this.version;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public String getDescription() {
		return this.description;
	}

	@Override
	public QualifiedAgent getSupervisorAgent() {
		return this.supervisorAgent;
	}

	@Override
	public Set<ProcessModelParameter> getInputParameters() {
		return Collections.unmodifiableSet(this.inputParameters);
	}

	@Override
	public Set<ProcessModelParameter> getOutputParameters() {
		return Collections.unmodifiableSet(this.outputParameters);
	}

	@Override
	public boolean isTopLevelUsable() {
		return this.topLevelUsable;
	}

	@Override
	public TemplateUsage getUsageAsSubprocess() {
		return this.usageAsSubprocess;
	}

	@Override
	public TemplateBuildtimeState getBuildtimeState() {
		return this.buildtimeState;
	}

	@Override
	public boolean isDerivable() {
		return this.derivable;
	}

	@Override
	public boolean isOutdated(boolean subprocessScope) {
		// With true the sub-process value is returned, with false the top-level value. The other
		// status queries below follow the same rule.
		return subprocessScope ? this.spOutdated : this.tlOutdated;
	}

	@Override
	public boolean isInstantiable(boolean subprocessScope) {
		return subprocessScope ? this.spInstantiable : this.tlInstantiable;
	}

	@Override
	public boolean areInstancesMigratableTo(boolean subprocessScope) {
		return subprocessScope ? this.spMigratable : this.tlMigratable;
	}

	@Override
	public boolean areInstancesChangeable(boolean subprocessScope) {
		return subprocessScope ? this.spChangeable : this.tlChangeable;
	}

	@Override
	public boolean equals(Object obj) {
		// Equality depends only on the template ID, and any TemplateReference implementation can
		// match. A reference with a null ID equals nothing, not even itself.
		return obj instanceof TemplateReference && this.templateID != null
				&& this.templateID.equals(((TemplateReference) obj).getID());
	}

	@Override
	public int hashCode() {
		// A null ID hashes to 0. This stays consistent with equals, because such a reference never
		// equals another.
		return this.templateID == null ? 0 : this.templateID.hashCode();
	}

	@Override
	public String toString() {
		// This prints name, version and ID. The name and version may be null.
		return this.name + " " + this.version + " (" + this.templateID + ")";
	}
}
