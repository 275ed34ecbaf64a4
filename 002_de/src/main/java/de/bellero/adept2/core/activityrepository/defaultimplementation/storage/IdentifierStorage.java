package de.bellero.adept2.core.activityrepository.defaultimplementation.storage;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.activitymodel.Identifier;
import de.bellero.adept2.model.common.collection.RemoteIterator;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * Storage interface for identifier data. This interface is used to implement and provide different areas to
 * store and manage different revisions of identifiers, i.e.
 * {@link de.bellero.adept2.model.activitymodel.Identifier}s.
 */
public interface IdentifierStorage
{
    /**
     * Retrieves the latest revision of all identifiers.
     * 
     * @param token
     *                        Session token from which a view restriction is derived, if any applies.
     * @param includeOutdated
     *                        If set to <code>true</code>, the set of results will include outdated identifiers.
     * @return A collection of identifiers.
     */
    Collection<Identifier> getLatestIdentifiers(SessionToken token, boolean includeOutdated);

    /**
     * Chunked iterator form of getLatestIdentifiers. It returns the identifier objects themselves
     * rather than references.
     */
    RemoteIterator<List<Identifier>> getLatestIdentifiersIterator(SessionToken token, boolean includeOutdated);

    /**
     * Retrieves the latest revision of the identifier with the given ID.
     * 
     * @param token
     *               Session token from which a view restriction is derived, if any applies.
     * @param id
     *               ID of the identifier to search for.
     * @return The latest revision of the given identifier.
     */
    Identifier getLatestIdentifier(SessionToken token, UUID id);

    /**
     * Retrieves an ordered history of all versions of the identifier with the given ID, from its creation to
     * the latest revision.
     * 
     * @param token
     *               Session token from which a view restriction is derived, if any applies.
     * @param id
     *               ID of the identifier to search for.
     * @return An ordered list of all revisions of the given identifier.
     */
    List<Identifier> getIdentifierRevisionHistory(SessionToken token, UUID id);

    /**
     * Iterator variant of getIdentifierRevisionHistory. The versions stay ordered from creation to
     * latest across all list chunks.
     */
    RemoteIterator<List<Identifier>> getIdentifierRevisionHistoryIterator(SessionToken token, UUID id);

    /**
     * Retrieves the references to the set of all identifiers of a certain revision.
     * 
     * @param token
     *                 Session token from which a view restriction is derived, if any applies.
     * @param revision
     *                 Revision number to which the query is restricted.
     * @return A collection of identifiers of the specified revision.
     */
    Collection<Identifier> getIdentifiersOfRevision(SessionToken token, long revision);

    /**
     * Iterator variant of getIdentifiersOfRevision, using the same revision restriction.
     */
    RemoteIterator<List<Identifier>> getIdentifiersOfRevisionIterator(SessionToken token, long revision);

    /**
     * Retrieves the identifier revision of a certain revision number.
     * 
     * @param token
     *                   Session token from which a view restriction is derived, if any applies.
     * @param identifier
     *                   ID of the identifier.
     * @param revision
     *                   Maximum last time value of the requested identifier.
     * @return The identifier in the latest state which is not newer than the specified revision.
     */
    Identifier getIdentifierRevision(SessionToken token, UUID identifier, long revision);

    /**
     * Retrieves references to the development revision of all development identifiers active on this branch.
     * 
     * @param token
     *                        Session token from which a view restriction is derived, if any applies.
     * @param branchId
     *                        Identifier of the branch to which the identifiers should belong.
     * @param includeOutdated
     *                        If set to <code>true</code>, the set of results will include outdated identifiers.
     * @return A collection of development identifiers which are active on the specified branch.
     */
    Collection<Identifier> getDevelopmentIdentifiers(SessionToken token, long branchId, boolean includeOutdated);

    /**
     * Iterator variant of getDevelopmentIdentifiers for the given branch. The outdated flag
     * behaves as in the collection form.
     */
    RemoteIterator<List<Identifier>> getDevelopmentIdentifiersIterator(SessionToken token, long branchId, boolean includeOutdated);

    /**
     * Get current development identifier.
     * 
     * @param token
     *               Session token from which a view restriction is derived, if any applies.
     * @param id
     *               ID of the identifier.
     * @param branchId
     *               Identifier of the branch on which the development identifier is created.
     * @return The development identifier which is created on the passed branch or <code>null</code>, if no
     *         identifier with the specified ID has been changed on this branch.
     */
    Identifier getDevelopmentIdentifier(SessionToken token, UUID id, long branchId);

    /**
     * Persists a new development identifier or updates the existing one.
     * 
     * @param token
     *                   Session token from which a view restriction is derived, if any applies.
     * @param identifier
     *                   Identifier object to persist.
     * @param branchId
     *                   Identifier of the branch on which the new development identifier is created.
     */
    void storeDevelopmentIdentifier(SessionToken token, Identifier identifier, long branchId);

    /**
     * Removes the development revision of an identifier resulting in a identifier having the same content as
     * the latest revision of the identifier.
     * 
     * @param token
     *               Session token from which a view restriction is derived, if any applies.
     * @param id
     *               Identifier whose development revision should be removed.
     * @param branchId
     *               Identifier of the branch on which the development identifier should be removed.
     */
    void revertDevelopmentIdentifier(SessionToken token, UUID id, long branchId);

    /**
     * Updates all development identifiers of a given branch by the data of the given revision and removes
     * the corresponding development identifiers. If there are no development identifiers available on the given
     * branch, the identifiers development area becomes identical to that revision.
     * 
     * @param token
     *                   Session token from which a view restriction is derived, if any applies.
     * @param branchId
     *                   Branch to update.
     * @param fromRevisionId
     *                   Revision to take as new basis.
     */
    void updateDevelopmentIdentifiers(SessionToken token, long branchId, long fromRevisionId);

    /**
     * Merges all changes of a identifier development area into the latest identifier revision. Before merging
     * the development time of each identifier is compared with the time value of its corresponding revision.
     * If the development time is older, an optimistic locking exception is raised and the method is aborted.
     * 
     * @param token
     *                   Session token from which a view restriction is derived, if any applies.
     * @param branchId
     *                   Branch to release.
     * @param revisionId
     *                   Revision of which the development identifiers should be released.
     * @exception ChangedMeanwhileException
     *                                      If a development identifier has changed meanwhile on latest identifier
     *                                      revision.
     */
    void releaseDevelopmentIdentifiers(SessionToken token, long branchId, long revisionId);

    /**
     * Outdates the specified identifier by executing the "outdate" table-valued function of the database.
     * 
     * @param token
     *               Session token from which a view restriction is derived, if any applies.
     * @param id
     *               ID of the identifier to outdate.
     */
    void outdateIdentifier(SessionToken token, UUID id);
}
