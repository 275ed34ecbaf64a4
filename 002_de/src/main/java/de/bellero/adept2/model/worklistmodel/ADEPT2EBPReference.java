/*
 * Keeps the identity of one node iteration of an instance together with execution and runtime
 * manager URIs, and tracks changes to the runtime manager URIs. Only runtimeManagerURIs can change
 * after construction. setRuntimeManagerURIs records RUNTIME_MANAGER_URIS in a transient set, and
 * getChangedProperties returns a copy of that set and can clear it. Equality is defined against
 * any EBPInstanceReference by type, instance ID, node ID and iteration.
 */
package de.bellero.adept2.model.worklistmodel;

import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.changetracking.ChangedProperty;
import de.bellero.adept2.model.common.defaultimplementation.SerialisableUserAttributeContainer;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;

import java.io.Serializable;
import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * The reference of a work item to an executable business process of an instance node (an
 * activity or a sub-process). It is an {@link EBPInstanceReference} itself; two references are
 * equal when they name the same node iteration of the same instance.
 */
public abstract class ADEPT2EBPReference extends SerialisableUserAttributeContainer
		implements EBPInstanceReference, ActivityReference, Adept2EbpRefProperties
{
	private static final long serialVersionUID = 1L;

	protected final EBPType type;
	protected final UUID instanceID;
	protected final UUID instanceLogId;
	protected final UUID baseTemplateID;
	protected final int nodeID;
	protected final int nodeIteration;
	protected final URI[] executionManagerURIs;
	/**
	 * Not final because setRuntimeManagerURIs replaces it; the getter and setter synchronise on
	 * this object to read and write it.
	 */
	protected URI[] runtimeManagerURIs;
	protected final ExecutionControlProperties executionControlProperties;

	/** the changes since the last reset */
	private transient Set<ChangedProperty<? extends Serializable>> changedProperties;

	protected ADEPT2EBPReference(EBPType type, UUID instanceID, UUID instanceLogId, UUID baseTemplateID, int nodeID,
			int nodeIteration, URI[] executionManagerURIs, URI[] runtimeManagerURIs,
			ExecutionControlProperties executionControlProperties, Map<String, String> userAttributes)
	{
		super(userAttributes);
		this.type = type;
		this.instanceID = instanceID;
		this.instanceLogId = instanceLogId;
		this.baseTemplateID = baseTemplateID;
		this.nodeID = nodeID;
		this.nodeIteration = nodeIteration;
		// Both arrays are cloned here and again in their getters, so a caller's array cannot
		// change the stored URIs afterwards.
		this.executionManagerURIs = null == executionManagerURIs ? null : executionManagerURIs.clone();
		this.runtimeManagerURIs = null == runtimeManagerURIs ? null : runtimeManagerURIs.clone();
		this.executionControlProperties = executionControlProperties;
	}

	@Override
	public EBPType getType()
	{
		return type;
	}

	@Override
	public UUID getInstanceID()
	{
		return instanceID;
	}

	@Override
	public UUID getInstanceLogId()
	{
		return instanceLogId;
	}

	@Override
	public UUID getBaseTemplateID()
	{
		return baseTemplateID;
	}

	@Override
	public int getNodeID()
	{
		return nodeID;
	}

	@Override
	public int getNodeIteration()
	{
		return nodeIteration;
	}

	@Override
	public URI[] getExecutionManagerURIs()
	{
		return null == executionManagerURIs ? null : executionManagerURIs.clone();
	}

	@Override
	public synchronized URI[] getRuntimeManagerURIs()
	{
		return null == runtimeManagerURIs ? null : runtimeManagerURIs.clone();
	}

	@Override
	public synchronized void setRuntimeManagerURIs(URI[] runtimeManagerURIs)
	{
		// Arrays.equals compares element by element and treats two nulls as equal, so setting the
		// same URIs again records no change.
		if (!Arrays.equals(this.runtimeManagerURIs, runtimeManagerURIs))
		{
			this.runtimeManagerURIs = null == runtimeManagerURIs ? null : runtimeManagerURIs.clone();
			if (null == changedProperties)
			{
				// Created only on the first change; being transient, it is null again after
				// deserialisation, which getChangedProperties reads as no changes.
				changedProperties = new HashSet<>();
			}
			changedProperties.add(RUNTIME_MANAGER_URIS);
		}
	}

	@Override
	public synchronized Set<ChangedProperty<? extends Serializable>> getChangedProperties(boolean reset)
	{
		// Returns a copy, so callers cannot alter the tracked set. With reset the set is dropped.
		// Example: after one URI change, getChangedProperties(true) returns
		// {RUNTIME_MANAGER_URIS}, and a second call returns an empty set until the URIs change
		// again.
		Set<ChangedProperty<? extends Serializable>> ret = null == changedProperties ? new HashSet<>()
				: new HashSet<>(changedProperties);
		if (reset)
		{
			changedProperties = null;
		}
		return ret;
	}

	public ExecutionControlProperties getExecutionControlProperties()
	{
		return executionControlProperties;
	}

	/** @return the name of the executable component of an activity, null for other processes */
	public abstract String getExecutableComponentName();

	/** @return the ID of the GUI context of an activity, null for other processes */
	public abstract String getGUIContextID();

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (!(obj instanceof EBPInstanceReference))
		{
			return false;
		}
		EBPInstanceReference other = (EBPInstanceReference) obj;
		// Uses the interface getters, so a reference of another EBPInstanceReference
		// implementation is equal when type, instance, node and iteration match. instanceLogId,
		// baseTemplateID, URIs and user attributes are ignored.
		return type == other.getType() && Objects.equals(instanceID, other.getInstanceID())
				&& nodeID == other.getNodeID() && nodeIteration == other.getNodeIteration();
	}

	@Override
	public int hashCode()
	{
		// Leaves out type, which equals also checks. Objects equal by equals still share instance,
		// node and iteration, and so hash alike.
		return Objects.hash(instanceID, Integer.valueOf(nodeID), Integer.valueOf(nodeIteration));
	}

	@Override
	public String toString()
	{
		return type + " at node " + nodeID + " (" + nodeIteration + ") of instance " + instanceID + " "
				+ Arrays.toString(executionManagerURIs);
	}
}
