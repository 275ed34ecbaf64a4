package de.bellero.adept2.core.activityrepository.defaultimplementation.storage;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.activitymodel.OperationReference;
import de.bellero.adept2.model.activitymodel.StorageOperation;
import de.bellero.adept2.model.common.collection.RemoteIterator;

import java.util.Collection;
import java.util.List;

/**
 * Storage interface for operation data. This interface is used to implement and provide different areas to store
 * and manage different revisions of operations, i.e. {@link StorageOperation}s.
 */
public interface OpStorage
{
    /**
     * Retrieves references to the latest revision of all operations belonging to a given component.
     * 
     * @param token
     *                        Session token from which a view restriction is derived, if any applies.
     * @param executableName
     *                        Name of the executable to which the requested operations should belong.
     * @param includeOutdated
     *                        If set to <code>true</code>, the set of results will include outdated operations.
     * @return A collection of references.
     */
    Collection<OperationReference> getLatestOperationReferencesOfECD(SessionToken token, String executableName, boolean includeOutdated);

    /**
     * Chunked iterator form of getLatestOperationReferencesOfECD. The operations are restricted to
     * one executable, and the outdated flag works as in the collection form.
     */
    RemoteIterator<List<OperationReference>> getLatestOperationReferencesOfECDIterator(SessionToken token, String executableName,
            boolean includeOutdated);

    /**
     * Retrieves data in an {@link OperationReference} data object about the latest revision of an operation with
     * a given name.
     * 
     * @param token
     *                       Session token from which a view restriction is derived, if any applies.
     * @param executableName
     *                       Name of the executable to which the requested operation should belong.
     * @param operationName
     *                       Name of the operation to which the returned data should belong.
     * @return A data object with data about the latest revision.
     */
    OperationReference getLatestOperationReference(SessionToken token, String executableName, String operationName);

    /**
     * Retrieves the data object for the latest revision of an operation with a given name.
     * 
     * @param token
     *                       Session token from which a view restriction is derived, if any applies.
     * @param executableName
     *                       Name of the executable to which the requested operation should belong.
     * @param operationName
     *                       Name of the operation whose latest revision should be retrieved.
     * @return A data object of the latest revision of the operation.
     */
    StorageOperation getLatestOperation(SessionToken token, String executableName, String operationName);

    /**
     * Retrieves an ordered history of all references to revisions of an operation, from its creation to the latest
     * revision.
     * 
     * @param token
     *                       Session token from which a view restriction is derived, if any applies.
     * @param executableName
     *                       Name of the executable to which the requested operation should belong.
     * @param operationName
     *                       Name of the operation whose revision should be returned.
     * @return The complete operation revision references.
     */
    List<OperationReference> getOperationRevisionHistory(SessionToken token, String executableName, String operationName);

    /**
     * Iterator variant of getOperationRevisionHistory for one operation of one executable. The
     * chunks keep the creation-to-latest order.
     */
    RemoteIterator<List<OperationReference>> getOperationRevisionHistoryIterator(SessionToken token, String executableName, String operationName);

    /**
     * Retrieves the references to the set of all operations belonging to a given ECD of a certain revision.
     * Especially the last time value for every such reference will refer to an operation revision whose revision
     * date is equal to or younger than that of the passed revison. Thus, this method essentially enables
     * time-shifting of the model to the state on a certain revision.
     * 
     * @param token
     *                   Session token from which a view restriction is derived, if any applies.
     * @param ecdName
     *                   Name of the executable to which the requested operations should belong.
     * @param revisionId
     *                   Revision number to which the query is restricted.
     * @return A collection of references to the requested operations and their according revisions.
     */
    Collection<OperationReference> getOperationsOfECDRevision(SessionToken token, String ecdName, long revisionId);

    /**
     * Iterator variant of getOperationsOfECDRevision. The ECD name and revision id restrict the
     * result as in the collection form.
     */
    RemoteIterator<List<OperationReference>> getOperationsOfECDRevisionIterator(SessionToken token, String ecdName, long revisionId);

    /**
     * Retrieves the operation revision of a certain name and revision number. Especially the last time value
     * for the reference object in the returned operation will refer to an operation revision whose revision
     * date is equal to or younger than that of the passed revison.
     * 
     * @param token
     *                       Session token from which a view restriction is derived, if any applies.
     * @param ecdName
     *                       Name of the ECD revision to which the requested operation should belong.
     * @param opName
     *                       Name of the operation to retrieve.
     * @param revisionId
     *                       Maximum last time value of the requested operation.
     * @return An operation object with requested revision.
     */
    StorageOperation getOperationRevision(SessionToken token, String ecdName, String opName, long revisionId);

