package de.bellero.adept2.core.activityrepository.defaultimplementation.storage;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.activitymodel.ECDReference;
import de.bellero.adept2.model.activitymodel.StorageExecutableComponentDescription;
import de.bellero.adept2.model.common.collection.RemoteIterator;

import java.util.Collection;
import java.util.List;

/**
 * Storage interface for ECD data. This interface is used to implement and provide different areas to store and
 * manage different revisions of ExecutableComponentDescriptions, i.e. {@link StorageExecutableComponentDescription}s.
 */
public interface ECDStorage
{
    /**
     * Retrieves references to the latest revision of all ECDs.
     * 
     * @param token
     *                        Session token from which a view restriction is derived, if any applies.
     * @param includeOutdated
     *                        If set to <code>true</code>, the set of results will include outdated ECDs.
     * @return A collection of references.
     */
    Collection<ECDReference> getLatestECDs(SessionToken token, boolean includeOutdated);

    /**
     * Chunked iterator form of getLatestECDs, yielding lists of ECD references. A caller must
     * consume all chunks to see every ECD.
     */
    RemoteIterator<List<ECDReference>> getLatestECDsIterator(SessionToken token, boolean includeOutdated);

    /**
     * Retrieves data in a {@link ECDReference} data object about the latest revision of a ECD with a given name.
     * 
     * @param token
     *                    Session token from which a view restriction is derived, if any applies.
     * @param ecdName
     *                    Name of the ECD to which the returned data should belong.
     * @return A data object with data about the latest revision.
     */
    ECDReference getLatestECDReference(SessionToken token, String ecdName);

    /**
     * Retrieves the data object for the latest revision of a ECD with a given name.
     * 
     * @param token
     *                    Session token from which a view restriction is derived, if any applies.
     * @param ecdName
     *                    Name of the ECD whose latest revision should be retrieved.
     * @return A data object of the latest revision of the ECD.
     */
    StorageExecutableComponentDescription getLatestECD(SessionToken token, String ecdName);

    /**
     * Retrieves an ordered history of all references to revisions of a ECD, from its creation to the latest
     * revision.
     * 
     * @param token
     *                    Session token from which a view restriction is derived, if any applies.
     * @param ecdName
     *                    Name of the ECD whose revision should be returned.
     * @return The complete ECD revision references.
     */
    List<ECDReference> getECDRevisionHistory(SessionToken token, String ecdName);

    /**
     * Iterator variant of getECDRevisionHistory. The revision order from creation to latest holds
     * over the concatenated chunks.
     */
    RemoteIterator<List<ECDReference>> getECDRevisionHistoryIterator(SessionToken token, String ecdName);

    /**
     * Retrieves the references to the set of all ECDs of a certain revision. Especially the last time value
     * for every such reference will refer to a ECD revision whose revision date is equal to or younger than
     * that of the passed revison. Thus, this method essentially enables time-shifting of the model to the state
     * on a certain revision.
     * 
     * @param token
     *                   Session token from which a view restriction is derived, if any applies.
     * @param revisionId
     *                   Revision number to which the query is restricted.
     * @return A collection of references to the requested ECDs and their according revisions.
     */
    Collection<ECDReference> getECDsOfRevision(SessionToken token, long revisionId);

    /**
     * Iterator variant of getECDsOfRevision. It uses the same revision restriction, delivered as
     * lists of references.
     */
    RemoteIterator<List<ECDReference>> getECDsOfRevisionIterator(SessionToken token, long revisionId);

    /**
     * Retrieves the ECD revision of a certain revision.
     * 
     * @param token
     *                    Session token from which a view restriction is derived, if any applies.
     * @param ecdName
     *                    Name of the ECD to retrieve.
     * @param revisionId
     *                    Maximum last time value of the requested ECD.
     * @return A ECD object with requested revision.
     */
    StorageExecutableComponentDescription getECDRevision(SessionToken token, String ecdName, long revisionId);

    /**
     * Retrieves references to the development revision of all development ECDs active on this branch.
     * 
     * @param token
     *                        Session token from which a view restriction is derived, if any applies.
     * @param branchId
     *                        Identifier of the branch to which the retrieve ECDs should belong.
     * @param includeOutdated
     *                        If set to <code>true</code>, the set of results will include outdated ECDs.
     * @return A collection of references to development ECDs which are active on the particular branch.
     */
    Collection<ECDReference> getDevelopmentECDs(SessionToken token, long branchId, boolean includeOutdated);

    /**
     * Iterator variant of getDevelopmentECDs for the given branch. It delivers the same references
     * as the collection form in list chunks.
     */
    RemoteIterator<List<ECDReference>> getDevelopmentECDsIterator(SessionToken token, long branchId, boolean includeOutdated);

    /**
     * Get current development ECD.
     * 
     * @param token
     *                    Session token from which a view restriction is derived, if any applies.
     * @param ecdName
     *                    ECD name.
     * @param branchId
     *                    Identifier of the branch the development ecd is created on.
     * @return The development ecd which is created on the passed branch or <code>null</code>, if no ecd with the
     *         passed name is changed on this branch.
     */
    StorageExecutableComponentDescription getDevelopmentECD(SessionToken token, String ecdName, long branchId);

    /**
     * Persists a new development ECD or updates the existing one.
     * 
     * @param token
     *                  Session token from which a view restriction is derived, if any applies.
     * @param ecd
     *                  ECD object to persist.
     * @param branchId
     *                  Identifier of the branch on which the new ecd is created.
     */
    void storeDevelopmentECD(SessionToken token, StorageExecutableComponentDescription ecd, long branchId);

    /**
     * Removes the development revision of a ECD resulting in a ECD having the same content as the latest revision
     * of the ECD.
     * 
     * @param token
     *                    Session token from which a view restriction is derived, if any applies.
     * @param ecdName
     *                    Name of the ECD whose development revision should be removed.
     * @param branchId
     *                    Identifier of the branch on which the dev-ecd should be removed.
     */
    void revertDevelopmentECD(SessionToken token, String ecdName, long branchId);

    /**
     * Updates all development ECDs of a given branch by the data of the given activity revision and removes
     * the corresponding development ECDs revisions. If there are not development ECDs available on the given
     * branch, the ECDs development area becomes identical to that revision.
     * 
     * @param token
     *                          Session token from which a view restriction is derived, if any applies.
     * @param branchId
     *                          Branch to update.
     * @param fromRevisionId
     *                          Revision id to take as new basis.
     */
    void updateDevelopmentECDs(SessionToken token, long branchId, long fromRevisionId);

    /**
     * Merges all changes of a ECD development area into the latest ECD revision. Before merging the development
     * time of each ECD is compared with the time value of its corresponding revision. If the development time
     * is older, an optimistic locking exception is raised and the method is aborted.
     * 
     * @param token
     *                   Session token from which a view restriction is derived, if any applies.
     * @param branchId
     *                   Branch to release.
     * @param revisionId
     *                   Revision of which the ECD should be released.
     * @exception ChangedMeanwhileException
     *                                      If a development ECD has changed meanwhile on latest ECD revision.
     */
    void releaseDevelopmentECDs(SessionToken token, long branchId, long revisionId);

    /**
     * Outdates the ECD by executing the "outdate" table-valued function of the database.
     * 
     * @param token
     *                    Session token from which a view restriction is derived, if any applies.
     * @param ecdName
     *                    Name of the ECD to outdate.
     */
    void outdateECD(SessionToken token, String ecdName);
}
