/*
 * Declares the repository calls for executable component descriptions, addressed by the
 * executable-component name. That same name is the first key of operations and ATDs in the sibling
 * managers. Reads come as latest, fixed-revision and development-branch views, and each
 * many-result query has a RemoteIterator twin. BundleImport stores ECDs after identifiers,
 * resources and icons and before operations.
 */
package de.bellero.adept2.core.activityrepository;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.activitymodel.ECDReference;
import de.bellero.adept2.model.activitymodel.ExecutableComponentDescription;
import de.bellero.adept2.model.activitymodel.StorageExecutableComponentDescription;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.util.CheckReport;

import java.util.Collection;
import java.util.List;

/**
 * The part of the activity repository handling the executable component descriptions.
 */
public interface ExecutableComponentDescriptionManager {

	/**
	 * productionOnly narrows the latest references returned.
	 */
	public Collection<ECDReference> getLatestECDReferences(SessionToken session, boolean productionOnly);

	public RemoteIterator<List<ECDReference>> getLatestECDReferencesIterator(SessionToken session, boolean productionOnly);

	public ECDReference getLatestECDReference(SessionToken session, String ecName);

	public ExecutableComponentDescription getLatestECD(SessionToken session, String ecName);

	/**
	 * Returns an ordered List of the revisions of one component.
	 */
	public List<ECDReference> getECDReferenceRevisions(SessionToken session, String ecName);

	public RemoteIterator<List<ECDReference>> getECDReferenceRevisionsIterator(SessionToken session, String ecName);

	/**
	 * Gives every ECD reference at one repository revision, without a name filter.
	 */
	public Collection<ECDReference> getECDReferencesRevision(SessionToken session, long revision);

	public RemoteIterator<List<ECDReference>> getECDReferencesRevisionIterator(SessionToken session, long revision);

	public ExecutableComponentDescription getECDRevision(SessionToken session, String ecName, long revision);

	public Collection<ECDReference> getDevelopmentECDReferences(SessionToken session, long branch);

	public RemoteIterator<List<ECDReference>> getDevelopmentECDReferencesIterator(SessionToken session, long branch);

	public ExecutableComponentDescription getDevelopmentECD(SessionToken session, String ecName, long branch);

	/**
	 * The StorageExecutableComponentDescription carries its own name, so none is passed; writes go
	 * to the given development branch only.
	 */
	public void storeDevelopmentECD(SessionToken session, StorageExecutableComponentDescription ecd, long branch);

	public void revertDevelopmentECD(SessionToken session, String ecName, long branch);

	/**
	 * Returns a CheckReport for one component in the branch instead of changing it.
	 */
	public CheckReport simulateUpdateOfDevelopmentECD(SessionToken session, String ecName, long branch);

	/**
	 * Takes no branch, unlike the other writing calls.
	 */
	public void outdateECD(SessionToken session, String ecName);
}
