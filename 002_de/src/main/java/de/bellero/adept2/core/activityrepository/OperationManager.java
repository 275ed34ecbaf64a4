/*
 * Declares the repository calls for operations, each addressed by executable-component name plus
 * operation name, and listed per executable component. Reads return Operation or
 * OperationReference, while the branch store takes a StorageOperation. Views are latest,
 * fixed-revision and development-branch; each many-result query has a RemoteIterator twin.
 * BundleImport stores operations after ECDs and before configuration sets and ATDs.
 */
package de.bellero.adept2.core.activityrepository;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.activitymodel.Operation;
import de.bellero.adept2.model.activitymodel.OperationReference;
import de.bellero.adept2.model.activitymodel.StorageOperation;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.util.CheckReport;

import java.util.Collection;
import java.util.List;

/**
 * The part of the activity repository handling the operations of the executable components.
 */
public interface OperationManager {

	/**
	 * Lists the latest operations of one component; productionOnly narrows them.
	 */
	public Collection<OperationReference> getLatestOperationReferencesOfECD(SessionToken session, String ecName, boolean productionOnly);

	public RemoteIterator<List<OperationReference>> getLatestOperationReferencesOfECDIterator(SessionToken session, String ecName, boolean productionOnly);

	/**
	 * Needs both names to select a single operation reference.
	 */
	public OperationReference getLatestOperationReference(SessionToken session, String ecName, String operationName);

	public Operation getLatestOperation(SessionToken session, String ecName, String operationName);

	/**
	 * Returns an ordered List of the revisions of one operation.
	 */
	public List<OperationReference> getOperationReferenceRevisions(SessionToken session, String ecName, String operationName);

	public RemoteIterator<List<OperationReference>> getOperationReferenceRevisionsIterator(SessionToken session, String ecName, String operationName);

	/**
	 * Gives the operations of one component as they stood at a repository revision.
	 */
	public Collection<OperationReference> getOperationReferencesRevisionOfECD(SessionToken session, String ecName, long revision);

	public RemoteIterator<List<OperationReference>> getOperationReferencesRevisionOfECDIterator(SessionToken session, String ecName, long revision);

	public Operation getOperationRevision(SessionToken session, String ecName, String operationName, long revision);

	/**
	 * branch is a development branch number from the revision manager.
	 */
	public Collection<OperationReference> getDevelopmentOperationReferencesOfECD(SessionToken session, String ecName, long branch);

	public RemoteIterator<List<OperationReference>> getDevelopmentOperationReferencesOfECDIterator(SessionToken session, String ecName, long branch);

	public Operation getDevelopmentOperation(SessionToken session, String ecName, String operationName, long branch);

	/**
	 * The StorageOperation carries its own names, so none are passed separately.
	 */
	public void storeDevelopmentOperation(SessionToken session, StorageOperation operation, long branch);

	public void revertDevelopmentOperation(SessionToken session, String ecName, String operationName, long branch);

	/**
	 * Returns a CheckReport for one operation in the branch instead of changing it.
	 */
	public CheckReport simulateUpdateOfDevelopmentOperation(SessionToken session, String ecName, String operationName, long branch);

	/**
	 * Takes no branch, unlike the other writing calls.
	 */
	public void outdateOperation(SessionToken session, String ecName, String operationName);
}
