/*
 * Holds the changeable status of one template: its ID, buildtime state, top-level and sub-process
 * usage, starter rule, derivability, and a flag plus comment per scope for being outdated,
 * instantiable, migratable-to and changeable. Each scoped property keeps one two-slot boolean
 * array and one two-slot comment array, and every getter and setter reaches them through index, so
 * a setter and the matching getter always use the same slot. The no-argument constructor leaves
 * every field at its default, and the package-private setters for ID and buildtime state fill it
 * in. release moves the buildtime state to RELEASED and refuses a second release.
 */
package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.model.globals.ProcessConstants.TemplateBuildtimeState;
import de.bellero.adept2.model.globals.ProcessConstants.TemplateUsage;
import de.bellero.adept2.model.processmodel.InvalidTemplateStateException;
import de.bellero.adept2.model.processmodel.TemplateStatus;

import java.util.UUID;

/**
 * Default implementation of {@link TemplateStatus}. The values for the use at top level and as
 * sub-process are held separately; the boolean scope argument selects the sub-process part
 * (<code>true</code>) or the top-level part (<code>false</code>).
 */
public class DefaultTemplateStatus implements TemplateStatus {

	private static final long		serialVersionUID	= 1L;

	private UUID					templateID;

	private TemplateBuildtimeState	buildtimeState;

	private TemplateUsage			subprocessUsage;

	private boolean					topLevelUsage;

	private String					starterRule;

	private boolean					derivable;

	private String					derivableComment;

	/**
	 * Each of the eight scoped arrays has length two and is read and written only through index:
	 * slot 0 holds top level, slot 1 holds sub-process.
	 */
	private final boolean[]			outdated					= new boolean[2];

	private final String[]			outdatedComment				= new String[2];

	private final boolean[]			instantiable				= new boolean[2];

	private final String[]			instantiableComment			= new String[2];

	private final boolean[]			instancesMigratableTo		= new boolean[2];

	private final String[]			instancesMigratableComment	= new String[2];

	private final boolean[]			instancesChangeable			= new boolean[2];

	private final String[]			instancesChangeableComment	= new String[2];

	/**
	 * Creates an empty status; the values are set afterwards.
	 */
	public DefaultTemplateStatus() {
		// values are set by the factory
	}

	/**
	 * @param subprocessScope the scope
	 * @return the index of the scope in the arrays
	 */
	private static int index(boolean subprocessScope) {
		// For example, setInstantiable(true, true, c) writes instantiable[1] and
		// instantiableComment[1], and isInstantiable(false) then still reads the untouched default
		// false in slot 0.
		return subprocessScope ? 1 : 0;
	}

	@Override
	public UUID getTemplateID() {
		return this.templateID;
	}

	/**
	 * @param templateID the ID of the template
	 */
	void setTemplateID(UUID templateID) {
		// Nothing checks the value, so getTemplateID returns null until this is called.
		this.templateID = templateID;
	}

	@Override
	public TemplateBuildtimeState getBuildtimeState() {
		return this.buildtimeState;
	}

	/**
	 * @param buildtimeState the buildtime state
	 */
	void setBuildtimeState(TemplateBuildtimeState buildtimeState) {
		this.buildtimeState = buildtimeState;
	}

	@Override
	public void release() throws InvalidTemplateStateException {
		// A null state, as on a fresh status, and every state other than RELEASED pass this check
		// and are replaced by RELEASED.
		if (TemplateBuildtimeState.RELEASED == this.buildtimeState) {
			throw new InvalidTemplateStateException("The template " + this.templateID + " is already released.");
		}
		this.buildtimeState = TemplateBuildtimeState.RELEASED;
	}

	@Override
	public String getStarterRule() {
		return this.starterRule;
	}

	@Override
	public void setStarterRule(String starterRule) {
		this.starterRule = starterRule;
	}

	@Override
	public boolean isTopLevelUsable() {
		return this.topLevelUsage;
	}

