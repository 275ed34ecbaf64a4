package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginDataContainer;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus;
import de.bellero.adept2.model.processmodel.InstanceReference;
import de.bellero.adept2.model.processmodel.TemplateReference;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Default implementation of {@link InstanceReference}.
 */
public class DefaultInstanceReference extends DefaultPluginDataContainer implements InstanceReference {

	private static final long				serialVersionUID	= 1L;

	/**
	 * All fields are final, so the reference keeps the values given at construction. Only the
	 * inherited plugin data and user attributes can change.
	 */
	private final UUID						id;

	private final UUID						logID;

	private final String					name;

	private final boolean					isModified;

	private final TemplateReference			template;

	private final QualifiedAgent			supervisorAgent;

	private final QualifiedAgent			initiatorAgent;

	private final long						creationTime;

	private final UUID						parentInstanceID;

	private final InstanceExecutionStatus	executionStatus;

	/**
	 * Creates an instance reference.
	 * @param id the ID of the instance
	 * @param logID the log ID of the instance
	 * @param name the name
	 * @param isModified whether the instance has been changed
	 * @param template the reference of the template
	 * @param supervisorAgent the supervisor agent
	 * @param initiatorAgent the initiator agent
	 * @param creationTime the creation time
	 * @param parentInstanceID the parent instance or <code>null</code>
	 * @param executionStatus the execution status
	 * @param supportedPlugins the supported plugins by extension point or <code>null</code>
	 * @param pluginData the plugin data by plugin ID
	 * @param userAttributes the user attributes or <code>null</code>
	 */
	public DefaultInstanceReference(UUID id, UUID logID, String name, boolean isModified, TemplateReference template,
			QualifiedAgent supervisorAgent, QualifiedAgent initiatorAgent, long creationTime, UUID parentInstanceID,
			InstanceExecutionStatus executionStatus, Map<String, Set<String>> supportedPlugins,
			Map<String, PluginData> pluginData, Map<String, String> userAttributes) {
		this.id = id;
		this.logID = logID;
		this.name = name;
		this.isModified = isModified;
		this.template = template;
		this.supervisorAgent = supervisorAgent;
		this.initiatorAgent = initiatorAgent;
		this.creationTime = creationTime;
		this.parentInstanceID = parentInstanceID;
		this.executionStatus = executionStatus;
		// supportedPlugins may be null, per the constructor doc. The helper gets this reference as
		// the container to fill.
		DefaultDataElement.addSupportedPlugins(this, supportedPlugins, pluginData);
		setUserAttributes(userAttributes);
	}

	@Override
	public UUID getID() {
		return this.id;
	}

	@Override
	public UUID getLogID() {
		return this.logID;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public boolean isModified() {
		return this.isModified;
	}

	@Override
	public TemplateReference getTemplate() {
		return this.template;
	}

	@Override
	public QualifiedAgent getSupervisorAgent() {
		return this.supervisorAgent;
	}

	@Override
	public QualifiedAgent getInitiatorAgent() {
		return this.initiatorAgent;
	}

	@Override
	public long getCreationTime() {
		return this.creationTime;
	}

	@Override
	public UUID getParentInstanceID() {
		return this.parentInstanceID;
	}

	@Override
	public InstanceExecutionStatus getExecutionStatus() {
		return this.executionStatus;
	}

	@Override
	public boolean equals(Object obj) {
		// Equality is by instance ID only and accepts any InstanceReference implementation. A
		// reference with a null ID is never equal to any object.
		return obj instanceof InstanceReference && this.id != null && this.id.equals(((InstanceReference) obj).getID());
	}

	@Override
	public int hashCode() {
		// This matches equals, since equal references share the ID. A null ID hashes to 0.
		return this.id == null ? 0 : this.id.hashCode();
	}

	@Override
	public String toString() {
		return this.name + " (" + this.id + ")";
	}
}
