/*
 * Wraps revision and branch storage operations in session and connection handling, and implements
 * the branch lifecycle: create a branch, move it onto the latest revision, check it, and release
 * it into a new revision or discard it. Every public method validates its arguments, marks the
 * session active, reserves a storage connection (or, for the branch iterator, an iterator
 * transaction), delegates to storage and undoes both steps in nested finally blocks. The
 * reservation flag is true where the method only reads and false where it creates, updates or
 * deletes. releaseBranch builds on updateBranch, checkBranch and the per-kind storages, and it
 * outdates and releases each item kind in a fixed order.
 */
package de.bellero.adept2.core.activityrepository.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.RevisionManager;
import de.bellero.adept2.core.activityrepository.defaultimplementation.storage.ATDStorage;
import de.bellero.adept2.core.activityrepository.defaultimplementation.storage.CSStorage;
import de.bellero.adept2.core.activityrepository.defaultimplementation.storage.ECDStorage;
import de.bellero.adept2.core.activityrepository.defaultimplementation.storage.IconStorage;
import de.bellero.adept2.core.activityrepository.defaultimplementation.storage.IdentifierStorage;
import de.bellero.adept2.core.activityrepository.defaultimplementation.storage.OpStorage;
import de.bellero.adept2.core.activityrepository.defaultimplementation.storage.ResourceStorage;
import de.bellero.adept2.model.activitymodel.ATDReference;
import de.bellero.adept2.model.activitymodel.CSReference;
import de.bellero.adept2.model.activitymodel.ECDReference;
import de.bellero.adept2.model.activitymodel.Identifier;
import de.bellero.adept2.model.activitymodel.InheritanceConflictException;
import de.bellero.adept2.model.activitymodel.OperationReference;
import de.bellero.adept2.model.activitymodel.RevisionConflictException;
import de.bellero.adept2.model.common.Branch;
import de.bellero.adept2.model.common.IconDescriptor;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.ResourceDescriptor;
import de.bellero.adept2.model.common.Revision;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.i18n.Messages;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import nl.GlobalMessagesLoader;

/**
 * Holds no state of its own; storage, agent lookup and factories come from AbstractManager, and
 * each call's resources are scoped to that call through the try/finally pairs.
 */
public class DefaultRevisionManager extends AbstractManager implements RevisionManager
{
	public DefaultRevisionManager(DefaultActivityRepository activityRepository)
	{
		super(activityRepository);
	}

	@Override
	public Revision getLatestRevision(SessionToken session)
	{
		ArgChecks.notNull(session, "session");
		// The outer try starts only after sessionActive returns, so sessionFinished runs exactly
		// when sessionActive has succeeded, even if storage access throws.
		sessionActive(session);

		try
		{
			// true because this method only reads; the inner finally releases the connection
			// before the session is finished, which is the reverse of the acquisition order.
			getStorage().reserveConnection(session, true);
			
			try
			{
				return getStorage().getRevisionStorage().getLatestRevisionData(session);
			}
			finally
			{
				getStorage().unreserveConnection(session);
			}
		}
		finally
		{
			sessionFinished(session);
		}
	}

	@Override
	public Revision getRevisionData(SessionToken session, long revisionNo)
	{
		ArgChecks.notNull(session, "session");
		// Zero is accepted as a revision number; only negative values are rejected.
		ArgChecks.notNegative(revisionNo, "revisionNo");
		sessionActive(session);

		try
		{
			getStorage().reserveConnection(session, true);
			
			try
			{
				return getStorage().getRevisionStorage().getRevisionData(session, revisionNo);
			}
			finally
			{
				getStorage().unreserveConnection(session);
			}
		}
		finally
		{
			sessionFinished(session);
		}
	}

	@Override
	public Collection<Branch> getAllBranches(SessionToken session)
	{
		ArgChecks.notNull(session, "session");
		sessionActive(session);

		try
		{
			getStorage().reserveConnection(session, true);
			
			try
			{
				return getStorage().getRevisionStorage().getAllBranches(session);
			}
			finally
			{
				getStorage().unreserveConnection(session);
			}
		}
		finally
		{
			sessionFinished(session);
		}
	}

