/*
 * Declares the repository calls for global revisions and development branches, whose numbers the
 * other managers take as revision and branch arguments. Branches are created, updated, checked,
 * released or removed here.
 */
package de.bellero.adept2.core.activityrepository;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.activitymodel.InheritanceConflictException;
import de.bellero.adept2.model.activitymodel.RevisionConflictException;
import de.bellero.adept2.model.common.Branch;
import de.bellero.adept2.model.common.Revision;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.util.CheckReport;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * The part of the activity repository handling the revisions and branches.
 */
public interface RevisionManager {

	public Revision getLatestRevision(SessionToken session);

	public Revision getRevisionData(SessionToken session, long revisionNo);

	public Collection<Branch> getAllBranches(SessionToken session);

	public RemoteIterator<List<Branch>> getAllBranchesIterator(SessionToken session);

	public Branch getBranchData(SessionToken session, long branch);

	/**
	 * Takes only a comment; the branch comes back as the returned Branch.
	 */
	public Branch createBranch(SessionToken session, String comment);

	/**
	 * force and the locales steer the update, whose findings come back in a CheckReport.
	 */
	public CheckReport updateBranch(SessionToken session, long branch, boolean force, Locale[] locales);

	public CheckReport checkBranch(SessionToken session, long branch, Locale[] locales);

	/**
	 * The only call in these managers that declares checked exceptions, for revision and
	 * inheritance conflicts.
	 */
	public void releaseBranch(SessionToken session, long branch, String comment) throws RevisionConflictException, InheritanceConflictException;

	public void removeBranch(SessionToken session, long branch);
}
