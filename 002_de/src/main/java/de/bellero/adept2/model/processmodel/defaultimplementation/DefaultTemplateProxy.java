package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.globals.ProcessConstants.TemplateBuildtimeState;
import de.bellero.adept2.model.globals.ProcessConstants.TemplateUsage;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.TemplateProxy;
import de.bellero.adept2.model.processmodel.TemplateReference;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Default implementation of {@link TemplateProxy}; the reference part is taken from a template
 * reference.
 */
public class DefaultTemplateProxy implements TemplateProxy {

	private static final long		serialVersionUID	= 1L;

	/** The reference of the template. */
	private final TemplateReference	templRef;

	/** The parent template or <code>null</code>. */
	private final UUID				parent;

	/** The child templates. */
	private final List<UUID>		children;

	/**
	 * Only the creation time and the internal version are held by the proxy itself. Everything
	 * else comes from the template reference.
	 */
	private final long				creationTime;

	private final String			internalVersion;

	/**
	 * Creates a template proxy. The deployments, the modification time and the locking agent that
	 * the storages give are read by no caller, so they are not kept.
	 * @param templRef the reference of the template
	 * @param parent the parent template or <code>null</code>
	 * @param children the child templates or <code>null</code>
	 * @param deployedPm the URIs of the process managers the template is deployed to (not kept)
	 * @param creationTime the creation time
	 * @param modificationTime the time of the last modification (not kept)
	 * @param internalVersion the internal version
	 * @param lockingAgent the agent holding the lock (not kept)
	 */
	public DefaultTemplateProxy(TemplateReference templRef, UUID parent, List<UUID> children, Set<URI[]> deployedPm,
			long creationTime, long modificationTime, String internalVersion, QualifiedAgent lockingAgent) {
		this.templRef = templRef;
		this.parent = parent;
		// The list is copied, so later changes to the caller's list do not reach this proxy. A
		// null argument gives an empty list.
		this.children = children == null ? new ArrayList<>() : new ArrayList<>(children);
		this.creationTime = creationTime;
		this.internalVersion = internalVersion;
	}

	@Override
	public UUID getParentTemplateID() {
		return this.parent;
	}

	@Override
	public List<UUID> getChildTemplateIDs() {
		return Collections.unmodifiableList(this.children);
	}

	@Override
	public long getCreationTime() {
		return this.creationTime;
	}

	@Override
	public String getInternalVersion() {
		return this.internalVersion;
	}

	@Override
	public UUID getID() {
		// From here on, every getter passes the call to templRef. The constructor does not check
		// templRef, so a null reference only fails here, with a NullPointerException.
		return this.templRef.getID();
	}

	@Override
	public String getProcessType() {
		return this.templRef.getProcessType();
	}

	@Override
	public String getVersion() {
		return this.templRef.getVersion();
	}

	@Override
	public String getName() {
		return this.templRef.getName();
	}

	@Override
	public String getDescription() {
		return this.templRef.getDescription();
	}

	@Override
	public QualifiedAgent getSupervisorAgent() {
		return this.templRef.getSupervisorAgent();
	}

	@Override
	public Set<ProcessModelParameter> getInputParameters() {
		// The sets and maps are returned exactly as the reference gives them. The proxy adds no
		// wrapping or copy of its own.
		return this.templRef.getInputParameters();
	}

	@Override
	public Set<ProcessModelParameter> getOutputParameters() {
		return this.templRef.getOutputParameters();
	}

	@Override
	public boolean isTopLevelUsable() {
		return this.templRef.isTopLevelUsable();
	}

	@Override
	public TemplateUsage getUsageAsSubprocess() {
		return this.templRef.getUsageAsSubprocess();
	}

	@Override
	public TemplateBuildtimeState getBuildtimeState() {
		return this.templRef.getBuildtimeState();
	}

	@Override
	public boolean isDerivable() {
		return this.templRef.isDerivable();
	}

	@Override
	public boolean isOutdated(boolean subprocessScope) {
		return this.templRef.isOutdated(subprocessScope);
	}

	@Override
	public boolean isInstantiable(boolean subprocessScope) {
		return this.templRef.isInstantiable(subprocessScope);
	}

	@Override
	public boolean areInstancesMigratableTo(boolean subprocessScope) {
		return this.templRef.areInstancesMigratableTo(subprocessScope);
	}

	@Override
	public boolean areInstancesChangeable(boolean subprocessScope) {
		return this.templRef.areInstancesChangeable(subprocessScope);
	}

	@Override
	public PluginData getPluginData(String pluginID) {
		return this.templRef.getPluginData(pluginID);
	}

	@Override
	public Map<String, PluginData> getPluginDatas() {
		return this.templRef.getPluginDatas();
	}

	@Override
	public Map<String, Set<String>> getSupportedPlugins() {
		return this.templRef.getSupportedPlugins();
	}

	@Override
	public Map<String, String> getUserAttributes() {
		return this.templRef.getUserAttributes();
	}

	@Override
	public String getUserAttributeValue(String attributeName) {
		return this.templRef.getUserAttributeValue(attributeName);
	}

	@Override
	public void setUserAttributeValue(String attributeName, String attributeValue) {
		// The value is stored by the reference, not by this proxy. Any other holder of the same
		// reference sees the change.
		this.templRef.setUserAttributeValue(attributeName, attributeValue);
	}

	@Override
	public String toString() {
		// The internal version in brackets tells apart proxies whose references print the same.
		return this.templRef + " [" + this.internalVersion + "]";
	}
}
