package de.bellero.adept2.core.activityrepository.defaultimplementation.storage;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.activitymodel.CSReference;
import de.bellero.adept2.model.activitymodel.StorageConfigurationSet;
import de.bellero.adept2.model.common.collection.RemoteIterator;

import java.util.Collection;
import java.util.List;

/**
 * Storage interface for configuration set data. This interface is used to implement and provide different areas
 * to store and manage different revisions of configuration sets, i.e. {@link StorageConfigurationSet}s.
 */
public interface CSStorage
{
    /**
     * Retrieves references to the latest revision of all configuration sets.
     * 
     * @param token
     *                        Session token from which a view restriction is derived, if any applies.
     * @param includeOutdated
     *                        If set to <code>true</code>, the set of results will include outdated configuration
     *                        sets.
     * @return A collection of references.
     */
    Collection<CSReference> getLatestCSs(SessionToken token, boolean includeOutdated);

    /**
     * Chunked iterator form of getLatestCSs. Each element is a list of configuration set
     * references, and the outdated flag works as in the collection form.
     */
    RemoteIterator<List<CSReference>> getLatestCSsIterator(SessionToken token, boolean includeOutdated);

    /**
     * Retrieves data in a {@link CSReference} data object about the latest revision of a configuration set with a
     * given name.
     * 
     * @param token
     *                            Session token from which a view restriction is derived, if any applies.
     * @param configurationSetName
     *                            Name of the configuration set to which the returned data should belong.
     * @return A data object with data about the latest revision.
     */
    CSReference getLatestCSReference(SessionToken token, String configurationSetName);

    /**
     * Retrieves the data object for the latest revision of a configuration set with a given name.
     * 
     * @param token
     *                            Session token from which a view restriction is derived, if any applies.
     * @param configurationSetName
     *                            Name of the configuration set whose latest revision should be retrieved.
     * @return A data object of the latest revision of the configuration set.
     */
    StorageConfigurationSet getLatestCS(SessionToken token, String configurationSetName);

    /**
     * Retrieves an ordered history of all references to revisions of a configuration set, from its creation
     * to the latest revision.
     * 
     * @param token
     *                            Session token from which a view restriction is derived, if any applies.
     * @param configurationSetName
     *                            Name of the configuration set whose revision should be returned.
     * @return The complete configuration set revision references.
     */
    List<CSReference> getCSRevisionHistory(SessionToken token, String configurationSetName);

    /**
     * Iterator variant of getCSRevisionHistory. The creation-to-latest order carries over across
     * the sequence of list chunks.
     */
    RemoteIterator<List<CSReference>> getCSRevisionHistoryIterator(SessionToken token, String configurationSetName);

    /**
     * Retrieves the references to the set of all configuration sets of a certain revision. Especially the last time value
     * for every such reference will refer to a configuration set revision whose revision date is equal to or
     * younger than that of the passed revison. Thus, this method essentially enables time-shifting of the model
     * to the state on a certain revision.
     * 
     * @param token
     *                   Session token from which a view restriction is derived, if any applies.
     * @param revisionId
     *                   Revision number to which the query is restricted.
     * @return A collection of references to the requested configuration sets and their according revisions.
     */
    Collection<CSReference> getCSsOfRevision(SessionToken token, long revisionId);

    /**
     * Iterator variant of getCSsOfRevision. For the same revision id it gives the same
     * time-shifted state, split into lists.
     */
    RemoteIterator<List<CSReference>> getCSsOfRevisionIterator(SessionToken token, long revisionId);

    /**
     * Retrieves the configuration set revision of a certain name and revision number. Especially the last time
     * value for the reference object in the returned configuration set will refer to a configuration set revision
     * whose revision date is equal to or younger than that of the passed revison.
     * 
     * @param token
     *                            Session token from which a view restriction is derived, if any applies.
     * @param configurationSetName
     *                            Name of the configuration set revision to retrieve.
     * @param revisionId
     *                            Maximum last time value of the requested configuration set.
     * @return A configuration set object with requested revision.
     */
    StorageConfigurationSet getCSRevision(SessionToken token, String configurationSetName, long revisionId);

