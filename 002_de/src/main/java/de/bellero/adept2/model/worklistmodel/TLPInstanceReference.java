/*
 * Holds an immutable reference from a work item to a whole top-level instance, with user
 * attributes kept by the superclass. The URI array is cloned on the way in and on the way out, so
 * no caller shares the stored array. Equality and hashing look at the instance ID alone.
 */
package de.bellero.adept2.model.worklistmodel;

import de.bellero.adept2.model.common.defaultimplementation.SerialisableUserAttributeContainer;

import java.net.URI;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * The reference of a work item to a whole top-level instance (e.g. on the worklist of its
 * initiator).
 */
public class TLPInstanceReference extends SerialisableUserAttributeContainer implements ActivityReference
{
	private static final long serialVersionUID = 1L;

	private final UUID instanceID;
	private final UUID instanceLogId;
	private final URI[] executionManagerURIs;
	private final UUID baseTemplateID;

	public TLPInstanceReference(UUID instanceID, UUID instanceLogId, URI[] executionManagerURIs, UUID baseTemplateID,
			Map<String, String> userAttributes)
	{
		super(userAttributes);
		this.instanceID = instanceID;
		this.instanceLogId = instanceLogId;
		// A null array stays null; otherwise a copy is stored, so later writes to the caller's
		// array do not reach this reference.
		this.executionManagerURIs = null == executionManagerURIs ? null : executionManagerURIs.clone();
		this.baseTemplateID = baseTemplateID;
	}

	@Override
	public String getActivityReferenceType()
	{
		return "de.bellero.TLPInstanceReference";
	}

	public UUID getInstanceID()
	{
		return instanceID;
	}

	public UUID getInstanceLogId()
	{
		return instanceLogId;
	}

	public URI[] getExecutionManagerURIs()
	{
		return null == executionManagerURIs ? null : executionManagerURIs.clone();
	}

	public UUID getBaseTemplateID()
	{
		return baseTemplateID;
	}

	@Override
	public boolean equals(Object obj)
	{
		// References with the same instance ID are equal even if log ID, URIs or template differ;
		// two null instance IDs also count as equal.
		return this == obj || obj instanceof TLPInstanceReference
				&& Objects.equals(instanceID, ((TLPInstanceReference) obj).instanceID);
	}

	@Override
	public int hashCode()
	{
		// Hashes only the instance ID, matching equals; a null ID hashes to 0.
		return Objects.hashCode(instanceID);
	}

	@Override
	public String toString()
	{
		// Arrays.toString prints "null" when no URIs were given.
		return "top-level instance " + instanceID + " " + Arrays.toString(executionManagerURIs);
	}
}