	@Override
	public RemoteIterator<List<Branch>> getAllBranchesIterator(SessionToken session)
	{
		ArgChecks.notNull(session, "session");
		sessionActive(session);

		try
		{
			// Uses an iterator transaction instead of a reserved connection.
			getStorage().startIteratorTransaction(session);
			
			try
			{
				return getStorage().getRevisionStorage().getAllBranchesIterator(session);
			}
			finally
			{
				// This finally runs as soon as the iterator object has been obtained and returned,
				// not when the caller finishes walking it.
				getStorage().closeIteratorTransaction(session);
			}
		}
		finally
		{
			sessionFinished(session);
		}
	}

	@Override
	public Branch getBranchData(SessionToken session, long branch)
	{
		ArgChecks.notNull(session, "session");
		ArgChecks.notNegative(branch, "branch");
		sessionActive(session);

		try
		{
			getStorage().reserveConnection(session, true);
			
			try
			{
				return getStorage().getRevisionStorage().getBranchData(session, branch);
			}
			finally
			{
				getStorage().unreserveConnection(session);
			}
		}
		finally
		{
			sessionFinished(session);
		}
	}

	@Override
	public Branch createBranch(SessionToken session, String comment)
	{
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(comment, "comment");
		sessionActive(session);

		try
		{
			// false because this method writes a new branch record.
			getStorage().reserveConnection(session, false);
			
			try
			{
				// The creating agent is derived from the session, and the creation timestamp is
				// the current wall-clock time in milliseconds.
				QualifiedAgent creationAgent = getAgentFrom(session);
				
				return getStorage().getRevisionStorage().createBranch(session, System.currentTimeMillis(), creationAgent, comment);
			}
			finally
			{
				getStorage().unreserveConnection(session);
			}
		}
		finally
		{
			sessionFinished(session);
		}
	}

	@Override
	public CheckReport updateBranch(SessionToken session, long branch, boolean force, Locale... locales)
	{
		ArgChecks.notNull(session, "session");
		ArgChecks.notNegative(branch, "branch");
		sessionActive(session);

		try
		{
			getStorage().reserveConnection(session, false);
			
			try
			{
				// getBranchData and getLatestRevision are public methods of this class. Each one
				// runs its own argument checks, session marking and connection reservation nested
				// inside this method's reservation.
				Branch branchObj = getBranchData(session, branch);
				
				CheckReport report = LocalisedCheckReport.createLocalisedCheckReport(null, getLocalisationFactory(), locales);
				Function<Locale, Messages> provider = GlobalMessagesLoader.getProvider();

				// Compares revision numbers. For example, base 7 and latest 7 yield a single OK
				// "ActRep.LatestRevision" entry and an early return, with no storage changes.
				if (branchObj.getBaseRevision().getRevision() == getLatestRevision(session).getRevision())
				{
					LocalisedCheckReport.addLocalisedReportEntry(report, null, CheckReport.ResultType.OK, null, "ActRep.LatestRevision", provider);
					return report;
				}
				
				boolean conflictsDetected = false;
				if (force == false)
				{
					// TODO: check conflicts
					LocalisedCheckReport.addLocalisedReportEntry(report, null, CheckReport.ResultType.WARNING, null, "ActRep.VCCNotImplemented", provider);
					conflictsDetected = true;
				}
				
				// The storage updates below run only if this condition holds; otherwise the report
				// is returned with its entries and the branch keeps its base.
				if (force || conflictsDetected == false)
				{
					// All seven item kinds are moved to this same revision number, so they share
					// one base afterwards.
					long newBaseRevision = getLatestRevision(session).getRevision();
					
					getStorage().getIdentifierStorage().updateDevelopmentIdentifiers(session, branch, newBaseRevision);
					getStorage().getECDStorage().updateDevelopmentECDs(session, branch, newBaseRevision);
					getStorage().getOpStorage().updateDevelopmentOperations(session, branch, newBaseRevision);
					getStorage().getCSStorage().updateDevelopmentCSs(session, branch, newBaseRevision);
					getStorage().getATDStorage().updateDevelopmentATDs(session, branch, newBaseRevision);
					getStorage().getResourceStorage().updateDevelopmentResources(session, branch, newBaseRevision);
					getStorage().getIconStorage().updateDevelopmentIcons(session, branch, newBaseRevision);
					QualifiedAgent modificationAgent = getAgentFrom(session);
					// The branch record is rewritten last, with the new base, a fresh timestamp
					// and agent, and its existing comment unchanged.
					getStorage().getRevisionStorage().updateBranchData(session, branch, newBaseRevision, System.currentTimeMillis(),
							modificationAgent, branchObj.getComment());
				}
				
				return report;
			}
			finally
			{
				getStorage().unreserveConnection(session);
			}
		}
		finally
		{
			sessionFinished(session);
		}
	}

