/*
 * Serves activity template definitions (ATDs) and references to them from the repository storage,
 * and writes development versions of them on numbered branches. Every public method first checks
 * its arguments, then brackets its work between sessionActive and sessionFinished. Inside that
 * bracket it either reserves and unreserves a storage connection or starts and closes an iterator
 * transaction, each pair in its own finally block. Lookups pass true to reserveConnection, while
 * the store, import, revert and outdate calls pass false. Methods that return a whole
 * ActivityTemplateDefinition load four storage records and convert them through the model factory
 * in dependency order.
 */
package de.bellero.adept2.core.activityrepository.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.ActivityTemplateDefinitionManager;
import de.bellero.adept2.core.activityrepository.defaultimplementation.storage.ATDStorage;
import de.bellero.adept2.model.activitymodel.AMTools;
import de.bellero.adept2.model.activitymodel.ATDReference;
import de.bellero.adept2.model.activitymodel.ActivityTemplateDefinition;
import de.bellero.adept2.model.activitymodel.ConfigurationSet;
import de.bellero.adept2.model.activitymodel.ExecutableComponentDescription;
import de.bellero.adept2.model.activitymodel.Operation;
import de.bellero.adept2.model.activitymodel.StorageActivityTemplateDefinition;
import de.bellero.adept2.model.activitymodel.StorageConfigurationSet;
import de.bellero.adept2.model.activitymodel.StorageExecutableComponentDescription;
import de.bellero.adept2.model.activitymodel.StorageOperation;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.UUIDTools;
import de.bellero.adept2.util.UnknownEntityException;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * Keeps no fields of its own, so every method depends only on its arguments and on the inherited
 * storage, model factory and session helpers. Most methods are thin wrappers that forward to
 * ATDStorage with the same arguments.
 */
public class DefaultActivityTemplateDefinitionManager extends AbstractManager implements ActivityTemplateDefinitionManager
{

	/**
	 * Hands the repository to AbstractManager, which supplies the getStorage, getModelFactory,
	 * sessionActive, sessionFinished and is...Changed helpers used below.
	 */
	public DefaultActivityTemplateDefinitionManager(DefaultActivityRepository activityRepository)
	{
		super(activityRepository);
	}

