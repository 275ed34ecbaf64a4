/*
 * Declares the repository calls for configuration sets, each addressed by its name alone. As with
 * the other managers, reads come as latest, fixed-revision and development-branch views, and only
 * the branch view has writing calls. Every call takes the session token first, and each
 * many-result query has a RemoteIterator twin.
 */
package de.bellero.adept2.core.activityrepository;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.activitymodel.CSReference;
import de.bellero.adept2.model.activitymodel.ConfigurationSet;
import de.bellero.adept2.model.activitymodel.StorageConfigurationSet;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.util.CheckReport;

import java.util.Collection;
import java.util.List;

/**
 * The part of the activity repository handling the configuration sets.
 */
public interface ConfigurationSetManager {

	/**
	 * productionOnly narrows which latest references are returned.
	 */
	public Collection<CSReference> getLatestCSReferences(SessionToken session, boolean productionOnly);

	public RemoteIterator<List<CSReference>> getLatestCSReferencesIterator(SessionToken session, boolean productionOnly);

	public CSReference getLatestCSReference(SessionToken session, String csName);

	public ConfigurationSet getLatestCS(SessionToken session, String csName);

	/**
	 * Returns an ordered List of the revisions of one named set.
	 */
	public List<CSReference> getCSReferenceRevisions(SessionToken session, String csName);

	public RemoteIterator<List<CSReference>> getCSReferenceRevisionsIterator(SessionToken session, String csName);

	/**
	 * Gives every configuration set reference at one revision, with no name filter.
	 */
	public Collection<CSReference> getCSReferencesRevision(SessionToken session, long revision);

	public RemoteIterator<List<CSReference>> getCSReferencesRevisionIterator(SessionToken session, long revision);

	public ConfigurationSet getCSRevision(SessionToken session, String csName, long revision);

	public Collection<CSReference> getDevelopmentCSReferences(SessionToken session, long branch);

	public RemoteIterator<List<CSReference>> getDevelopmentCSReferencesIterator(SessionToken session, long branch);

	public ConfigurationSet getDevelopmentCS(SessionToken session, String csName, long branch);

	/**
	 * The StorageConfigurationSet carries its own name, so no csName is passed; BundleImport hands
	 * in the deserialised object as read, after ECDs and operations and before ATDs.
	 */
	public void storeDevelopmentCS(SessionToken session, StorageConfigurationSet cs, long branch);

	public void revertDevelopmentCS(SessionToken session, String csName, long branch);

	public CheckReport simulateUpdateOfDevelopmentCS(SessionToken session, String csName, long branch);

	/**
	 * Takes no branch, unlike the other writing calls.
	 */
	public void outdateCS(SessionToken session, String csName);
}
