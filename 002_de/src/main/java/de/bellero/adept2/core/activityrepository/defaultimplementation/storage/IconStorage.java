package de.bellero.adept2.core.activityrepository.defaultimplementation.storage;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.activitymodel.ChangeableIconDescriptor;
import de.bellero.adept2.model.common.IconDescriptor;
import de.bellero.adept2.model.common.collection.RemoteIterator;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * Storage interface for icon data. This interface is used to implement and provide different areas to store
 * and manage different revisions of icons, i.e. {@link IconDescriptor}s.
 */
public interface IconStorage
{
    /**
     * Retrieves descriptors to the latest revision of all icons.
     * 
     * @param token
     *                        Session token from which a view restriction is derived, if any applies.
     * @param includeOutdated
     *                        If set to <code>true</code>, the set of results will include outdated icons.
     * @return A collection of icon descriptors.
     */
    Collection<IconDescriptor> getLatestIcons(SessionToken token, boolean includeOutdated);

    /**
     * Chunked iterator form of getLatestIcons. Only descriptors are returned; icon content must be
     * fetched separately per dimension via getLatestIcon.
     */
    RemoteIterator<List<IconDescriptor>> getLatestIconsIterator(SessionToken token, boolean includeOutdated);

    /**
     * Returns the descriptor of the latest version of an icon with the given ID.
     * 
     * @param token
     *               Session token from which a view restriction is derived, if any applies.
     * @param iconId
     *               ID of the icon to search.
     * @return The descriptor of the latest version of the icon.
     */
    IconDescriptor getLatestIconDescriptor(SessionToken token, UUID iconId);

    /**
     * Returns the content of an icon with the given ID and the desired dimension as byte array.
     * 
     * @param token
     *               Session token from which a view restriction is derived, if any applies.
     * @param iconId
     *               ID of the icon to search.
     * @param dim
     *               Dimension of the desired icon representation.
     * @return The desired representation of the icon specified
     */
    byte[] getLatestIcon(SessionToken token, UUID iconId, IconDescriptor.Dimension dim);

    /**
     * Returns the descriptors of all available versions of an icon with the given ID.
     * 
     * @param token
     *               Session token from which a view restriction is derived, if any applies.
     * @param iconId
     *               ID of the icon to search.
     * @return A list of icon descriptors of all available versions of the icon.
     */
    List<IconDescriptor> getIconRevisionHistory(SessionToken token, UUID iconId);

    /**
     * Iterator variant of getIconRevisionHistory, delivering descriptors of all versions of one
     * icon in list chunks.
     */
    RemoteIterator<List<IconDescriptor>> getIconRevisionHistoryIterator(SessionToken token, UUID iconId);

    /**
     * Retrieves all icon descriptors of a specific version.
     * 
     * @param token
     *               Session token from which a view restriction is derived, if any applies.
     * @param version
     *               Version of all icons to return.
     * @return A collection of icon descriptors of the specified version.
     */
    Collection<IconDescriptor> getIconsOfRevision(SessionToken token, long version);

    /**
     * Iterator variant of getIconsOfRevision. Here the long is called a version, but it plays the
     * same role as the revision ids of the other storages.
     */
    RemoteIterator<List<IconDescriptor>> getIconsOfRevisionIterator(SessionToken token, long version);

    /**
     * Returns the descriptor of the icon with the given ID at the specified version. If no icon with this ID
     * is present at this version or the specified icon is marked as deleted at this version, null is
     * returned.
     * 
     * @param token
     *               Session token from which a view restriction is derived, if any applies.
     * @param iconId
     *               ID of the icon.
     * @param version
     *               Version of the icon to return the descriptor of.
     * @return Descriptor of the icon with the specified version.
     */
    IconDescriptor getIconDescriptorRevision(SessionToken token, UUID iconId, long version);

    /**
     * Returns the content of the icon with the given ID and dimension at the specified version. If no
     * representation of the icon is available for the specified version, null is returned.
     * 
     * @param token
     *               Session token from which a view restriction is derived, if any applies.
     * @param iconId
     *               ID of the icon.
     * @param dim
     *               Desired dimension of the icon to return.
     * @param version
     *               Version of the icon.
     * @return The icon content of the specified icon.
     */
    byte[] getIconRevision(SessionToken token, UUID iconId, IconDescriptor.Dimension dim, long version);

    /**
     * Retrieves descriptors to the development revision of all icons which are changed on this branch.
     * 
     * @param token
     *                        Session token from which a view restriction is derived, if any applies.
     * @param branchId
     *                        Identifier of the branch from which the icons should be retrieved.
     * @param includeOutdated
     *                        If set to <code>true</code>, the set of results will include outdated icons.
     * @return Descriptors of all changed icons.
     */
    Collection<ChangeableIconDescriptor> getDevelopmentIcons(SessionToken token, long branchId, boolean includeOutdated);

