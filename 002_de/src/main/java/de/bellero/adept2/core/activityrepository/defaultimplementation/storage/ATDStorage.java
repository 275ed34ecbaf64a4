package de.bellero.adept2.core.activityrepository.defaultimplementation.storage;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.activitymodel.ATDReference;
import de.bellero.adept2.model.activitymodel.StorageActivityTemplateDefinition;
import de.bellero.adept2.model.common.collection.RemoteIterator;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * Storage interface for template definition data. This interface is used to implement and provide different areas
 * to store and manage different revisions of template definitions, i.e. {@link StorageActivityTemplateDefinition}s.
 */
public interface ATDStorage
{
    /**
     * Gets a reference to the template definition with the given identifier. This method can be used
     * to check the "existence" of an ATD by its identifier.
     * 
     * @param token
     *              Session token from which a view restriction is derived, if any applies.
     * @param id
     *              Id of requested template definition.
     * @return An ATD reference with the given identifier.
     */
    ATDReference getATDReference(SessionToken token, UUID id);

    /**
     * Retrieves references to the latest revision of all template definitions belonging to a given component.
     * 
     * @param token
     *                           Session token from which a view restriction is derived, if any applies.
     * @param executableName
     *                           Name of the executable to which the requested template definitions should belong.
     * @param operationName
     *                           Name of the operation to which the requested template definitions should belong.
     * @param includeOutdated
     *                           If set to <code>true</code>, the set of results will include outdated template
     *                           definitions.
     * @return A collection with references.
     */
    Collection<ATDReference> getLatestATDsOfOperation(SessionToken token, String executableName, String operationName, boolean includeOutdated);

    /**
     * Iterator variant of getLatestATDsOfOperation with the same parameters and result set. It
     * delivers the references in chunks of lists instead of one collection. Each call to next
     * yields a list of references, so a caller must flatten the chunks to get the full result. The
     * iterator reads remotely and may keep storage resources open while it is in use. See
     * startIteratorTransaction and closeIteratorTransaction on ActivityRepositoryStorage.
     */
    RemoteIterator<List<ATDReference>> getLatestATDsOfOperationIterator(SessionToken token, String executableName, String operationName,
            boolean includeOutdated);

    /**
     * Retrieves references to the latest revision of all template definitions belonging to a given configuration set.
     * 
     * @param token
     *                           Session token from which a view restriction is derived, if any applies.
     * @param configurationSetName
     *                           Name of the configuration set to which the requested template definitions should belong.
     * @param includeOutdated
     *                           If set to <code>true</code>, the set of results will include outdated template
     *                           definitions.
     * @return A collection with references.
     */
    Collection<ATDReference> getLatestATDsOfCS(SessionToken token, String configurationSetName, boolean includeOutdated);

    /**
     * Chunked iterator counterpart of getLatestATDsOfCS, taking the same configuration set name
     * and outdated flag. Each element is a list of references. Only the concatenation of all
     * elements corresponds to the collection the non-iterator method returns.
     */
    RemoteIterator<List<ATDReference>> getLatestATDsOfCSIterator(SessionToken token, String configurationSetName, boolean includeOutdated);

    /**
     * Retrieves data in a {@link ATDReference} data object about the latest revision of a template definition with a
     * given name.
     * 
     * @param token
     *                                Session token from which a view restriction is derived, if any applies.
     * @param executableName
     *                                Name of the executable to which the requested template definition should belong.
     * @param operationName
     *                                Name of the operation to which the requested template definition should belong.
     * @param atdName
     *                                Name of the template definition to which the returned data should belong.
     * @return A data object with data about the latest revision.
     */
    ATDReference getLatestATDReference(SessionToken token, String executableName, String operationName, String atdName);

    /**
     * Retrieves the data object for the latest revision of a template definition with a given name.
     * 
     * @param token
     *                                Session token from which a view restriction is derived, if any applies.
     * @param executableName
     *                                Name of the ECD to which the requested template definition should belong.
     * @param operationName
     *                                Name of the operation to which the requested template definition should belong.
     * @param atdName
     *                                Name of the template definition whose latest version should be retrieved.
     * @return A data object of the latest revision of the template definition.
     */
    StorageActivityTemplateDefinition getLatestATD(SessionToken token, String executableName, String operationName, String atdName);

    /**
     * Retrieves an ordered history of all references to revisions of a template definition, from its creation
     * to the latest revision.
     * 
     * @param token
     *                                Session token from which a view restriction is derived, if any applies.
     * @param executableName
     *                                Name of the executable to which the requested template definition should belong.
     * @param operationName
     *                                Name of the operation to which the requested template definition should belong.
     * @param atdName
     *                                Name of the template definition whose revision should be returned.
     * @return The complete revision history references.
     */
    List<ATDReference> getATDRevisionHistory(SessionToken token, String executableName, String operationName, String atdName);

