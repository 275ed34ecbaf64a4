/*
 * Declares the repository calls for resources, keyed by UUID, each made of a descriptor plus
 * content bytes. Latest and revision content can be fetched whole as a byte array or as a
 * ServerStream; the development view offers only the byte array. Unlike icons, a resource's
 * descriptor and content are stored together in one call: BundleImport reads the matching .bin
 * entry and throws a BundleFormatException before calling if it is absent.
 */
package de.bellero.adept2.core.activityrepository;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.activitymodel.ChangeableResourceDescriptor;
import de.bellero.adept2.model.common.ResourceDescriptor;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.common.communication.ServerStream;
import de.bellero.adept2.util.CheckReport;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * The part of the activity repository handling the resources.
 */
public interface ResourceManager {

	public Collection<ResourceDescriptor> getLatestResourceDescriptors(SessionToken session, boolean productionOnly);

	public RemoteIterator<List<ResourceDescriptor>> getLatestResourceDescriptorsIterator(SessionToken session, boolean productionOnly);

	public ResourceDescriptor getLatestResourceDescriptor(SessionToken session, UUID resourceID);

	/**
	 * Returns the whole content at once; the next call gives a ServerStream over the same content
	 * instead.
	 */
	public byte[] getLatestResource(SessionToken session, UUID resourceID);

	public ServerStream getLatestResourceIncrementally(SessionToken session, UUID resourceID);

	public List<ResourceDescriptor> getResourceDescriptorRevisions(SessionToken session, UUID resourceID);

	public RemoteIterator<List<ResourceDescriptor>> getResourceDescriptorRevisionsIterator(SessionToken session, UUID resourceID);

	/**
	 * Gives every resource descriptor at one repository revision.
	 */
	public Collection<ResourceDescriptor> getResourceDescriptorsRevision(SessionToken session, long revision);

	public RemoteIterator<List<ResourceDescriptor>> getResourceDescriptorsRevisionIterator(SessionToken session, long revision);

	public ResourceDescriptor getResourceDescriptorRevision(SessionToken session, UUID resourceID, long revision);

	/**
	 * Content at a fixed revision, again also available as a ServerStream below.
	 */
	public byte[] getResourceRevision(SessionToken session, UUID resourceID, long revision);

	public ServerStream getResourceRevisionIncrementally(SessionToken session, UUID resourceID, long revision);

	/**
	 * Returns the changeable descriptor type, unlike the latest and revision views.
	 */
	public Collection<ChangeableResourceDescriptor> getDevelopmentResourceDescriptors(SessionToken session, long branch);

	public RemoteIterator<List<ChangeableResourceDescriptor>> getDevelopmentResourceDescriptorsIterator(SessionToken session, long branch);

	public ChangeableResourceDescriptor getDevelopmentResourceDescriptor(SessionToken session, UUID resourceID, long branch);

	public byte[] getDevelopmentResource(SessionToken session, UUID resourceID, long branch);

	/**
	 * Takes descriptor and content bytes in one call, so the content cannot be stored separately.
	 */
	public void storeDevelopmentResourceDescriptor(SessionToken session, ResourceDescriptor resourceDescriptor, byte[] resource, long branch);

	public void revertDevelopmentResource(SessionToken session, UUID resourceID, long branch);

	/**
	 * Returns a CheckReport for one resource in the branch instead of changing it.
	 */
	public CheckReport simulateUpdateOfDevelopmentResource(SessionToken session, UUID resourceID, long branch);

	/**
	 * Takes no branch, unlike the other writing calls.
	 */
	public void outdateResource(SessionToken session, UUID resourceID);
}
