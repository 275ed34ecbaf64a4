package de.bellero.adept2.core.activityrepository.defaultimplementation.storage;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.Branch;
import de.bellero.adept2.model.common.Revision;
import de.bellero.adept2.model.common.collection.RemoteIterator;

import java.util.Collection;
import java.util.List;

/**
 * Storage interface for revision data. This interface is used to implement and provide different areas to store
 * and manage different revisions of objects, i.e. {@link Revision}s and branches, i.e. {@link Branch}s.
 */
public interface RevisionStorage
{
    /**
     * Retrieves a new unique revision object. The revision object contains all data about its creation date,
     * the according agent and further comments (most likely auto-generated for a given context). The revision
     * object is used to build up a revision graph. To make this revision graph twig a revision object which
     * have more than one child has to be on a branch. Afterwards, every revision on a branch will get derived
     * from the latest revision on a branch.
     * 
     * @param token
     *                 Session token from which a view restriction is derived, if any applies.
     * @param branchId
     *                 Identifier of the branch on which the new revision should be created.
     * @param agent
     *                 The qualified agent for this revision creation.
     * @param comment
     *                 Comment.
     * @return The most recent revision object.
     */
    Revision createRevision(SessionToken token, long branchId, QualifiedAgent agent, String comment);

    /**
     * Gets data about an agent and creation date of a given revision.
     * 
     * @param token
     *                   Session token from which a view restriction is derived, if any applies.
     * @param revisionId
     *                   Identifier of the revision to retrieve.
     * @return A revision object.
     */
    Revision getRevisionData(SessionToken token, long revisionId);

    /**
     * Gets data about an agent and creation date of the newest revision.
     * 
     * @param token
     *              Session token from which a view restriction is derived, if any applies.
     * @return A revision object of the newest display revision.
     */
    Revision getLatestRevisionData(SessionToken token);

    /**
     * Gets all branches for which revision or model data have been created.
     * 
     * @param token
     *              Session token from which a view restriction is derived, if any applies.
     * @return All present branches.
     */
    Collection<Branch> getAllBranches(SessionToken token);

    /**
     * Chunked iterator form of getAllBranches, yielding lists of branches. Only the concatenation
     * of all chunks contains every branch.
     */
    RemoteIterator<List<Branch>> getAllBranchesIterator(SessionToken token);

    /**
     * Creates a branch for a given revision. Different branches stand for the capability to modify models
     * independently. Based on a given revision on main line, modifications on different branches are independent
     * from any other modifications on any branch.
     * 
     * @param token
     *                 Session token from which a view restriction is derived, if any applies.
     * @param revisionId
     *                 New branch id derivation.
     * @param agent
     *                 The qualified agent for this branch creation.
     * @param branchName
     *                 Human readable generated branch name.
     * @return The new branch object.
     */
    Branch createBranch(SessionToken token, long revisionId, QualifiedAgent agent, String branchName);

    /**
     * Gets additional data about a given branch.
     * 
     * @param token
     *                 Session token from which a view restriction is derived, if any applies.
     * @param branchId
     *                 Branch to retrieve.
     * @return The branch object.
     */
    Branch getBranchData(SessionToken token, long branchId);

    /**
     * Updates data of a given branch.
     * 
     * @param token
     *                   Session token from which a view restriction is derived, if any applies.
     * @param branchId
     *                   Id of the branch to update.
     * @param baseRevision
     *                   New base revision or -1, if unchanged.
     * @param currentRevision
     *                   New current revision or -1, if unchanged.
     * @param agent
     *                   The qualified agent to be set, if any. Otherwise, <code>null</code>.
     * @param name
     *                   New name of the branch.
     */
    void updateBranchData(SessionToken token, long branchId, long baseRevision, long currentRevision, QualifiedAgent agent,
            String name);

    /**
     * Deletes all remaining development data of the given branch to enable adaptive activity repository storage
     * implementations to remove stored development data of this particular branch.
     * 
     * @param token
     *               Session token from which a view restriction is derived, if any applies.
     * @param branchId
     *               Branch id to be deleted.
     */
    void deleteBranch(SessionToken token, long branchId);
}
