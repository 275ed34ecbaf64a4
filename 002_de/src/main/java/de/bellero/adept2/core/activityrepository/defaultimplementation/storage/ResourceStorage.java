package de.bellero.adept2.core.activityrepository.defaultimplementation.storage;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.activitymodel.ChangeableResourceDescriptor;
import de.bellero.adept2.model.common.ResourceDescriptor;
import de.bellero.adept2.model.common.collection.RemoteIterator;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * Storage interface for resource data. This interface is used to implement and provide different areas
 * to store and manage different revisions of different resources, i.e.
 * {@link ResourceDescriptor}s.
 */
public interface ResourceStorage
{
    /**
     * Retrieves references to the latest revision of all resources.
     * 
     * @param token
     *                        Session token from which a view restriction is derived, if any applies.
     * @param includeOutdated
     *                        If set to <code>true</code>, the set of results will include outdated resources.
     * @return A collection of references.
     */
    Collection<ResourceDescriptor> getLatestResources(SessionToken token, boolean includeOutdated);

    /**
     * Chunked iterator form of getLatestResources. Only descriptors are returned, so content must
     * be read per resource via getLatestResource.
     */
    RemoteIterator<List<ResourceDescriptor>> getLatestResourcesIterator(SessionToken token, boolean includeOutdated);

    /**
     * Returns the descriptor which contains the information of the latest version of a resource with the given ID.
     * 
     * @param token
     *               Session token from which a view restriction is derived, if any applies.
     * @param id
     *               ID of the resource to return the latest descriptor of.
     * @return Descriptor of the latest version of the specified resource.
     */
    ResourceDescriptor getLatestResourceDescriptor(SessionToken token, UUID id);

    /**
     * Returns the content of a resource with the given ID as byte array.
     * 
     * @param token
     *               Session token from which a view restriction is derived, if any applies.
     * @param id
     *               ID of the resource to return the content of.
     * @return Content of the latest version of the resource.
     */
    byte[] getLatestResource(SessionToken token, UUID id);

    /**
     * Returns the descriptors of all available versions of a resource with the given ID.
     * 
     * @param token
     *               Session token from which a view restriction is derived, if any applies.
     * @param id
     *               ID of the resource to return the version history of.
     * @return A list of descriptors of all available versions of the resource.
     */
    List<ResourceDescriptor> getResourceRevisionHistory(SessionToken token, UUID id);

    /**
     * Iterator variant of getResourceRevisionHistory, listing descriptors of all versions of one
     * resource in chunks.
     */
    RemoteIterator<List<ResourceDescriptor>> getResourceRevisionHistoryIterator(SessionToken token, UUID id);

    /**
     * Retrieves all resource descriptors of a specific version.
     * 
     * @param token
     *               Session token from which a view restriction is derived, if any applies.
     * @param version
     *               Version of all resources to return.
     * @return A collection of descriptors of the specified version.
     */
    Collection<ResourceDescriptor> getResourcesOfRevision(SessionToken token, long version);

    /**
     * Iterator variant of getResourcesOfRevision. The long is named version and selects the same
     * state as the collection form.
     */
    RemoteIterator<List<ResourceDescriptor>> getResourcesOfRevisionIterator(SessionToken token, long version);

    /**
     * Returns the resource descriptor of the resource with the given ID of the specified version. If no resource
     * with this ID is present of this version or the specified resource is marked as deleted at this version,
     * null is returned.
     * 
     * @param token
     *               Session token from which a view restriction is derived, if any applies.
     * @param id
     *               ID of the resource to return the descriptor of.
     * @param version
     *               Version of the resource to return the descriptor of.
     * @return Descriptor of the specified version.
     */
    ResourceDescriptor getResourceDescriptorRevision(SessionToken token, UUID id, long version);

    /**
     * Returns the content of the resource with the given ID at the specified version. If the resource is not
     * available for the specified version, null will be returned.
     * 
     * @param token
     *               Session token from which a view restriction is derived, if any applies.
     * @param id
     *               ID of the resource to return the content of.
     * @param version
     *               Version of the resource to return the content of.
     * @return Content of the specified resource.
     */
    byte[] getResourceRevision(SessionToken token, UUID id, long version);