    /**
     * Iterator variant of getDevelopmentIcons. Its elements are lists of ChangeableIconDescriptor,
     * not plain IconDescriptor, matching the collection form.
     */
    RemoteIterator<List<ChangeableIconDescriptor>> getDevelopmentIconsIterator(SessionToken token, long branchId,
            boolean includeOutdated);

    /**
     * Returns the descriptor of the development version of an icon with the given ID on the specified branch.
     * 
     * @param token
     *               Session token from which a view restriction is derived, if any applies.
     * @param iconId
     *               ID of the icon to return the development version of.
     * @param branchId
     *               Identifier of the branch to return the icon of.
     * @return Descriptor of the development version of the icon on the specified branch. Returns null, when the
     *         specified version is not affected by development modifications on this branch.
     */
    ChangeableIconDescriptor getDevelopmentIconDescriptor(SessionToken token, UUID iconId, long branchId);

    /**
     * Returns the content of the specified icon for the specified branch at the given dimension. If no modifications
     * on this branch have been made for this icon, null should be returned. If the icon is about to be deleted on
     * this branch, null should be returned and {@link DevIcon#START_DELETED} should be set as start ID of the
     * descriptor.
     * 
     * @param token
     *               Session token from which a view restriction is derived, if any applies.
     * @param iconId
     *               ID of the icon to return the content of.
     * @param dim
     *               Dimension to return to content with.
     * @param branchId
     *               Identifier of the branch to return the icon of.
     * @return The content of the specified icon.
     */
    byte[] getDevelopmentIcon(SessionToken token, UUID iconId, IconDescriptor.Dimension dim, long branchId);

    /**
     * Stores a new development icon descriptor.
     * 
     * @param token
     *                   Session token from which a view restriction is derived, if any applies.
     * @param descriptor
     *                   Descriptor to store.
     * @param branchId
     *                   Identifier of the branch to create a development icon on.
     */
    void storeDevelopmentIconDescriptor(SessionToken token, IconDescriptor descriptor, long branchId);

    /**
     * Adds a new representation of the given development icon. If a representation with the same dimension
     * already exists, it should be overwritten.
     * 
     * @param token
     *               Session token from which a view restriction is derived, if any applies.
     * @param iconId
     *               ID of the icon to add the representation to.
     * @param content
     *               Content of the new representation. May not be null.
     * @param dim
     *               Dimension of the new representation.
     * @param branchId
     *               Identifier of the branch to create a development icon on.
     */
    void addDevelopmentIcon(SessionToken token, UUID iconId, byte[] content, IconDescriptor.Dimension dim, long branchId);

    /**
     * Removes a representation of the given development icon. If no such representation exists, this method
     * has no effect.
     * 
     * @param token
     *               Session token from which a view restriction is derived, if any applies.
     * @param iconId
     *               ID of the icon to remove the representation from.
     * @param dim
     *               Dimension of the representation to be removed.
     * @param branchId
     *               Identifier of the branch of the development icon.
     */
    void removeDevelopmentIcon(SessionToken token, UUID iconId, IconDescriptor.Dimension dim, long branchId);

    /**
     * Removes a development icon descriptor and all content associated with the icon. If no modifications
     * have been made to this icon, nothing will happen.
     * 
     * @param token
     *               Session token from which a view restriction is derived, if any applies.
     * @param iconId
     *               ID of the icon to remove the descriptor and content of.
     * @param branchId
     *               Identifier of the branch on which the development icon should be removed.
     */
    void revertDevelopmentIcon(SessionToken token, UUID iconId, long branchId);

    /**
     * Updates all development icons of a given branch by the data of the given branch revision and
     * removes the corresponding development icon revisions. If there are no development icons available on the
     * given branch, the icons development area becomes identical to the given revision.
     * 
     * @param token
     *                   Session token from which a view restriction is derived, if any applies.
     * @param branchId
     *                   Branch to update.
     * @param toRevisionId
     *                   Revision the branch should be set to.
     */
    void updateDevelopmentIcons(SessionToken token, long branchId, long toRevisionId);

    /**
     * Merges all development icons for a given branch to a new revision.
     * 
     * @param token
     *                   Session token from which a view restriction is derived, if any applies.
     * @param branchId
     *                   Branch to release.
     * @param newRevisionId
     *                   New revision to merge the development icons into.
     */
    void releaseDevelopmentIcons(SessionToken token, long branchId, long newRevisionId);

    /**
     * Sets the outdate flag of the specified icon to true.
     * 
     * @param token
     *               Session token from which a view restriction is derived, if any applies.
     * @param iconId
     *               ID of the icon to mark as outdated.
     */
    void outdateIcon(SessionToken token, UUID iconId);
}