	@Override
	public void setTopLevelUsage(boolean useAsTopLevel) {
		this.topLevelUsage = useAsTopLevel;
	}

	@Override
	public TemplateUsage getUsageAsSubprocess() {
		return this.subprocessUsage;
	}

	@Override
	public void setSubprocessUsage(TemplateUsage usage) {
		this.subprocessUsage = usage;
	}

	@Override
	public boolean isOutdated(boolean subprocessScope) {
		return this.outdated[index(subprocessScope)];
	}

	@Override
	public String getOutdatedComment(boolean subprocessScope) {
		return this.outdatedComment[index(subprocessScope)];
	}

	@Override
	public void setOutdated(boolean outdated, boolean subprocessScope, String comment)
			throws InvalidTemplateStateException {
		// The flag and the comment of the chosen scope are both overwritten, so passing a null
		// comment clears an earlier one. The body throws no InvalidTemplateStateException itself.
		this.outdated[index(subprocessScope)] = outdated;
		this.outdatedComment[index(subprocessScope)] = comment;
	}

	@Override
	public boolean isInstantiable(boolean subprocessScope) {
		return this.instantiable[index(subprocessScope)];
	}

	@Override
	public String getInstantiableComment(boolean subprocessScope) {
		return this.instantiableComment[index(subprocessScope)];
	}

	@Override
	public void setInstantiable(boolean instantiable, boolean subprocessScope, String comment)
			throws InvalidTemplateStateException {
		// Only the chosen scope changes. The slot of the other scope keeps its earlier flag and
		// comment.
		this.instantiable[index(subprocessScope)] = instantiable;
		this.instantiableComment[index(subprocessScope)] = comment;
	}

	@Override
	public boolean isDerivable() {
		return this.derivable;
	}

	@Override
	public String getDerivableComment() {
		return this.derivableComment;
	}

	@Override
	public void setDerivable(boolean derivable, String comment)
			throws InvalidTemplateStateException {
		// Derivability has no scope, so this single pair of fields serves both top-level and
		// sub-process callers.
		this.derivable = derivable;
		this.derivableComment = comment;
	}

	@Override
	public boolean areInstancesMigratableTo(boolean subprocessScope) {
		return this.instancesMigratableTo[index(subprocessScope)];
	}

	@Override
	public String getInstancesMigratableToComment(boolean subprocessScope) {
		return this.instancesMigratableComment[index(subprocessScope)];
	}

	@Override
	public void setInstancesMigratableTo(boolean instancesMigratableTo, boolean subprocessScope, String comment)
			throws InvalidTemplateStateException {
		// As with the other scoped setters, only the chosen scope's flag and comment are replaced.
		this.instancesMigratableTo[index(subprocessScope)] = instancesMigratableTo;
		this.instancesMigratableComment[index(subprocessScope)] = comment;
	}

	@Override
	public boolean areInstancesChangeable(boolean subprocessScope) {
		return this.instancesChangeable[index(subprocessScope)];
	}

	@Override
	public String getInstancesChangeableComment(boolean subprocessScope) {
		return this.instancesChangeableComment[index(subprocessScope)];
	}

	@Override
	public void setInstancesChangeable(boolean instancesChangeable, boolean subprocessScope, String comment)
			throws InvalidTemplateStateException {
		this.instancesChangeable[index(subprocessScope)] = instancesChangeable;
		this.instancesChangeableComment[index(subprocessScope)] = comment;
	}

	@Override
	public String toString() {
		// Slot 0 is printed first as tl and slot 1 as sp, which matches index. The comments and
		// the migratable and changeable flags are left out of the text.
		return "status of " + this.templateID + ": " + this.buildtimeState + ", instantiable tl/sp "
				+ this.instantiable[0] + "/" + this.instantiable[1] + ", outdated tl/sp " + this.outdated[0] + "/"
				+ this.outdated[1];
	}
}