	@Override
	public ATDReference getATDReference(SessionToken session, UUID atID)
	{
		// Arguments are checked before sessionActive, so a null argument fails before the session
		// bracket opens and sessionFinished is not reached for it.
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(atID, "atID");
		
		sessionActive(session);
		
		// The outer try pairs sessionActive with sessionFinished and the inner try pairs
		// reserveConnection with unreserveConnection. If reserveConnection throws, only
		// sessionFinished runs, because the inner finally has not been entered yet.
		try
		{
			getStorage().reserveConnection(session, true);
			try
			{
				// The return value is computed first, and then both finally blocks run: the
				// connection is released before the session is finished, in reverse order of
				// acquisition.
				return getStorage().getATDStorage().getATDReference(session, atID);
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
	public Collection<ATDReference> getLatestATDReferencesOfOperation(SessionToken session, String ecName, String operationName, boolean productionOnly)
	{
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(ecName, "ecName");
		ArgChecks.notNull(operationName, "operationName");
		
		sessionActive(session);
		
		try
		{
			getStorage().reserveConnection(session, true);
			try
			{
				// productionOnly is passed through unchanged, so any filtering by production state
				// happens inside ATDStorage.
				return getStorage().getATDStorage().getLatestATDsOfOperation(session, ecName, operationName, productionOnly);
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
	public RemoteIterator<List<ATDReference>> getLatestATDReferencesOfOperationIterator(SessionToken session, String ecName, String operationName, boolean productionOnly)
	{
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(ecName, "ecName");
		ArgChecks.notNull(operationName, "operationName");
		
		sessionActive(session);
		
		try
		{
			// Iterator variants use an iterator transaction instead of a reserved connection.
			// closeIteratorTransaction runs in the finally block whether the storage call returns
			// or throws, and it runs before the caller receives the iterator.
			getStorage().startIteratorTransaction(session);
			try
			{
				return getStorage().getATDStorage().getLatestATDsOfOperationIterator(session, ecName, operationName, productionOnly);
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

	@Override
	public Collection<ATDReference> getLatestATDReferencesOfCS(SessionToken session, String csName, boolean productionOnly)
	{
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(csName, "csName");
		
		sessionActive(session);
		
		try
		{
			getStorage().reserveConnection(session, true);
			try
			{
				// Same bracket as the operation lookup, but the set is selected only by
				// configuration set name.
				return getStorage().getATDStorage().getLatestATDsOfCS(session, csName, productionOnly);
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
	public RemoteIterator<List<ATDReference>> getLatestATDReferencesOfCSIterator(SessionToken session, String csName, boolean productionOnly)
	{
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(csName, "csName");
		
		sessionActive(session);
		
		try
		{
			getStorage().startIteratorTransaction(session);
			try
			{
				return getStorage().getATDStorage().getLatestATDsOfCSIterator(session, csName, productionOnly);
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

	@Override
	public ATDReference getLatestATDReference(SessionToken session, String ecName, String operationName, String atdName)
	{
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(ecName, "ecName");
		ArgChecks.notNull(operationName, "operationName");
		ArgChecks.notNull(atdName, "atdName");
		
		sessionActive(session);
		
		try
		{
			getStorage().reserveConnection(session, true);
			try
			{
				return getStorage().getATDStorage().getLatestATDReference(session, ecName, operationName, atdName);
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
	public ActivityTemplateDefinition getLatestATD(SessionToken session, String ecName, String operationName, String atdName)
	{
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(ecName, "ecName");
		ArgChecks.notNull(operationName, "operationName");
		ArgChecks.notNull(atdName, "atdName");
		
		sessionActive(session);
		
		try
		{
			getStorage().reserveConnection(session, true);
			try
			{
				// The three reads are independent lookups by name. If any of them throws, the
				// exception propagates and both finally blocks still release the connection and
				// finish the session.
				StorageExecutableComponentDescription secd = getStorage().getECDStorage().getLatestECD(session, ecName);
				StorageOperation sop = getStorage().getOpStorage().getLatestOperation(session, ecName, operationName);
				StorageActivityTemplateDefinition satd = getStorage().getATDStorage().getLatestATD(session, ecName, operationName, atdName);
				StorageConfigurationSet scs = null;
				// The configuration set is optional. When the ATD names none, scs stays null, no
				// CS lookup is made, and null is handed on as cs to the ATD conversion.
				if (satd.getConfigurationSetName() != null)
					scs = getStorage().getCSStorage().getLatestCS(session, satd.getConfigurationSetName());
				
				// Conversion must follow this order: the operation conversion needs the converted
				// component description, and the ATD conversion needs the converted operation plus
				// the optional configuration set.
				ExecutableComponentDescription ecd = getModelFactory().convertExecutableComponentDescription(secd);
				Operation op = getModelFactory().convertOperation(ecd, sop);
				ConfigurationSet cs = null;
				if (scs != null)
					cs = getModelFactory().convertConfigurationSet(scs);
				return getModelFactory().convertActivityTemplateDefinition(op, cs, satd);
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
	public List<ATDReference> getATDReferenceRevisions(SessionToken session, String ecName, String operationName, String atdName)
	{
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(ecName, "ecName");
		ArgChecks.notNull(operationName, "operationName");
		ArgChecks.notNull(atdName, "atdName");
		
		sessionActive(session);
		
		try
		{
			getStorage().reserveConnection(session, true);
			try
			{
				// Returns the list of revisions as ATDStorage orders it, with no re-sorting here.
				return getStorage().getATDStorage().getATDRevisionHistory(session, ecName, operationName, atdName);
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
	public RemoteIterator<List<ATDReference>> getATDReferenceRevisionsIterator(SessionToken session, String ecName, String operationName, String atdName)
	{
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(ecName, "ecName");
		ArgChecks.notNull(operationName, "operationName");
		ArgChecks.notNull(atdName, "atdName");
		
		sessionActive(session);
		
		try
		{
			getStorage().startIteratorTransaction(session);
			try
			{
				return getStorage().getATDStorage().getATDRevisionHistoryIterator(session, ecName, operationName, atdName);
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

	@Override
	public Collection<ATDReference> getATDReferencesRevisionOfOperation(SessionToken session, String ecName, String operationName, long revision)
	{
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(ecName, "ecName");
		ArgChecks.notNull(operationName, "operationName");
		// notNegative lets revision 0 through and rejects a value such as -1 before the session
		// bracket opens.
		ArgChecks.notNegative(revision, "revision");
		
		sessionActive(session);
		
		try
		{
			getStorage().reserveConnection(session, true);
			try
			{
				return getStorage().getATDStorage().getATDsOfOperationRevision(session, ecName, operationName, revision);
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
	public RemoteIterator<List<ATDReference>> getATDReferencesRevisionOfOperationIterator(SessionToken session, String ecName, String operationName, long revision)
	{
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(ecName, "ecName");
		ArgChecks.notNull(operationName, "operationName");
		ArgChecks.notNegative(revision, "revision");
		
		sessionActive(session);
		
		try
		{
			getStorage().startIteratorTransaction(session);
			try
			{
				return getStorage().getATDStorage().getATDsOfOperationRevisionIterator(session, ecName, operationName, revision);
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

	@Override
	public Collection<ATDReference> getATDReferencesRevisionOfCS(SessionToken session, String csName, long revision)
	{
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(csName, "csName");
		ArgChecks.notNegative(revision, "revision");
		
		sessionActive(session);
		
		try
		{
			getStorage().reserveConnection(session, true);
			try
			{
				return getStorage().getATDStorage().getATDsOfCSRevision(session, csName, revision);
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
	public RemoteIterator<List<ATDReference>> getATDReferencesRevisionOfCSIterator(SessionToken session, String csName, long revision)
	{
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(csName, "csName");
		ArgChecks.notNegative(revision, "revision");
		
		sessionActive(session);
		
		try
		{
			getStorage().startIteratorTransaction(session);
			try
			{
				return getStorage().getATDStorage().getATDsOfCSRevisionIterator(session, csName, revision);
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

	@Override
	public ActivityTemplateDefinition getATDRevision(SessionToken session, String ecName, String operationName, String atdName, long revision)
	{
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(ecName, "ecName");
		ArgChecks.notNull(operationName, "operationName");
		ArgChecks.notNull(atdName, "atdName");
		ArgChecks.notNegative(revision, "revision");
		
		sessionActive(session);
		
		try
		{
			getStorage().reserveConnection(session, true);
			try
			{
				// One revision number is used for all four lookups. For example, revision 5 loads
				// component description 5, operation 5 and ATD 5, plus configuration set 5 when
				// the ATD names a set.
				StorageExecutableComponentDescription secd = getStorage().getECDStorage().getECDRevision(session, ecName, revision);
				StorageOperation sop = getStorage().getOpStorage().getOperationRevision(session, ecName, operationName, revision);
				StorageActivityTemplateDefinition satd = getStorage().getATDStorage().getATDRevision(session, ecName, operationName, atdName, revision);
				StorageConfigurationSet scs = null;
				// The configuration set name comes from the stored ATD of this revision, so a set
				// is fetched only if that revision refers to one.
				if (satd.getConfigurationSetName() != null)
					scs = getStorage().getCSStorage().getCSRevision(session, satd.getConfigurationSetName(), revision);
				
				ExecutableComponentDescription ecd = getModelFactory().convertExecutableComponentDescription(secd);
				Operation op = getModelFactory().convertOperation(ecd, sop);
				ConfigurationSet cs = null;
				if (scs != null)
					cs = getModelFactory().convertConfigurationSet(scs);
				return getModelFactory().convertActivityTemplateDefinition(op, cs, satd);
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
	public Collection<ATDReference> getDevelopmentATDReferencesOfOperation(SessionToken session, String ecName, String operationName, long branch)
	{
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(ecName, "ecName");
		ArgChecks.notNull(operationName, "operationName");
		ArgChecks.notNegative(branch, "branch");
		
		sessionActive(session);
		
		try
		{
			getStorage().reserveConnection(session, true);
			try
			{
				// The trailing false is fixed for this public call, so callers cannot pass their
				// own value for that flag.
				return getStorage().getATDStorage().getDevelopmentATDsOfOperation(session, ecName, operationName, branch, false);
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
	public RemoteIterator<List<ATDReference>> getDevelopmentATDReferencesOfOperationIterator(SessionToken session, String ecName, String operationName, long branch)
	{
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(ecName, "ecName");
		ArgChecks.notNull(operationName, "operationName");
		ArgChecks.notNegative(branch, "branch");
		
		sessionActive(session);
		
		try
		{
			getStorage().startIteratorTransaction(session);
			try
			{
				return getStorage().getATDStorage().getDevelopmentATDsOfOperationIterator(session, ecName, operationName, branch, false);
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

	@Override
	public Collection<ATDReference> getDevelopmentATDReferencesOfCS(SessionToken session, String csName, long branch)
	{
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(csName, "csName");
		ArgChecks.notNegative(branch, "branch");
		
		sessionActive(session);
		
		try
		{
			getStorage().reserveConnection(session, true);
			try
			{
				return getStorage().getATDStorage().getDevelopmentATDsOfCS(session, csName, branch, false);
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
	public RemoteIterator<List<ATDReference>> getDevelopmentATDReferencesOfCSIterator(SessionToken session, String csName, long branch)
	{
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(csName, "csName");
		ArgChecks.notNegative(branch, "branch");
		
		sessionActive(session);
		
		try
		{
			getStorage().startIteratorTransaction(session);
			try
			{
				return getStorage().getATDStorage().getDevelopmentATDsOfCSIterator(session, csName, branch, false);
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

	@Override
	public ActivityTemplateDefinition getDevelopmentATD(SessionToken session, String ecName, String operationName, String atdName, long branch)
	{
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(ecName, "ecName");
		ArgChecks.notNull(operationName, "operationName");
		ArgChecks.notNull(atdName, "atdName");
		ArgChecks.notNegative(branch, "branch");
		
		sessionActive(session);
		
		try
		{
			getStorage().reserveConnection(session, true);
			try
			{
				// Mirrors getLatestATD, but every part is read from the same development branch.
				// Branch 2, for example, takes the component description, operation, ATD and
				// optional set all from branch 2.
				StorageExecutableComponentDescription secd = getStorage().getECDStorage().getDevelopmentECD(session, ecName, branch);
				StorageOperation sop = getStorage().getOpStorage().getDevelopmentOperation(session, ecName, operationName, branch);
				StorageActivityTemplateDefinition satd = getStorage().getATDStorage().getDevelopmentATD(session, ecName, operationName, atdName, branch);
				StorageConfigurationSet scs = null;
				if (satd.getConfigurationSetName() != null)
					scs = getStorage().getCSStorage().getDevelopmentCS(session, satd.getConfigurationSetName(), branch);
				
				ExecutableComponentDescription ecd = getModelFactory().convertExecutableComponentDescription(secd);
				Operation op = getModelFactory().convertOperation(ecd, sop);
				ConfigurationSet cs = null;
				if (scs != null)
					cs = getModelFactory().convertConfigurationSet(scs);
				return getModelFactory().convertActivityTemplateDefinition(op, cs, satd);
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
	public void storeDevelopmentATD(SessionToken session, StorageActivityTemplateDefinition atd, long branch)
	{
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(atd, "atd");
		ArgChecks.notNegative(branch, "branch");
		
		sessionActive(session);
		
		try
		{
			// Passes false, like the other writing methods in this class.
			getStorage().reserveConnection(session, false);
			try
			{
				try
				{
					// Loads the current development ATD with the name, component and operation
					// taken from the object being stored.
					StorageActivityTemplateDefinition currentATD = getStorage().getATDStorage().getDevelopmentATD(session, atd.getExecutableComponentName(), atd.getOperationName(), atd.getName(), branch);
					// If the stored version equals the new one, the method returns without
					// writing. The finally blocks still release the connection and finish the
					// session.
					if (AMTools.areEqual(currentATD, atd))
						return;
				}
				catch (UnknownEntityException e)
				{
					// no development ATD exists yet, so store it as new one
				}
				
				// Only reached when there was no development ATD or it differed. The caller's
				// object is modified in place and gets a fresh random ID before each real store.
				atd.setID(UUIDTools.createRandomUUID());
				
				getStorage().getATDStorage().storeDevelopmentATD(session, atd, branch);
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
	public void importDevelopmentATD(SessionToken session, StorageActivityTemplateDefinition atd, long branch)
	{
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(atd, "atd");
		ArgChecks.notNegative(branch, "branch");
		
		sessionActive(session);
		
		try
		{
			getStorage().reserveConnection(session, false);
			try
			{
				// Unlike storeDevelopmentATD, this neither compares with the existing version nor
				// assigns a new ID, so the ATD is written with the ID it arrives with.
				getStorage().getATDStorage().storeDevelopmentATD(session, atd, branch);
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
	public void revertDevelopmentATD(SessionToken session, String ecName, String operationName, String atdName, long branch)
	{
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(ecName, "ecName");
		ArgChecks.notNull(operationName, "operationName");
		ArgChecks.notNull(atdName, "atdName");
		ArgChecks.notNegative(branch, "branch");
		
		sessionActive(session);
		
		try
		{
			getStorage().reserveConnection(session, false);
			try
			{
				ATDStorage atdStorage = getStorage().getATDStorage();
				// The revert runs first, and then the remaining development ATD is read back to
				// decide whether it must be stored again.
				atdStorage.revertDevelopmentATD(session, ecName, operationName, atdName, branch);
				
				try
				{
					StorageActivityTemplateDefinition atd = atdStorage.getDevelopmentATD(session, ecName, operationName, atdName, branch);
					// The parent checks stop at the first change found: component description,
					// then operation, then configuration set. The set is only checked when the
					// reverted ATD names one.
					boolean hasChangedParent = isECDChanged(session, ecName, branch);
					
					if (!hasChangedParent)
						hasChangedParent = isOpChanged(session, ecName, operationName, branch);
					if (!hasChangedParent && atd.getConfigurationSetName() != null)
						hasChangedParent = isCSChanged(session, atd.getConfigurationSetName(), branch);
					
					if (hasChangedParent)
					{
						// If any parent changed on this branch, the reverted ATD is stored again
						// under a new random ID, using the same write path as storeDevelopmentATD.
						atd.setID(UUIDTools.createRandomUUID());
						atdStorage.storeDevelopmentATD(session, atd, branch);
					}
				}
				catch (UnknownEntityException e)
				{
					// no development ATD left after reverting, nothing to update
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

	@Override
	public CheckReport simulateUpdateOfDevelopmentATD(SessionToken session, String ecName, String operationName, String atdName, long branch)
	{
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(ecName, "ecName");
		ArgChecks.notNull(operationName, "operationName");
		ArgChecks.notNull(atdName, "atdName");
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

	@Override
	public void outdateATD(SessionToken session, String ecName, String operationName, String atdName)
	{
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(ecName, "ecName");
		ArgChecks.notNull(operationName, "operationName");
		ArgChecks.notNull(atdName, "atdName");
		
		sessionActive(session);
		
		try
		{
			getStorage().reserveConnection(session, false);
			try
			{
				// Outdating is done entirely by ATDStorage, with no development branch involved,
				// and the method returns nothing.
				getStorage().getATDStorage().outdateATD(session, ecName, operationName, atdName);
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
