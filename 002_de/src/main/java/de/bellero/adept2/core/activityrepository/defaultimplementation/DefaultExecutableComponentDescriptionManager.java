/*
 * Reads, stores, reverts and outdates executable component descriptions (ECDs) by delegating to
 * the repository storage, and converts storage descriptions into model descriptions where a full
 * ECD is returned. Each method checks its arguments first, then brackets its work between
 * sessionActive and sessionFinished. Storage access sits inside that bracket, either between
 * reserveConnection and unreserveConnection or, for the iterator variants, between
 * startIteratorTransaction and closeIteratorTransaction. The three changing methods reserve with
 * false, while the read methods reserve with true. Storing and reverting a development ECD also
 * walk its operations and their activity template definitions (ATDs), giving ATDs fresh random IDs
 * or reverting them.
 */
package de.bellero.adept2.core.activityrepository.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.ExecutableComponentDescriptionManager;
import de.bellero.adept2.core.activityrepository.defaultimplementation.storage.ATDStorage;
import de.bellero.adept2.model.activitymodel.AMTools;
import de.bellero.adept2.model.activitymodel.ATDReference;
import de.bellero.adept2.model.activitymodel.ECDReference;
import de.bellero.adept2.model.activitymodel.ExecutableComponentDescription;
import de.bellero.adept2.model.activitymodel.OperationReference;
import de.bellero.adept2.model.activitymodel.StorageActivityTemplateDefinition;
import de.bellero.adept2.model.activitymodel.StorageExecutableComponentDescription;
import de.bellero.adept2.model.common.Branch;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.UUIDTools;
import de.bellero.adept2.util.UnknownEntityException;

import java.util.Collection;
import java.util.List;

/**
 * The implementation of the ExecutableComponentDescriptionManager.
 */
public class DefaultExecutableComponentDescriptionManager extends AbstractManager implements ExecutableComponentDescriptionManager
{
	/**
	 * @param activityRepository  Internal reference to the Activity Repository
	 */
	public DefaultExecutableComponentDescriptionManager(DefaultActivityRepository activityRepository)
	{
		// Hands the repository to the superclass; getStorage, getModelFactory, sessionActive,
		// sessionFinished and isCSChanged used below are inherited rather than defined in this
		// class.
		super(activityRepository);
	}

