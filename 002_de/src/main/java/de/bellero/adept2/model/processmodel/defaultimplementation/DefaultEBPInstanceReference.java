package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;

import java.net.URI;
import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

/**
 * Default implementation of {@link EBPInstanceReference}. References are equal if they refer to
 * the same node of the same instance in the same iteration with the same type.
 */
public class DefaultEBPInstanceReference implements EBPInstanceReference {

	private static final long	serialVersionUID	= 1L;

	private final EBPType		type;

	private final UUID			instanceId;

	private final UUID			instanceLogId;

	private final UUID			baseTemplateId;

	private final int			nodeId;

	private final int			nodeIteration;

	private final URI[]			executionManagerUris;

	/**
	 * This is the only field that can change after construction. It takes no part in equals or
	 * hashCode, so changing it keeps a reference's place in a hash set.
	 */
	private URI[]				runtimeManagerUris;

	/**
	 * Creates a reference without runtime managers.
	 * @param type the type of the EBP
	 * @param instanceId the ID of the instance
	 * @param instanceLogId the log ID of the instance
	 * @param baseTemplateId the base template of the instance
	 * @param nodeId the node
	 * @param nodeIteration the iteration of the node
	 * @param executionManagerUris the URIs of the execution managers
	 */
	public DefaultEBPInstanceReference(EBPType type, UUID instanceId, UUID instanceLogId, UUID baseTemplateId,
			int nodeId, int nodeIteration, URI[] executionManagerUris) {
		// Runtime managers start out as null.
		this(type, instanceId, instanceLogId, baseTemplateId, nodeId, nodeIteration, executionManagerUris, null);
	}

	/**
	 * Creates a reference.
	 * @param type the type of the EBP
	 * @param instanceId the ID of the instance
	 * @param instanceLogId the log ID of the instance
	 * @param baseTemplateId the base template of the instance
	 * @param nodeId the node
	 * @param nodeIteration the iteration of the node
	 * @param executionManagerUris the URIs of the execution managers
	 * @param runtimeManagerUris the URIs of the runtime managers or <code>null</code>
	 */
	public DefaultEBPInstanceReference(EBPType type, UUID instanceId, UUID instanceLogId, UUID baseTemplateId,
			int nodeId, int nodeIteration, URI[] executionManagerUris, URI[] runtimeManagerUris) {
		this.type = type;
		this.instanceId = instanceId;
		this.instanceLogId = instanceLogId;
		this.baseTemplateId = baseTemplateId;
		this.nodeId = nodeId;
		this.nodeIteration = nodeIteration;
		// Arrays are cloned on the way in and on the way out, so callers cannot alter the stored
		// URI lists. The clone is shallow, and the URI objects themselves are immutable.
		this.executionManagerUris = executionManagerUris == null ? null : executionManagerUris.clone();
		this.runtimeManagerUris = runtimeManagerUris == null ? null : runtimeManagerUris.clone();
	}

	@Override
	public EBPType getType() {
		return this.type;
	}

	@Override
	public UUID getInstanceID() {
		return this.instanceId;
	}

	@Override
	public UUID getInstanceLogId() {
		return this.instanceLogId;
	}

	@Override
	public UUID getBaseTemplateID() {
		return this.baseTemplateId;
	}

	@Override
	public int getNodeID() {
		return this.nodeId;
	}

	@Override
	public int getNodeIteration() {
		return this.nodeIteration;
	}

	@Override
	public URI[] getExecutionManagerURIs() {
		return this.executionManagerUris == null ? null : this.executionManagerUris.clone();
	}

	@Override
	public URI[] getRuntimeManagerURIs() {
		return this.runtimeManagerUris == null ? null : this.runtimeManagerUris.clone();
	}

	@Override
	public void setRuntimeManagerURIs(URI[] runtimeManagerURIs) {
		this.runtimeManagerUris = runtimeManagerURIs == null ? null : runtimeManagerURIs.clone();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof EBPInstanceReference)) {
			return false;
		}
		EBPInstanceReference other = (EBPInstanceReference) obj;
		// Log ID, base template ID and manager URIs are ignored. Two references that differ only
		// in those fields are equal.
		return this.type == other.getType() && Objects.equals(this.instanceId, other.getInstanceID())
				&& this.nodeId == other.getNodeID() && this.nodeIteration == other.getNodeIteration();
	}

	@Override
	public int hashCode() {
		// The type is left out of the hash, although equals compares it. This stays consistent
		// because equal references share instance, node and iteration. Objects.hash accepts a null
		// instance ID.
		return Objects.hash(this.instanceId, Integer.valueOf(this.nodeId), Integer.valueOf(this.nodeIteration));
	}

	@Override
	public String toString() {
		// Arrays.toString prints "null" when no execution manager URIs are set.
		return this.type + " at node " + this.nodeId + " (" + this.nodeIteration + ") of instance " + this.instanceId
				+ " " + Arrays.toString(this.executionManagerUris);
	}
}
