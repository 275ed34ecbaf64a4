/*
 * Gives clients repository resources addressed by UUID or by ResourceDescriptor. Each form has a
 * byte-array variant. The Incrementally variants return a ServerStream instead of one array.
 */
package de.bellero.adept2.core.globalprovider;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.ResourceDescriptor;
import de.bellero.adept2.model.common.communication.ServerStream;

import java.util.UUID;

/**
 * Supplies the resources of the activity repository to clients.
 */
public interface ResourceProvider {

	public ResourceDescriptor getResourceDescriptor(SessionToken session, UUID resourceID);

	public byte[] getResource(SessionToken session, UUID resourceID);

	public ServerStream getResourceIncrementally(SessionToken session, UUID resourceID);

	public byte[] getResource(SessionToken session, ResourceDescriptor resourceDescriptor);

	public ServerStream getResourceIncrementally(SessionToken session, ResourceDescriptor resourceDescriptor);
}