    /**
     * Retrieves references to modified resources (at least one new revision) of a certain branch.
     * 
     * @param token
     *                        Session token from which a view restriction is derived, if any applies.
     * @param branchId
     *                        Identifier of the branch from which the resources should be retrieved.
     * @param includeOutdated
     *                        If set to <code>true</code>, the set of results will include outdated resources.
     * @return Descriptors of all resources which have been modified on this branch.
     */
    Collection<ChangeableResourceDescriptor> getDevelopmentResources(SessionToken token, long branchId, boolean includeOutdated);

    /**
     * Iterator variant of getDevelopmentResources. Its elements are lists of
     * ChangeableResourceDescriptor for resources modified on the branch.
     */
    RemoteIterator<List<ChangeableResourceDescriptor>> getDevelopmentResourcesIterator(SessionToken token, long branchId,
            boolean includeOutdated);

    /**
     * Returns the descriptor of the development version of a resource with the given ID on the specified branch.
     * 
     * @param token
     *               Session token from which a view restriction is derived, if any applies.
     * @param id
     *               ID of the resource to return the development version of.
     * @param branchId
     *               Identifier of the branch to return the resource of.
     * @return Descriptor of the development version of the resource on the specified branch. Returns null, when
     *         the specified version is not affected by development modifications on this branch.
     */
    ChangeableResourceDescriptor getDevelopmentResourceDescriptor(SessionToken token, UUID id, long branchId);

    /**
     * Returns the content of the resource with the given ID on the specified branch. If the resource is not
     * affected by developmental modifications, null will be returned. If the resource is marked as deleted on
     * this branch, null will be returned, too, and {@link DevResource#START_DELETED} will be set as start ID
     * of the resource descriptor.
     * 
     * @param token
     *               Session token from which a view restriction is derived, if any applies.
     * @param id
     *               ID of the resource to return the content of.
     * @param branchId
     *               Identifier of the branch to return the resource of.
     * @return Content of the resource on the specified branch.
     */
    byte[] getDevelopmentResource(SessionToken token, UUID id, long branchId);

    /**
     * Stores a development version of a resource and removes the previous development version if any. If content
     * is null, no content will be stored, usually occurs only when the descriptor is marked as deleted.
     * 
     * @param token
     *                   Session token from which a view restriction is derived, if any applies.
     * @param descriptor
     *                   Descriptor of the resource to store.
     * @param content
     *                   New content of the resource. May be null if marked as deleted.
     * @param branchId
     *                   Identifier of the branch to store the development version on.
     */
    void storeDevelopmentResourceDescriptor(SessionToken token, ResourceDescriptor descriptor, byte[] content, long branchId);

    /**
     * Removes the development version of the resource with the given ID on the specified branch.
     * @param token
     *               Session token from which a view restriction is derived, if any applies.
     * @param id
     *               ID of the resource to remove the development version of.
     * @param branchId
     *               Identifier of the branch on which the development version should be removed.
     */
    void revertDevelopmentResource(SessionToken token, UUID id, long branchId);

    /**
     * Updates all development resources of a given branch by the data of the given branch revision and removes
     * the corresponding development resource revisions. If there are no development resources available on the given
     * branch, the resources development area becomes identical to the given revision.
     * 
     * @param token
     *                   Session token from which a view restriction is derived, if any applies.
     * @param branchId
     *                   Branch to update.
     * @param toRevisionId
     *                   Revision the branch should be set to.
     */
    void updateDevelopmentResources(SessionToken token, long branchId, long toRevisionId);

    /**
     * Merges all development resources of a given branch into the given branch revision.
     * 
     * @param token
     *                   Session token from which a view restriction is derived, if any applies.
     * @param branchId
     *                   Branch to release.
     * @param newRevisionId
     *                   Revision to merge the development resources into.
     */
    void releaseDevelopmentResources(SessionToken token, long branchId, long newRevisionId);

    /**
     * Marks all resource revisions with the outdated flag.
     * 
     * @param token
     *               Session token from which a view restriction is derived, if any applies.
     * @param id
     *               ID of the resource to mark all revisions outdated for.
     */
    void outdateResource(SessionToken token, UUID id);
}
