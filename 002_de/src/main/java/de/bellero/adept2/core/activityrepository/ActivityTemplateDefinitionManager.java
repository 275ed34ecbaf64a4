/*
 * Declares the repository calls for activity template definitions, addressed either by a UUID or
 * by the triple of executable-component name, operation name and ATD name. The calls come in three
 * views: the latest state, a fixed revision number, and a development branch number. Only the
 * development view has the calls that change or check entries (store, import, revert, simulate).
 * Every call takes the session token first. Queries that yield many references come in pairs: one
 * returns the whole collection or list, the other a RemoteIterator that hands out a sequence of
 * lists.
 */
package de.bellero.adept2.core.activityrepository;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.activitymodel.ATDReference;
import de.bellero.adept2.model.activitymodel.ActivityTemplateDefinition;
import de.bellero.adept2.model.activitymodel.StorageActivityTemplateDefinition;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.util.CheckReport;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * The part of the activity repository handling the activity template definitions.
 */
public interface ActivityTemplateDefinitionManager {

	/**
	 * Looks an ATD up by its UUID alone, unlike the name-triple lookups below.
	 */
	public ATDReference getATDReference(SessionToken session, UUID atID);

	/**
	 * productionOnly narrows the latest references of one operation; the variants below group by
	 * configuration set name instead.
	 */
	public Collection<ATDReference> getLatestATDReferencesOfOperation(SessionToken session, String ecName, String operationName, boolean productionOnly);

	public RemoteIterator<List<ATDReference>> getLatestATDReferencesOfOperationIterator(SessionToken session, String ecName, String operationName, boolean productionOnly);

	public Collection<ATDReference> getLatestATDReferencesOfCS(SessionToken session, String csName, boolean productionOnly);

	public RemoteIterator<List<ATDReference>> getLatestATDReferencesOfCSIterator(SessionToken session, String csName, boolean productionOnly);

	/**
	 * Needs all three names; a single reference comes back, so there is no iterator twin.
	 */
	public ATDReference getLatestATDReference(SessionToken session, String ecName, String operationName, String atdName);

	public ActivityTemplateDefinition getLatestATD(SessionToken session, String ecName, String operationName, String atdName);

	/**
	 * Returns an ordered List rather than a Collection, since it holds the revisions of one named
	 * ATD.
	 */
	public List<ATDReference> getATDReferenceRevisions(SessionToken session, String ecName, String operationName, String atdName);

	public RemoteIterator<List<ATDReference>> getATDReferenceRevisionsIterator(SessionToken session, String ecName, String operationName, String atdName);

	/**
	 * The revision is a number valid across the whole repository, not per ATD, so one number
	 * selects the state of every ATD of the operation.
	 */
	public Collection<ATDReference> getATDReferencesRevisionOfOperation(SessionToken session, String ecName, String operationName, long revision);

	public RemoteIterator<List<ATDReference>> getATDReferencesRevisionOfOperationIterator(SessionToken session, String ecName, String operationName, long revision);

	public Collection<ATDReference> getATDReferencesRevisionOfCS(SessionToken session, String csName, long revision);

	public RemoteIterator<List<ATDReference>> getATDReferencesRevisionOfCSIterator(SessionToken session, String csName, long revision);

	public ActivityTemplateDefinition getATDRevision(SessionToken session, String ecName, String operationName, String atdName, long revision);

	/**
	 * branch is a development branch number as handed out by the revision manager.
	 */
	public Collection<ATDReference> getDevelopmentATDReferencesOfOperation(SessionToken session, String ecName, String operationName, long branch);

	public RemoteIterator<List<ATDReference>> getDevelopmentATDReferencesOfOperationIterator(SessionToken session, String ecName, String operationName, long branch);

	public Collection<ATDReference> getDevelopmentATDReferencesOfCS(SessionToken session, String csName, long branch);

	public RemoteIterator<List<ATDReference>> getDevelopmentATDReferencesOfCSIterator(SessionToken session, String csName, long branch);

	public ActivityTemplateDefinition getDevelopmentATD(SessionToken session, String ecName, String operationName, String atdName, long branch);

	public void storeDevelopmentATD(SessionToken session, StorageActivityTemplateDefinition atd, long branch);

	/**
	 * BundleImport stores ATDs through this call, not storeDevelopmentATD, while every other kind
	 * of bundle entry goes through its store method.
	 */
	public void importDevelopmentATD(SessionToken session, StorageActivityTemplateDefinition atd, long branch);

	public void revertDevelopmentATD(SessionToken session, String ecName, String operationName, String atdName, long branch);

	/**
	 * Returns a CheckReport for one ATD in the branch; the void store and revert calls report
	 * nothing back.
	 */
	public CheckReport simulateUpdateOfDevelopmentATD(SessionToken session, String ecName, String operationName, String atdName, long branch);

	/**
	 * Takes neither a branch nor a revision, unlike the other writing calls.
	 */
	public void outdateATD(SessionToken session, String ecName, String operationName, String atdName);
}
