/*
 * Declares the repository calls for identifiers, keyed by UUID. Unlike the other managers, the
 * same Identifier type is both returned and stored, with no storage or changeable variant. Reads
 * come as latest, fixed-revision and development-branch views, each many-result query with a
 * RemoteIterator twin. BundleImport stores identifiers first of all bundle kinds.
 */
package de.bellero.adept2.core.activityrepository;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.activitymodel.Identifier;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.util.CheckReport;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * The part of the activity repository handling the identifiers.
 */
public interface IdentifierManager {

	/**
	 * productionOnly narrows the latest identifiers returned.
	 */
	public Collection<Identifier> getLatestIdentifiers(SessionToken session, boolean productionOnly);

	public RemoteIterator<List<Identifier>> getLatestIdentifiersIterator(SessionToken session, boolean productionOnly);

	public Identifier getLatestIdentifier(SessionToken session, UUID identifierID);

	/**
	 * Returns an ordered List of the revisions of one identifier.
	 */
	public List<Identifier> getIdentifierRevisions(SessionToken session, UUID identifierID);

	public RemoteIterator<List<Identifier>> getIdentifierRevisionsIterator(SessionToken session, UUID identifierID);

	/**
	 * Gives every identifier at one repository revision.
	 */
	public Collection<Identifier> getIdentifiersRevision(SessionToken session, long revision);

	public RemoteIterator<List<Identifier>> getIdentifiersRevisionIterator(SessionToken session, long revision);

	public Identifier getIdentifierRevision(SessionToken session, UUID identifierID, long revision);

	public Collection<Identifier> getDevelopmentIdentifiers(SessionToken session, long branch);

	public RemoteIterator<List<Identifier>> getDevelopmentIdentifiersIterator(SessionToken session, long branch);

	public Identifier getDevelopmentIdentifier(SessionToken session, UUID identifierID, long branch);

	/**
	 * BundleImport passes the deserialised Identifier straight in.
	 */
	public void storeDevelopmentIdentifier(SessionToken session, Identifier identifier, long branch);

	public void revertDevelopmentIdentifier(SessionToken session, UUID identifierID, long branch);

	public CheckReport simulateUpdateOfDevelopmentIdentifier(SessionToken session, UUID identifierID, long branch);

	/**
	 * Takes no branch, unlike the other writing calls.
	 */
	public void outdateIdentifier(SessionToken session, UUID identifierID);
}