    /**
     * Retrieves references to the development revision of all development sets active on this branch.
     * 
     * @param token
     *                        Session token from which a view restriction is derived, if any applies.
     * @param branchId
     *                        Identifier of the branch to which the retrieve configuration sets should belong.
     * @param includeOutdated
     *                        If set to <code>true</code>, the set of results will include outdated configuration sets.
     * @return A collection of references to development configuration sets which are active on the particular branch.
     */
    Collection<CSReference> getDevelopmentCSs(SessionToken token, long branchId, boolean includeOutdated);

    /**
     * Iterator variant of getDevelopmentCSs for the given branch. It includes outdated
     * configuration sets only when the flag is true.
     */
    RemoteIterator<List<CSReference>> getDevelopmentCSsIterator(SessionToken token, long branchId, boolean includeOutdated);

    /**
     * Get current development configuration set.
     * 
     * @param token
     *                            Session token from which a view restriction is derived, if any applies.
     * @param configurationSetName
     *                            Configuration set name.
     * @param branchId
     *                            Identifier of the branch the development cs is created on.
     * @return The development cs which is created on the passed branch or <code>null</code>, if no cs with the passed name
     *         is changed on this branch.
     */
    StorageConfigurationSet getDevelopmentCS(SessionToken token, String configurationSetName, long branchId);

    /**
     * Persists a new development configuration set or updates the existing one.
     * 
     * @param token
     *                  Session token from which a view restriction is derived, if any applies.
     * @param cs
     *                  Configuration set object to persist.
     * @param branchId
     *                  Identifier of the branch on which the new cs is created.
     */
    void storeDevelopmentCS(SessionToken token, StorageConfigurationSet cs, long branchId);

    /**
     * Removes the development revision of a configuration set resulting in a configuration set having the same
     * content as the latest revision of the configuration set.
     * 
     * @param token
     *                            Session token from which a view restriction is derived, if any applies.
     * @param configurationSetName
     *                            Name of the configuration set whose development revision should be removed.
     * @param branchId
     *                            Identifier of the branch on which the dev-cs should be removed.
     */
    void revertDevelopmentCS(SessionToken token, String configurationSetName, long branchId);

    /**
     * Updates all development configuration sets of a given branch by the data of the given activity revision and
     * removes the corresponding development configuration sets revisions. If there are not development configuration
     * sets available on the given branch, the configuration sets development area becomes identical to that revision.
     * 
     * @param token
     *                   Session token from which a view restriction is derived, if any applies.
     * @param branchId
     *                   Branch to update.
     * @param fromRevisionId
     *                   Revision id to take as new basis.
     */
    void updateDevelopmentCSs(SessionToken token, long branchId, long fromRevisionId);

    /**
     * Merges all changes of a configuration set development area into the latest configuration set revision.
     * Before merging the development time of each configuration set is compared with the time value of its
     * corresponding revision. If the development time is older, an optimistic locking exception is raised and the
     * method is aborted.
     * 
     * @param token
     *                   Session token from which a view restriction is derived, if any applies.
     * @param branchId
     *                   Branch to release.
     * @param revisionId
     *                   Revision of which the configuration sets should be released.
     * @exception ChangedMeanwhileException
     *                                      If a development configuration set has changed meanwhile on latest
     *                                      configuration set revision.
     */
    void releaseDevelopmentCSs(SessionToken token, long branchId, long revisionId);

    /**
     * Outdates the configuration set by executing the "outdate" table-valued function of the database.
     * 
     * @param token
     *                            Session token from which a view restriction is derived, if any applies.
     * @param configurationSetName
     *                            Identifier of the configuration set to outdate.
     */
    void outdateCS(SessionToken token, String configurationSetName);
}