	@Override
	public CheckReport checkBranch(SessionToken session, long branch, Locale... locales)
	{
		ArgChecks.notNull(session, "session");
		ArgChecks.notNegative(branch, "branch");
		sessionActive(session);

		try
		{
			// Read-only reservation: checking only inspects development data and fills the report.
			getStorage().reserveConnection(session, true);
			
			try
			{
				CheckReport report = LocalisedCheckReport.createLocalisedCheckReport(null, getLocalisationFactory(), locales);

				Branch branchObj = getStorage().getRevisionStorage().getBranchData(session, branch);
				Revision latestRevObj = getStorage().getRevisionStorage().getLatestRevisionData(session);
				// Example: base 5 and latest 7 gives 7 > 5, so a WARNING notes that the results
				// are judged against an older base. The check still runs.
				if (latestRevObj.getRevision() > branchObj.getBaseRevision().getRevision())
					LocalisedCheckReport.addLocalisedReportEntry(report, null, CheckReport.ResultType.WARNING, null,
							"ActRep.ResultsNotExact", GlobalMessagesLoader.getProvider());
				
				
				// A new checker is built for each call because its caches and visited sets are
				// never reset.
				InheritanceConsistencyChecker checker = new InheritanceConsistencyChecker(session, getModelFactory(), getStorage(), branch);
	
				checker.check(report);
				
				return report;
			}
			finally
			{
				getStorage().unreserveConnection(session);
			}
		}
		finally
		{
			sessionFinished(session);
		}
	}

