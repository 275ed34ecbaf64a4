package de.bellero.adept2.core.activityrepository.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.OperationManager;
import de.bellero.adept2.core.activityrepository.defaultimplementation.storage.ATDStorage;
import de.bellero.adept2.model.activitymodel.AMTools;
import de.bellero.adept2.model.activitymodel.ATDReference;
import de.bellero.adept2.model.activitymodel.ExecutableComponentDescription;
import de.bellero.adept2.model.activitymodel.Operation;
import de.bellero.adept2.model.activitymodel.OperationReference;
import de.bellero.adept2.model.activitymodel.StorageActivityTemplateDefinition;
import de.bellero.adept2.model.activitymodel.StorageExecutableComponentDescription;
import de.bellero.adept2.model.activitymodel.StorageOperation;
import de.bellero.adept2.model.common.Branch;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.UUIDTools;
import de.bellero.adept2.util.UnknownEntityException;

import java.util.Collection;
import java.util.List;

public class DefaultOperationManager extends AbstractManager implements
		OperationManager {

	public DefaultOperationManager(DefaultActivityRepository activityRepo) {
		super(activityRepo);
	}

	@Override
	public Collection<OperationReference> getLatestOperationReferencesOfECD(
			SessionToken session, String ecName, boolean productionOnly) {

		// check arguments
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(ecName, "ecName");

		// check for unfinished session
		sessionActive(session);

		// Once sessionActive has succeeded, sessionFinished runs on every path, including
		// exceptions thrown from the storage.
		try {
			// do the work
			getStorage().reserveConnection(session, true);
			// The connection reserved just before is released even if the query throws, and the
			// outer block then finishes the session.
			try {
				return getStorage().getOpStorage()
						.getLatestOperationReferencesOfECD(session, ecName,
								productionOnly);
			} finally {
				// give back the connection in any case
				getStorage().unreserveConnection(session);
			}
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public RemoteIterator<List<OperationReference>> getLatestOperationReferencesOfECDIterator(
			SessionToken session, String ecName, boolean productionOnly) {

		// check arguments
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(ecName, "ecName");

		// check for unfinished session
		sessionActive(session);

		try {
			// do the work
			getStorage().startIteratorTransaction(session);
			try {
				return getStorage().getOpStorage()
						.getLatestOperationReferencesOfECDIterator(session,
								ecName, productionOnly);
			} finally {
				getStorage().closeIteratorTransaction(session);
			}
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public OperationReference getLatestOperationReference(SessionToken session,
			String ecName, String operationName) {

		// check arguments
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(ecName, "ecName");
		ArgChecks.notNull(operationName, "operationName");

		// check for unfinished session
		sessionActive(session);

		try {
			// do the work
			getStorage().reserveConnection(session, true);
			try {
				return getStorage().getOpStorage()
						.getLatestOperationReference(session, ecName,
								operationName);
			} finally {
				// give back the connection in any case
				getStorage().unreserveConnection(session);
			}
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public Operation getLatestOperation(SessionToken session, String ecName,
			String operationName) {

		// check arguments
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(ecName, "ecName");
		ArgChecks.notNull(operationName, "operationName");

		// check for unfinished session
		sessionActive(session);

		try {
			// do the work
			getStorage().reserveConnection(session, true);
			try {
				// The ECD and the operation are loaded within the same reserved connection, since
				// the model factory needs the converted ECD to convert the operation.
				StorageExecutableComponentDescription secd = getStorage()
						.getECDStorage().getLatestECD(session, ecName);
				StorageOperation sop = getStorage().getOpStorage()
						.getLatestOperation(session, ecName, operationName);
				ExecutableComponentDescription ecd = getModelFactory()
						.convertExecutableComponentDescription(secd);
				return getModelFactory().convertOperation(ecd, sop);
			} finally {
				// give back the connection in any case
				getStorage().unreserveConnection(session);
			}
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public List<OperationReference> getOperationReferenceRevisions(
			SessionToken session, String ecName, String operationName) {

		// check arguments
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(ecName, "ecName");
		ArgChecks.notNull(operationName, "operationName");

		// check for unfinished session
		sessionActive(session);

		try {
			// do the work
			getStorage().reserveConnection(session, true);
			try {
				return getStorage().getOpStorage().getOperationRevisionHistory(
						session, ecName, operationName);
			} finally {
				// give back the connection in any case
				getStorage().unreserveConnection(session);
			}
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public RemoteIterator<List<OperationReference>> getOperationReferenceRevisionsIterator(
			SessionToken session, String ecName, String operationName) {

		// check arguments
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(ecName, "ecName");
		ArgChecks.notNull(operationName, "operationName");

		// check for unfinished session
		sessionActive(session);

		try {
			// do the work
			getStorage().startIteratorTransaction(session);
			try {
				return getStorage().getOpStorage()
						.getOperationRevisionHistoryIterator(session, ecName,
								operationName);
			} finally {
				getStorage().closeIteratorTransaction(session);
			}
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public Collection<OperationReference> getOperationReferencesRevisionOfECD(
			SessionToken session, String ecName, long revision) {

		// check arguments
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(ecName, "ecName");
		// Revision numbers must be zero or greater; a negative value is rejected before the
		// session is touched.
		ArgChecks.notNegative(revision, "revision");

		// check for unfinished session
		sessionActive(session);

		try {
			// do the work
			getStorage().reserveConnection(session, true);
			try {
				return getStorage().getOpStorage().getOperationsOfECDRevision(
						session, ecName, revision);
			} finally {
				// give back the connection in any case
				getStorage().unreserveConnection(session);
			}
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public RemoteIterator<List<OperationReference>> getOperationReferencesRevisionOfECDIterator(
			SessionToken session, String ecName, long revision) {

		// check arguments
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(ecName, "ecName");
		ArgChecks.notNegative(revision, "revision");

		// check for unfinished session
		sessionActive(session);

		try {
			// do the work
			getStorage().startIteratorTransaction(session);
			try {
				return getStorage().getOpStorage()
						.getOperationsOfECDRevisionIterator(session, ecName,
								revision);
			} finally {
				getStorage().closeIteratorTransaction(session);
			}
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public Operation getOperationRevision(SessionToken session, String ecName,
			String operationName, long revision) {

		// check arguments
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(ecName, "ecName");
		ArgChecks.notNull(operationName, "operationName");
		ArgChecks.notNegative(revision, "revision");

		// check for unfinished session
		sessionActive(session);

		try {
			// do the work
			getStorage().reserveConnection(session, true);
			try {
				// The ECD is taken from the same revision as the operation, so both parts of the
				// converted Operation describe one revision.
				StorageExecutableComponentDescription secd = getStorage()
						.getECDStorage().getECDRevision(session, ecName,
								revision);
				StorageOperation sop = getStorage().getOpStorage()
						.getOperationRevision(session, ecName, operationName,
								revision);
				ExecutableComponentDescription ecd = getModelFactory()
						.convertExecutableComponentDescription(secd);
				return getModelFactory().convertOperation(ecd, sop);
			} finally {
				// give back the connection in any case
				getStorage().unreserveConnection(session);
			}
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public Collection<OperationReference> getDevelopmentOperationReferencesOfECD(
			SessionToken session, String ecName, long branch) {

		// check arguments
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(ecName, "ecName");
		// Branch IDs must be zero or greater; a negative value is rejected before the session is
		// touched.
		ArgChecks.notNegative(branch, "branch");

		// check for unfinished session
		sessionActive(session);

		try {
			// do the work
			getStorage().reserveConnection(session, true);
			try {
				return getStorage().getOpStorage()
						.getDevelopmentOperationsOfECD(session, ecName, branch,
								false);
			} finally {
				// give back the connection in any case
				getStorage().unreserveConnection(session);
			}
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public RemoteIterator<List<OperationReference>> getDevelopmentOperationReferencesOfECDIterator(
			SessionToken session, String ecName, long branch) {
		// check arguments
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(ecName, "ecName");
		ArgChecks.notNegative(branch, "branch");

		// check for unfinished session
		sessionActive(session);

		try {
			// do the work
			getStorage().startIteratorTransaction(session);
			try {
				return getStorage().getOpStorage()
						.getDevelopmentOperationsOfECDIterator(session, ecName,
								branch, false);
			} finally {
				getStorage().closeIteratorTransaction(session);
			}
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public Operation getDevelopmentOperation(SessionToken session,
			String ecName, String operationName, long branch) {

		// check arguments
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(ecName, "ecName");
		ArgChecks.notNull(operationName, "operationName");
		ArgChecks.notNegative(branch, "branch");

		// check for unfinished session
		sessionActive(session);

		try {
			// do the work
			getStorage().reserveConnection(session, true);
			try {
				// The ECD and the operation come from the same branch, so that a development
				// operation is converted against its development ECD.
				StorageExecutableComponentDescription secd = getStorage()
						.getECDStorage().getDevelopmentECD(session, ecName,
								branch);
				StorageOperation sop = getStorage().getOpStorage()
						.getDevelopmentOperation(session, ecName, operationName,
								branch);
				ExecutableComponentDescription ecd = getModelFactory()
						.convertExecutableComponentDescription(secd);
				return getModelFactory().convertOperation(ecd, sop);
			} finally {
				// give back the connection in any case
				getStorage().unreserveConnection(session);
			}
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public void storeDevelopmentOperation(SessionToken session,
			StorageOperation operation, long branch) {

		// check arguments
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(operation, "operation");
		ArgChecks.notNegative(branch, "branch");

		// check for unfinished session
		sessionActive(session);

		try {
			// do the work
			getStorage().reserveConnection(session, false);
			try {
				try {
					// Storing an operation identical to the current development one returns early.
					// This leaves no new write and gives dependent ATDs no new IDs.
					StorageOperation currentOp = getStorage().getOpStorage()
							.getDevelopmentOperation(session,
									operation.getExecutableComponentName(),
									operation.getName(), branch);
					if (AMTools.areEqual(currentOp, operation)) {
						return;
					}
				} catch (UnknownEntityException ex) {
					// proceed
				}
				getStorage().getOpStorage().storeDevelopmentOperation(session,
						operation, branch);
				ATDStorage atdStor = getStorage().getATDStorage();
				String ecName = operation.getExecutableComponentName();
				String opName = operation.getName();
				// Every development ATD of the operation is re-stored with a random ID after the
				// operation changes. This way ATDs derived from the old operation are
				// distinguishable from the new ones.
				for (ATDReference atdRef : atdStor
						.getDevelopmentATDsOfOperation(session, ecName, opName,
								branch, false)) {
					StorageActivityTemplateDefinition atd = atdStor
							.getDevelopmentATD(session, ecName, opName,
									atdRef.getName(), branch);
					atd.setID(UUIDTools.createRandomUUID());
					atdStor.storeDevelopmentATD(session, atd, branch);
				}
			} finally {
				// give back the connection in any case
				getStorage().unreserveConnection(session);
			}
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public void revertDevelopmentOperation(SessionToken session, String ecName,
			String operationName, long branch) {

		// check arguments
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(ecName, "ecName");
		ArgChecks.notNull(operationName, "operationName");
		ArgChecks.notNegative(branch, "branch");

		// check for unfinished session
		sessionActive(session);

		try {
			// do the work
			getStorage().reserveConnection(session, false);
			try {
				StorageOperation operation = getStorage().getOpStorage()
						.getDevelopmentOperation(session, ecName, operationName,
								branch);

				// Reverting only applies to an operation that is still in development in this
				// branch; in any other state this is a silent no-op.
				if (operation.getState() != State.IN_DEVELOPMENT) {
					return;
				}

				Branch branchObj = getStorage().getRevisionStorage()
						.getBranchData(session, branch);
				// Revisions are compared against the base revision the branch was created from,
				// not against the latest release.
				long baseRevision = branchObj.getBaseRevision().getRevision();

				// Does the operation exist in the base revision?
				boolean opExistsAsReleased;
				// The existence check relies on getOperationRevision throwing
				// UnknownEntityException; the returned operation is ignored.
				try {
					getStorage().getOpStorage().getOperationRevision(session,
							ecName, operationName, baseRevision);
					opExistsAsReleased = true;
				} catch (UnknownEntityException ex) {
					opExistsAsReleased = false;
				}

				ATDStorage atdStorage = getStorage().getATDStorage();

				// The operation was created in this branch, so every development ATD under it is
				// reverted as well (the true flag is passed to the listing here, false elsewhere).
				// Only the operation itself is reverted further below.
				if (!opExistsAsReleased) {

					// Revert all the development ATDs
					Collection<ATDReference> atdsOfOp = atdStorage
							.getDevelopmentATDsOfOperation(session, ecName,
									operationName, branch, true);
					for (ATDReference atdRef : atdsOfOp) {
						atdStorage.revertDevelopmentATD(session, ecName,
								operationName, atdRef.getName(), branch);
					}

				} else {

					// Operation exists in the base revision: each development
					// ATD of the operation is either reverted (if unchanged
					// compared to the base revision) or stored with a new ID.

					// Check whether the enclosing ECD was modified in this branch
					boolean ecdChanged = isECDChanged(session, ecName, branch);

					Collection<ATDReference> atdsOfOp = atdStorage
							.getDevelopmentATDsOfOperation(session, ecName,
									operationName, branch, false);

					for (ATDReference atdRef : atdsOfOp) {

						// Does the ecd or the referenced CS have a new ID in
						// this branch ?
						boolean hasChangedParent = ecdChanged;
						// The ECD flag is computed once per call. The configuration set is checked
						// per ATD, and only for an ATD that names one and only when the ECD flag
						// alone does not settle it.
						if (!hasChangedParent
								&& atdRef.getConfigurationSetName() != null) {
							hasChangedParent = isCSChanged(session,
									atdRef.getConfigurationSetName(), branch);
						}

						String atdName = atdRef.getName();
						StorageActivityTemplateDefinition atd = atdStorage
								.getDevelopmentATD(session, ecName,
										operationName, atdName, branch);

						// A child whose ECD or configuration set got a new ID in this branch must
						// not fall back to the base revision. The base copy would still belong to
						// the old parent, so the child is kept and its ID is renewed.
						if (hasChangedParent) {

							// Parent has changed, so we change the
							// ID of the child too.
							atd.setID(UUIDTools.createRandomUUID());
							atdStorage.storeDevelopmentATD(session, atd, branch);

						} else {

							StorageActivityTemplateDefinition baseATD = atdStorage
									.getATDRevision(session, ecName,
											operationName, atdName,
											baseRevision);

							// The base ATD is fetched only for a child whose parents are
							// unchanged. An ATD equal to the base revision is dropped from the
							// branch; any difference keeps it with a fresh ID.
							if (AMTools.areEqual(atd, baseATD)) {
								// remove if it was not changed at all
								atdStorage.revertDevelopmentATD(session, ecName,
										operationName, atdName, branch);
							} else {

								// the child itself was changed, so it gets
								// a new ID
								atd.setID(UUIDTools.createRandomUUID());
								atdStorage.storeDevelopmentATD(session, atd,
										branch);
							}
						}
					}
				}

				// The operation is reverted last, after its ATDs have been reverted or re-stored,
				// so that ATD lookups above still find the development operation.
				getStorage().getOpStorage().revertDevelopmentOperation(session,
						ecName, operationName, branch);

			} finally {
				// give back the connection in any case
				getStorage().unreserveConnection(session);
			}
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public CheckReport simulateUpdateOfDevelopmentOperation(
			SessionToken session, String ecName, String operationName,
			long branch) {

		// Always throws; no simulation is performed and no session is checked.
		throw new UnsupportedOperationException("not yet implemented");
	}

	@Override
	public void outdateOperation(SessionToken session, String ecName,
			String operationName) {
		// Check arguments
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(ecName, "ecName");
		ArgChecks.notNull(operationName, "operationName");

		// Check for unfinished session
		sessionActive(session);

		try {
			// Do the work
			getStorage().reserveConnection(session, false);
			try {
				// The whole outdating step is delegated to the operation storage under a
				// connection reserved for a modifying operation.
				getStorage().getOpStorage().outdateOperation(session, ecName,
						operationName);
			} finally {
				// Give back the connection in any case
				getStorage().unreserveConnection(session);
			}
		} finally {
			sessionFinished(session);
		}
	}
}