	/**
	 * @see de.bellero.adept2.core.activityrepository.ExecutableComponentDescriptionManager#getLatestECDReferences(SessionToken, boolean)
	 */
	@Override
	public Collection<ECDReference> getLatestECDReferences(SessionToken session, boolean productionOnly)
	{
		// Argument checks run before sessionActive and outside the try, so a rejected argument
		// throws without the session being marked active and without sessionFinished running.
		ArgChecks.notNull(session, "session");
		// sessionActive is called before the try so that the outer finally always pairs it with
		// exactly one sessionFinished, whether the storage call returns or throws.
		sessionActive(session);
		try
		{
			// Read methods reserve with true; the nested try ensures the connection is released
			// before the session is finished, also when the storage lookup throws.
			getStorage().reserveConnection(session, true);
			try
			{
				// The storage result is returned as is, with no conversion through the model
				// factory; productionOnly is passed straight through.
				return getStorage().getECDStorage().getLatestECDs(session, productionOnly);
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

	/**
	 * @see ExecutableComponentDescriptionManager#getLatestECDReferencesIterator(SessionToken, boolean)
	 */
	@Override
	public RemoteIterator<List<ECDReference>> getLatestECDReferencesIterator(SessionToken session, boolean productionOnly)
	{
		ArgChecks.notNull(session, "session");
		sessionActive(session);
		try
		{
			// Iterator variants use an iterator transaction instead of a reserved connection.
			getStorage().startIteratorTransaction(session);
			try
			{
				return getStorage().getECDStorage().getLatestECDsIterator(session, productionOnly);
			}
			finally
			{
				// The iterator transaction is closed in this finally as soon as the iterator
				// object has been built and returned, before the caller reads from it.
				getStorage().closeIteratorTransaction(session);
			}
		}
		finally
		{
			sessionFinished(session);
		}
	}

	/**
	 * @see de.bellero.adept2.core.activityrepository.ExecutableComponentDescriptionManager#getLatestECDReference(SessionToken, String)
	 */
	@Override
	public ECDReference getLatestECDReference(SessionToken session, String ecName)
	{
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(ecName, "ecName");
		sessionActive(session);
		try
		{
			getStorage().reserveConnection(session, true);
			try
			{
				// The storage reference for the newest ECD with this name is returned unchanged.
				return getStorage().getECDStorage().getLatestECDReference(session, ecName);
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

	/**
	 * @see de.bellero.adept2.core.activityrepository.ExecutableComponentDescriptionManager#getLatestECD(SessionToken, String)
	 */
	@Override
	public ExecutableComponentDescription getLatestECD(SessionToken session, String ecName)
	{
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(ecName, "ecName");
		sessionActive(session);
		try
		{
			getStorage().reserveConnection(session, true);
			try
			{
				// Unlike the reference getters, the full storage description is fetched and then
				// converted into the model type before returning.
				StorageExecutableComponentDescription secd = getStorage().getECDStorage().getLatestECD(session, ecName);
				return getModelFactory().convertExecutableComponentDescription(secd);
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

	/**
	 * @see de.bellero.adept2.core.activityrepository.ExecutableComponentDescriptionManager#getECDReferenceRevisions(SessionToken, String)
	 */
	@Override
	public List<ECDReference> getECDReferenceRevisions(SessionToken session, String ecName)
	{
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(ecName, "ecName");
		sessionActive(session);
		try
		{
			getStorage().reserveConnection(session, true);
			try
			{
				// Returns the revision history of one ECD name as a list, taken straight from
				// storage.
				return getStorage().getECDStorage().getECDRevisionHistory(session, ecName);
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

	/**
	 * @see de.bellero.adept2.core.activityrepository.ExecutableComponentDescriptionManager#getECDReferenceRevisionsIterator(SessionToken, String)
	 */
	@Override
	public RemoteIterator<List<ECDReference>> getECDReferenceRevisionsIterator(SessionToken session, String ecName)
	{
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(ecName, "ecName");
		sessionActive(session);
		try
		{
			getStorage().startIteratorTransaction(session);
			try
			{
				// Same history as getECDReferenceRevisions, but delivered through a RemoteIterator
				// of list chunks.
				return getStorage().getECDStorage().getECDRevisionHistoryIterator(session, ecName);
			}
			finally
			{
				getStorage().closeIteratorTransaction(session);
			}
		}
		finally
		{
			sessionFinished(session);
		}
	}

	/**
	 * @see de.bellero.adept2.core.activityrepository.ExecutableComponentDescriptionManager#getECDReferencesRevision(SessionToken, long)
	 */
	@Override
	public Collection<ECDReference> getECDReferencesRevision(SessionToken session, long revision)
	{
		ArgChecks.notNull(session, "session");
		// The revision number is checked with notNegative before any session or storage work
		// starts.
		ArgChecks.notNegative(revision, "revision");
		sessionActive(session);
		try
		{
			getStorage().reserveConnection(session, true);
			try
			{
				// Returns the references of all ECDs belonging to the given revision number.
				return getStorage().getECDStorage().getECDsOfRevision(session, revision);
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

	/**
	 * @see de.bellero.adept2.core.activityrepository.ExecutableComponentDescriptionManager#getECDReferencesRevisionIterator(SessionToken, long)
	 */
	@Override
	public RemoteIterator<List<ECDReference>> getECDReferencesRevisionIterator(SessionToken session, long revision)
	{
		ArgChecks.notNull(session, "session");
		ArgChecks.notNegative(revision, "revision");
		sessionActive(session);
		try
		{
			getStorage().startIteratorTransaction(session);
			try
			{
				return getStorage().getECDStorage().getECDsOfRevisionIterator(session, revision);
			}
			finally
			{
				getStorage().closeIteratorTransaction(session);
			}
		}
		finally
		{
			sessionFinished(session);
		}
	}

	/**
	 * @see de.bellero.adept2.core.activityrepository.ExecutableComponentDescriptionManager#getECDRevision(SessionToken, String, long)
	 */
	@Override
	public ExecutableComponentDescription getECDRevision(SessionToken session, String ecName, long revision)
	{
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(ecName, "ecName");
		ArgChecks.notNegative(revision, "revision");
		sessionActive(session);
		try
		{
			getStorage().reserveConnection(session, true);
			try
			{
				// The ECD is looked up by name and revision, then converted by the model factory
				// into the returned model description.
				StorageExecutableComponentDescription secd = getStorage().getECDStorage().getECDRevision(session, ecName, revision);
				return getModelFactory().convertExecutableComponentDescription(secd);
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

	/**
	 * @see de.bellero.adept2.core.activityrepository.ExecutableComponentDescriptionManager#getDevelopmentECDReferences(SessionToken, long)
	 */
	@Override
	public Collection<ECDReference> getDevelopmentECDReferences(SessionToken session, long branch)
	{
		ArgChecks.notNull(session, "session");
		ArgChecks.notNegative(branch, "branch");
		sessionActive(session);
		try
		{
			getStorage().reserveConnection(session, true);
			try
			{
				// The third argument is false here and in the iterator variant, whereas
				// revertDevelopmentECD passes true to its operation and ATD queries.
				return getStorage().getECDStorage().getDevelopmentECDs(session, branch, false);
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

	/**
	 * @see de.bellero.adept2.core.activityrepository.ExecutableComponentDescriptionManager#getDevelopmentECDReferencesIterator(SessionToken, long)
	 */
	@Override
	public RemoteIterator<List<ECDReference>> getDevelopmentECDReferencesIterator(SessionToken session, long branch)
	{
		ArgChecks.notNull(session, "session");
		ArgChecks.notNegative(branch, "branch");
		sessionActive(session);
		try
		{
			getStorage().startIteratorTransaction(session);
			try
			{
				return getStorage().getECDStorage().getDevelopmentECDsIterator(session, branch, false);
			}
			finally
			{
				getStorage().closeIteratorTransaction(session);
			}
		}
		finally
		{
			sessionFinished(session);
		}
	}

	/**
	 * @see de.bellero.adept2.core.activityrepository.ExecutableComponentDescriptionManager#getDevelopmentECD(SessionToken, String, long)
	 */
	@Override
	public ExecutableComponentDescription getDevelopmentECD(SessionToken session, String ecName, long branch)
	{
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(ecName, "ecName");
		ArgChecks.notNegative(branch, "branch");
		sessionActive(session);
		try
		{
			getStorage().reserveConnection(session, true);
			try
			{
				// Same fetch-and-convert pattern as getLatestECD, but against the development copy
				// on the given branch.
				StorageExecutableComponentDescription secd = getStorage().getECDStorage().getDevelopmentECD(session, ecName, branch);
				return getModelFactory().convertExecutableComponentDescription(secd);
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

	/**
	 * @see ExecutableComponentDescriptionManager#storeDevelopmentECD(SessionToken, StorageExecutableComponentDescription, long)
	 */
	@Override
	public void storeDevelopmentECD(SessionToken session, StorageExecutableComponentDescription ecd, long branch)
	{
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(ecd, "ecd");
		ArgChecks.notNegative(branch, "branch");
		sessionActive(session);
		try
		{
			// Writes reserve with false; the early return below still passes through both finally
			// blocks, so the connection is released and the session finished.
			getStorage().reserveConnection(session, false);
			try
			{
				// check if there corresponding entity is equal to the one to be saved
				try
				{
					// If a development copy exists and AMTools.areEqual reports it equal to ecd,
					// the method returns before storing, so neither the ECD nor any ATD ID
					// changes.
					StorageExecutableComponentDescription currentECD = getStorage().getECDStorage().getDevelopmentECD(session, ecd.getName(), branch);
					if (AMTools.areEqual(currentECD, ecd))
					{
						// no change
						return;
					}
				}
				catch (UnknownEntityException e)
				{
					// no development ECD yet, so store it
				}

				// stores the ECD
				getStorage().getECDStorage().storeDevelopmentECD(session, ecd, branch);

				// resets the IDs of all ATDs of the ECD
				ATDStorage atdStor = getStorage().getATDStorage();

				// After the ECD is stored, every ATD under each of its development operations is
				// loaded, given a new random ID and stored again. For example, two operations
				// holding three and one ATDs lead to four re-stores with four fresh IDs.
				String ecName = ecd.getName();
				// iterate over all operations of the ECD
				for (OperationReference opRef : getStorage().getOpStorage().getDevelopmentOperationsOfECD(session, ecName, branch, false))
				{
					String opName = opRef.getName();
					// retrieve and store all ATDs of the operation
					for (ATDReference atdRef : atdStor.getDevelopmentATDsOfOperation(session, ecName, opName, branch, false))
					{
						// The ATD is fetched in full by ECD, operation and ATD name, because the
						// reference only supplies the name needed for the lookup.
						StorageActivityTemplateDefinition atd = atdStor.getDevelopmentATD(session, ecName, opName, atdRef.getName(), branch);

						atd.setID(UUIDTools.createRandomUUID());

						atdStor.storeDevelopmentATD(session, atd, branch);
					}
				}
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

	/**
	 * @see de.bellero.adept2.core.activityrepository.ExecutableComponentDescriptionManager#revertDevelopmentECD(SessionToken, String, long)
	 */
	@Override
	public void revertDevelopmentECD(SessionToken session, String ecName, long branch)
	{
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(ecName, "ecName");
		ArgChecks.notNegative(branch, "branch");
		sessionActive(session);
		try
		{
			getStorage().reserveConnection(session, false);
			try
			{
				// only IN_DEVELOPMENT ECDs can be reverted
				StorageExecutableComponentDescription ecd = getStorage().getECDStorage().getDevelopmentECD(session, ecName, branch);
				// Only an IN_DEVELOPMENT copy is reverted; any other state returns with nothing
				// changed, and an exception from the lookup above propagates after the finally
				// blocks run.
				if (ecd.getState() != State.IN_DEVELOPMENT)
				{
					return;
				}

				Branch branchObj = getStorage().getRevisionStorage().getBranchData(session, branch);
				// The base revision is the branch's branch point and decides which released ECD
				// and ATDs the development copy is compared against.
				long baseRevision = branchObj.getBaseRevision().getRevision();

				// check if the corresponding ECD was released in the branch point revision
				boolean ecdExistsAsReleased;
				try
				{
					// The result is discarded; the call only probes existence, with
					// UnknownEntityException meaning the ECD was not released at the base
					// revision.
					getStorage().getECDStorage().getECDRevision(session, ecName, baseRevision);
					ecdExistsAsReleased = true;
				}
				catch (UnknownEntityException ex)
				{
					ecdExistsAsReleased = false;
				}

				// retrieve the ATD storage
				ATDStorage atdStorage = getStorage().getATDStorage();

				// When the ECD has no released base, all of its development operations and their
				// ATDs are reverted. ATDs go before their operation, and operations before the ECD
				// itself at the end.
				if (!ecdExistsAsReleased)
				{
					// actually the ECD only exists as a development copy, so we need to remove its operations and ATDs as well
					Collection<OperationReference> opsOfEcd = getStorage().getOpStorage().getDevelopmentOperationsOfECD(session, ecName, branch,
							true);
					for (OperationReference opRef : opsOfEcd)
					{
						String opName = opRef.getName();
						// remove all ATDs of the operation
						Collection<ATDReference> atdsOfOp = atdStorage.getDevelopmentATDsOfOperation(session, ecName, opName, branch, true);
						for (ATDReference atdRef : atdsOfOp)
						{
							// Each ATD of the operation is reverted before the operation, so no
							// ATD is left under an operation that has already been reverted.
							atdStorage.revertDevelopmentATD(session, ecName, opName, atdRef.getName(), branch);
						}
						// removes the operation
						getStorage().getOpStorage().revertDevelopmentOperation(session, ecName, opRef.getName(), branch);
					}
				}
				else
				{
					// the ECD does exist in the base revision

					// revert all ATDs which are identical to the ATDs they are based upon
					Collection<OperationReference> opsOfEcd = getStorage().getOpStorage().getDevelopmentOperationsOfECD(session, ecName, branch,
							false);
					for (OperationReference opRef : opsOfEcd)
					{
						// An operation whose own state is IN_DEVELOPMENT counts as a changed
						// parent for all of its ATDs.
						boolean opChanged = (opRef.getState() == State.IN_DEVELOPMENT);
						String opName = opRef.getName();
						// iterate over ATDs of the operation
						Collection<ATDReference> atdsOfOp = atdStorage.getDevelopmentATDsOfOperation(session, ecName, opName, branch, false);
						for (ATDReference atdRef : atdsOfOp)
						{
							// A changed parent starts from the operation's state. When the
							// operation is unchanged, an ATD that names a configuration set also
							// counts as having a changed parent if isCSChanged reports that set
							// changed on this branch.
							boolean hasChangedParent = opChanged;
							// check if ATD is affected by a CS change
							if (!hasChangedParent && (atdRef.getConfigurationSetName() != null))
							{
								hasChangedParent = isCSChanged(session, atdRef.getConfigurationSetName(), branch);
							}
							String atdName = atdRef.getName();
							StorageActivityTemplateDefinition atd = atdStorage.getDevelopmentATD(session, ecName, opName, atdName, branch);
							// An ATD with a changed parent is kept as a development copy under a
							// new random ID rather than compared with its base.
							if (hasChangedParent)
							{
								// new ATD ID
								atd.setID(UUIDTools.createRandomUUID());
								atdStorage.storeDevelopmentATD(session, atd, branch);
							}
							else
							{
								// if there is a released ATD with same name take it as compare reference
								StorageActivityTemplateDefinition baseATD = atdStorage.getATDRevision(session, ecName, opName, atdName, baseRevision);
								if (AMTools.areEqual(atd, baseATD))
								{
									atdStorage.revertDevelopmentATD(session, ecName, opName, atdName, branch);
								}
								else
								{
									atd.setID(UUIDTools.createRandomUUID());
									atdStorage.storeDevelopmentATD(session, atd, branch);
								}
							}
						}
					}
				}

				// now finally reverts the ECD
				getStorage().getECDStorage().revertDevelopmentECD(session, ecName, branch);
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

	/**
	 * @see ExecutableComponentDescriptionManager#simulateUpdateOfDevelopmentECD(SessionToken, String, long)
	 */
	@Override
	public CheckReport simulateUpdateOfDevelopmentECD(SessionToken session, String ecName, long branch)
	{
		// The arguments are still checked and the session is still marked active and finished,
		// just as in the other methods.
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(ecName, "ecName");
		ArgChecks.notNegative(branch, "branch");
		sessionActive(session);
		try
		{
			throw new UnsupportedOperationException("not yet implemented");
		}
		finally
		{
			sessionFinished(session);
		}
	}

	/**
	 * @see de.bellero.adept2.core.activityrepository.ExecutableComponentDescriptionManager#outdateECD(SessionToken, String)
	 */
	@Override
	public void outdateECD(SessionToken session, String ecName)
	{
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(ecName, "ecName");
		sessionActive(session);
		try
		{
			getStorage().reserveConnection(session, false);
			try
			{
				// Outdating is delegated to storage by ECD name alone, with no branch or revision,
				// on a connection reserved with false.
				getStorage().getECDStorage().outdateECD(session, ecName);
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