    /**
     * Iterator counterpart of getATDRevisionHistory. The history is ordered from creation to the
     * latest revision. Since the elements are lists, that order holds across the concatenated
     * chunks, not only inside a single list.
     */
    RemoteIterator<List<ATDReference>> getATDRevisionHistoryIterator(SessionToken token, String executableName, String operationName,
            String atdName);

    /**
     * Retrieves the references to the set of all ATDs belonging to a given ECD and operation of a certain revision.
     * Especially the last time value for every such reference will refer to an ATD revision whose revision date
     * is equal to or younger than that of the passed revison. Thus, this method essentially enables time-shifting
     * of the model to the state on a certain revision.
     * 
     * @param token
     *                           Session token from which a view restriction is derived, if any applies.
     * @param executableName
     *                           Name of the executable to which the requested template definitions should belong.
     * @param operationName
     *                           Name of the operation to which the requested template definitions should belong.
     * @param revision
     *                           Revision number to which the query is restricted.
     * @return A collection of references to the requested template definitions and their according revisions.
     */
    Collection<ATDReference> getATDsOfOperationRevision(SessionToken token, String executableName, String operationName, long revision);

    /**
     * Chunked iterator form of getATDsOfOperationRevision. The revision argument restricts the
     * result in the same way, so both forms describe the same time-shifted state of the model.
     */
    RemoteIterator<List<ATDReference>> getATDsOfOperationRevisionIterator(SessionToken token, String executableName, String operationName,
            long revision);

    /**
     * Retrieves the references to the set of all ATDs belonging to a given CS of a certain revision.
     * Especially the last time value for every such reference will refer to an ATD revision whose revision date
     * is equal to or younger than that of the passed revison. Thus, this method essentially enables time-shifting
     * of the model to the state on a certain revision.
     * 
     * @param token
     *                               Session token from which a view restriction is derived, if any applies.
     * @param configurationSetName
     *                               Name of the configuration set to which the requested template definitions should
     *                               belong.
     * @param revision
     *                               Revision number to which the query is restricted.
     * @return A collection of references to the requested template definitions and their according revisions.
     */
    Collection<ATDReference> getATDsOfCSRevision(SessionToken token, String configurationSetName, long revision);

    /**
     * Chunked iterator form of getATDsOfCSRevision. The configuration set name and revision have
     * the same meaning as in the collection variant.
     */
    RemoteIterator<List<ATDReference>> getATDsOfCSRevisionIterator(SessionToken token, String configurationSetName, long revision);

    /**
     * Retrieves the ATD revision of a certain revision of an operation model. Especially the last time value
     * for the reference object in the returned ATD will refer to a ATD revision whose revision date is equal
     * to or younger than that of the passed revison.
     * 
     * @param token
     *                                Session token from which a view restriction is derived, if any applies.
     * @param executableName
     *                                Name of the executable to which the requested template definitions should belong.
     * @param operationName
     *                                Name of the operation to which the requested template definitions should belong.
     * @param atdName
     *                                Name of the template definition to retrieve.
     * @param revision
     *                                Maximum last time value of the requested template definition.
     * @return A template definition object with requested revision.
     */
    StorageActivityTemplateDefinition getATDRevision(SessionToken token, String executableName, String operationName, String atdName,
            long revision);

    /**
     * Retrieves references to the development revision of all ATDs belonging to a given operation within
     * a given branch. Especially, for each ATD the latest development revision will be returned.
     * 
     * @param token
     *                           Session token from which a view restriction is derived, if any applies.
     * @param executableName
     *                           Name of the executable to which the requested ATDs should belong.
     * @param operationName
     *                           Name of the operation to which the requested ATDs should belong.
     * @param branchId
     *                           Identifier of the branch from which the new ATD should be retrieved.
     * @param includeOutdated
     *                           If set to <code>true</code>, the set of results will include outdated ATDs.
     * @return A collection of references to development ATD revisions.
     */
    Collection<ATDReference> getDevelopmentATDsOfOperation(SessionToken token, String executableName, String operationName, long branchId,
            boolean includeOutdated);

    /**
     * Iterator variant of getDevelopmentATDsOfOperation, yielding the development references of
     * the given branch in chunks. The branch id and outdated flag must match what the collection
     * form would receive for both to give the same result.
     */
    RemoteIterator<List<ATDReference>> getDevelopmentATDsOfOperationIterator(SessionToken token, String executableName, String operationName,
            long branchId, boolean includeOutdated);