	@Override
	public void releaseBranch(SessionToken session, long branch, String comment) throws RevisionConflictException, InheritanceConflictException
	{
		ArgChecks.notNull(session, "session");
		ArgChecks.notNegative(branch, "branch");
		sessionActive(session);

		try
		{
			getStorage().reserveConnection(session, false);
			
			try
			{
				Branch branchObj = getStorage().getRevisionStorage().getBranchData(session, branch);
				Revision baseRevision = branchObj.getBaseRevision();
				Revision latestRevision = getStorage().getRevisionStorage().getLatestRevisionData(session);
				
				// Example: base 5 and latest 7 makes the branch first go through updateBranch
				// without force. Equal numbers skip straight to the inheritance check.
				if (latestRevision.getRevision() > baseRevision.getRevision())
				{
					CheckReport report = updateBranch(session, branch, false, (Locale[]) null);
					// Without force, updateBranch only adds a WARNING and leaves the branch on its
					// old base, so this branch throws whenever the report result is not OK.
					if (report.getCheckResult() != CheckReport.ResultType.OK)
						throw new RevisionConflictException(baseRevision, latestRevision);
				}
				
				// Only FAILURE aborts the release. A WARNING, such as "ActRep.ResultsNotExact",
				// lets it continue.
				CheckReport report  = checkBranch(session, branch, (Locale[]) null);
				if (report.getCheckResult() == CheckReport.ResultType.FAILURE)
					throw new InheritanceConflictException();
				
				long timestamp = System.currentTimeMillis();
				// A null comment falls back to the branch's own comment, so the new revision
				// always gets the branch's text when none is given.
				if (comment == null)
					comment = branchObj.getComment();
				
				// The revision is created before any item is released, because each release call
				// needs its number.
				Revision newRevisionObj = getStorage().getRevisionStorage().createRevision(session, timestamp, getAgentFrom(session), comment);
				long newRevision = newRevisionObj.getRevision();
				
				IdentifierStorage idStorage = getStorage().getIdentifierStorage();
				// For each kind the pattern is the same: first outdate the released counterpart of
				// every item changed in the branch, then release the branch's development items
				// under the new revision.
				for (Identifier identifier : idStorage.getDevelopmentIdentifiers(session, branch, true))
					idStorage.outdateIdentifier(session, identifier.getID());
				idStorage.releaseDevelopmentIdentifiers(session, branch, newRevision);
				
				ECDStorage ecdStorage = getStorage().getECDStorage();
				for (ECDReference ecdRef : ecdStorage.getDevelopmentECDs(session, branch, true))
					ecdStorage.outdateECD(session, ecdRef.getName());
				ecdStorage.releaseDevelopmentECDs(session, branch, newRevision);
				
				OpStorage opStorage = getStorage().getOpStorage();
				// Operations and ATDs come from getChanged... lookups and are outdated by compound
				// names: component and operation, plus the ATD name for ATDs.
				for (OperationReference opRef : opStorage.getChangedDevelopmentOperations(session, branch))
					opStorage.outdateOperation(session, opRef.getExecutableComponentName(), opRef.getName());
				opStorage.releaseDevelopmentOperations(session, branch, newRevision);
				
				CSStorage csStorage = getStorage().getCSStorage();
				for (CSReference csRef : csStorage.getDevelopmentCSs(session, branch, true))
					csStorage.outdateCS(session, csRef.getName());
				csStorage.releaseDevelopmentCSs(session, branch, newRevision);
				
				ATDStorage atdStorage = getStorage().getATDStorage();
				for (ATDReference atdRef : atdStorage.getChangedDevelopmentATDs(session, branch))
					atdStorage.outdateATD(session, atdRef.getExecutableComponentName(), atdRef.getOperationName(), atdRef.getName());
				atdStorage.releaseDevelopmentATDs(session, branch, newRevision);
				
				ResourceStorage resStorage = getStorage().getResourceStorage();
				for (ResourceDescriptor resDes : resStorage.getDevelopmentResources(session, branch, true))
					resStorage.outdateResource(session, resDes.getID());
				resStorage.releaseDevelopmentResources(session, branch, newRevision);
				
				IconStorage iconStorage = getStorage().getIconStorage();
				for (IconDescriptor iconDes : iconStorage.getDevelopmentIcons(session, branch, true))
					iconStorage.outdateIcon(session, iconDes.getID());
				iconStorage.releaseDevelopmentIcons(session, branch, newRevision);
				
				// The branch is deleted only after all seven kinds are released. An exception from
				// any earlier step leaves it undeleted in this method.
				getStorage().getRevisionStorage().deleteBranch(session, branch);
			}
			finally
			{
				getStorage().unreserveConnection(session);
			}
		}
		finally
		{
			sessionFinished(session);
		}
	}

	@Override
	public void removeBranch(SessionToken session, long branch)
	{
		ArgChecks.notNull(session, "session");
		ArgChecks.notNegative(branch, "branch");
		sessionActive(session);

		try
		{
			getStorage().reserveConnection(session, false);
			
			try
			{
				// Unlike releaseBranch, this creates no revision and neither outdates nor releases
				// anything; it only deletes the branch record through storage.
				getStorage().getRevisionStorage().deleteBranch(session, branch);
			}
			finally
			{
				getStorage().unreserveConnection(session);
			}
		}
		finally
		{
			sessionFinished(session);
		}
	}


}