    /**
     * Retrieves references to the development revision of all operations belonging to a given ECD within
     * a given branch. Especially, for each operation the latest development revision will be returned.
     * 
     * @param token
     *                        Session token from which a view restriction is derived, if any applies.
     * @param executableName
     *                        Name of the executable to which the requested operations should belong.
     * @param branchId
     *                        Identifier of the branch to which the returned ops should belong.
     * @param includeOutdated
     *                        If set to <code>true</code>, the set of results will include outdated operations.
     * @return A collection of references to development operation revisions.
     */
    Collection<OperationReference> getDevelopmentOperationsOfECD(SessionToken token, String executableName, long branchId,
            boolean includeOutdated);

    /**
     * Iterator variant of getDevelopmentOperationsOfECD. Unlike the changed-operations query, it
     * has no iterator counterpart of its own there: getChangedDevelopmentOperations is offered
     * only as a collection.
     */
    RemoteIterator<List<OperationReference>> getDevelopmentOperationsOfECDIterator(SessionToken token, String executableName,
            long branchId, boolean includeOutdated);

    /**
     * Retrieves references to all operations which are changed on this particular branch.
     * 
     * @param token
     *                 Session token from which a view restriction is derived, if any applies.
     * @param branchId
     *                 Identifier of the branch to which the changed operations should belong.
     * @return A collection of references to the operation revisions of all operations which have been changed on
     *         that particular branch.
     */
    Collection<OperationReference> getChangedDevelopmentOperations(SessionToken token, long branchId);

    /**
     * Gets current development Op. Multiple calls for the same op on the same branch yield equal instances.
     * 
     * @param token
     *                       Session token from which a view restriction is derived, if any applies.
     * @param executableName
     *                       Name of the executable to which the requested operation should belong.
     * @param opName
     *                       Name of the operation to retrieve the development revision of.
     * @param branchId
     *                       Identifier of the branch to which the new operation should belong.
     * @return The development operation revision which may be null, if no development revision exists.
     */
    StorageOperation getDevelopmentOperation(SessionToken token, String executableName, String opName, long branchId);

    /**
     * Persists a new development operation revision or updates the existing one.
     * 
     * @param token
     *                  Session token from which a view restriction is derived, if any applies.
     * @param operation
     *                  Operation object to persist.
     * @param branchId
     *                  Identifier of the branch to which the new operation should belong.
     */
    void storeDevelopmentOperation(SessionToken token, StorageOperation operation, long branchId);

    /**
     * Removes the development revision of an operation resulting in an operation having the same content as
     * the latest revision of the operation.
     * 
     * @param token
     *                       Session token from which a view restriction is derived, if any applies.
     * @param executableName
     *                       Name of the executable to which the requested operation should belong.
     * @param operationName
     *                       Name of the operation whose development revision should be removed.
     * @param branchId
     *                       Identifier of the branch on which the development operation should be removed.
     */
    void revertDevelopmentOperation(SessionToken token, String executableName, String operationName, long branchId);

    /**
     * Updates all development operations of a given branch by the data of the given activity revision and removes
     * the corresponding development operation revisions. If there are not development operations available on the
     * given branch, the operations development area becomes identical to that revision.
     * 
     * @param token
     *                   Session token from which a view restriction is derived, if any applies.
     * @param branchId
     *                   Branch to update.
     * @param fromRevisionId
     *                   Revision id to take as new basis.
     */
    void updateDevelopmentOperations(SessionToken token, long branchId, long fromRevisionId);

    /**
     * Merges all changes of a operation development area into the latest operation revision. Before merging
     * the development time of each operation is compared with the time value of its corresponding revision.
     * If the development time is older, an optimistic locking exception is raised and the method is aborted.
     * 
     * @param token
     *                   Session token from which a view restriction is derived, if any applies.
     * @param branchId
     *                   Branch to release.
     * @param revisionId
     *                   Revision of which the development operations should be released.
     * @exception ChangedMeanwhileException
     *                                      If a development operation has changed meanwhile on latest operation
     *                                      revision.
     */
    void releaseDevelopmentOperations(SessionToken token, long branchId, long revisionId);

    /**
     * Outdates the operation by executing the "outdate" table-valued function of the database.
     * 
     * @param token
     *                       Session token from which a view restriction is derived, if any applies.
     * @param executableName
     *                       Name of the executable to which the operation belongs.
     * @param operationName
     *                       Name of the operation to outdate.
     */
    void outdateOperation(SessionToken token, String executableName, String operationName);
}