    /**
     * Retrieves references to the development revision of all ATDs belonging to a given configuration set within
     * a given branch. Especially, for each ATD the latest development revision will be returned.
     * 
     * @param token
     *                               Session token from which a view restriction is derived, if any applies.
     * @param configurationSetName
     *                               Name of the configuration set to which the requested ATDs should belong.
     * @param branchId
     *                               Identifier of the branch from which the new ATD should be retrieved.
     * @param includeOutdated
     *                               If set to <code>true</code>, the set of results will include outdated ATDs.
     * @return A collection of references to development ATD revisions.
     */
    Collection<ATDReference> getDevelopmentATDsOfCS(SessionToken token, String configurationSetName, long branchId, boolean includeOutdated);

    /**
     * Iterator variant of getDevelopmentATDsOfCS, delivering development references of the given
     * branch in list chunks.
     */
    RemoteIterator<List<ATDReference>> getDevelopmentATDsOfCSIterator(SessionToken token, String configurationSetName, long branchId,
            boolean includeOutdated);

    /**
     * Retrieves references to the development revision of all ATDs which changed on this branch since branching.
     * 
     * @param token
     *                  Session token from which a view restriction is derived, if any applies.
     * @param branchId
     *                  Identifier of the branch from which the changed ATDs should be retrieved.
     * @return A collection of references to development ATD revisions.
     */
    Collection<ATDReference> getChangedDevelopmentATDs(SessionToken token, long branchId);

    /**
     * Iterator variant of getChangedDevelopmentATDs. It covers only template definitions changed
     * on the branch since branching, delivered in chunks of lists.
     */
    RemoteIterator<List<ATDReference>> getChangedDevelopmentATDsIterator(SessionToken token, long branchId);

    /**
     * Get current development template definitions for operations and configuration sets.
     * 
     * @param token
     *                           Session token from which a view restriction is derived, if any applies.
     * @param executableName
     *                           Name of the executable to which the requested template definitions should belong.
     * @param operationName
     *                           Name of the operation to which the requested template definitions should belong.
     * @param atdName
     *                           Name of the template definition whose development revision should be returned.
     * @param branchId
     *                           Identifier of the branch from which the new ATD will be created.
     * @return The development ATD revision which may be null, if no development revision exists.
     */
    StorageActivityTemplateDefinition getDevelopmentATD(SessionToken token, String executableName, String operationName, String atdName,
            long branchId);

    /**
     * Persists a new development ATD revision or updates the existing one.
     * 
     * @param token
     *                 Session token from which a view restriction is derived, if any applies.
     * @param atd
     *                 Template definition object to persist.
     * @param branchId
     *                 Identifier of the branch the ATD belongs to.
     */
    void storeDevelopmentATD(SessionToken token, StorageActivityTemplateDefinition atd, long branchId);

    /**
     * Removes the development revision of an ATD resulting in a ATD having the same content as the latest revision
     * of the ATD.
     * 
     * @param token
     *                           Session token from which a view restriction is derived, if any applies.
     * @param executableName
     *                           Name of the executable to which the requested ATD should belong.
     * @param operationName
     *                           Name of the operation to which the requested ATD should belong.
     * @param atdName
     *                           Name of the template definition whose development revision should be removed.
     * @param branchId
     *                           Identifier of the branch from which the ATD should be deleted.
     */
    void revertDevelopmentATD(SessionToken token, String executableName, String operationName, String atdName,
            long branchId);

    /**
     * Updates all development ATDs of a given branch by the data of the given activity revision and removes the
     * corresponding development ATD revisions. If there are not development ATDs available on the given branch,
     * the ATD development area becomes identical to that revision.
     * 
     * @param token
     *                  Session token from which a view restriction is derived, if any applies.
     * @param branchId
     *                  Branch to update.
     * @param fromRevisionId
     *                  Revision id to take as new basis.
     */
    void updateDevelopmentATDs(SessionToken token, long branchId, long fromRevisionId);

    /**
     * Merges all changes of a ATD development area into the latest ATD revision. Before merging the
     * development time of each ATD is compared with the time value of its corresponding revision. If the
     * development time is older, an optimistic locking exception is raised and the method is aborted.
     * 
     * @param token
     *                   Session token from which a view restriction is derived, if any applies.
     * @param branchId
     *                   Branch to release.
     * @param revisionId
     *                   Revision of which the template definitions should be released.
     * @exception ChangedMeanwhileException
     *                                      If a development ATD has changed meanwhile on latest ATD revision.
     */
    void releaseDevelopmentATDs(SessionToken token, long branchId, long revisionId);

    /**
     * Outdates the ATD by executing the "outdate" table-valued function of the database.
     * 
     * @param token
     *                           Session token from which a view restriction is derived, if any applies.
     * @param executableName
     *                           Name of the executable to which the ATD belongs.
     * @param operationName
     *                           Name of the operation to which the requested ATD should belong.
     * @param atdName
     *                           Name of the ATD to outdate.
     */
    void outdateATD(SessionToken token, String executableName, String operationName, String atdName);

}
