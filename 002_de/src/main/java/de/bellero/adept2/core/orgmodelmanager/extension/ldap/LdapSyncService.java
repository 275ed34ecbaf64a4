package de.bellero.adept2.core.orgmodelmanager.extension.ldap;

import java.util.Map;

import de.bellero.adept2.core.orgmodelmanager.defaultimplementation.DefaultOrgModelManager;
import de.bellero.adept2.core.orgmodelmanager.extension.AbstractSyncService;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.util.types.Pair;

/**
 * This service is only responsible for synchronising org model principals with data from an LDAP
 * directory.
 */
public class LdapSyncService extends AbstractSyncService<DefaultOrgModelManager> {

	/**
	 * Sequence id passed to the base service, under which the current synchronisation update id is
	 * kept.
	 */
	protected static final String SEQID_SYNC_UPDATE_ID = "currentLdapSyncUpdateID";

	/**
	 * The settings are fixed at construction, so every run created by this service gets the same
	 * values.
	 */
	protected final LdapExtension ldapExt;
	protected final boolean autoGenOrgPos;
	protected final boolean disableDeleted;
	/**
	 * A null value turns off the synchronisation of org position affiliations. The Boolean tells
	 * whether the attribute holds UIDs rather than DNs.
	 */
	protected final Pair<String, Boolean> orgPosAffSync;
	/**
	 * The map is passed on as it is, so all runnables share this one instance.
	 */
	protected final Map<EntityType, LdapMapping> mappings;
	protected final int pageSize;

	/**
	 * @param omm the org model manager
	 * @param ldapExt the LDAP extension
	 * @param initDelay the delay of the first synchronisation in milliseconds
	 * @param syncPeriod the period of the synchronisation in milliseconds, 0 or less for none
	 * @param autoGenOrgPos whether an org position is created for every agent
	 * @param disableDeleted whether entities that no longer exist in LDAP are disabled (else deleted)
	 * @param orgPosAffSync the attribute that relates agents to org units and whether it holds UIDs
	 *            (else DNs), or <code>null</code> if org position affiliations are not synchronised
	 * @param mappings the LDAP mappings of the entity types
	 * @param pageSize the number of results retrieved per request
	 */
	public LdapSyncService(DefaultOrgModelManager omm, LdapExtension ldapExt, long initDelay, long syncPeriod,
			boolean autoGenOrgPos, boolean disableDeleted, Pair<String, Boolean> orgPosAffSync,
			Map<EntityType, LdapMapping> mappings, int pageSize) {
		// The service name includes the LDAP URL, so the extension must have set it before this
		// constructor runs.
		super(omm, omm.getTxManager(), String.format("LDAP %s", ldapExt.getLdapUrl()), initDelay, syncPeriod,
				SEQID_SYNC_UPDATE_ID);

		this.ldapExt = ldapExt;
		this.autoGenOrgPos = autoGenOrgPos;
		this.disableDeleted = disableDeleted;
		this.orgPosAffSync = orgPosAffSync;
		this.mappings = mappings;
		this.pageSize = pageSize;
	}

	/**
	 * The UID column name is looked up each time a runnable is created, not once in the
	 * constructor.
	 */
	@Override
	protected Runnable createSyncRunnable() {
		// Each run gets a new runnable sharing this service's settings.
		return new SynchroniseLdapData(this.autoGenOrgPos, this.disableDeleted, this.orgPosAffSync, this.mappings,
				this.service.getUidColNameFor(this.ldapExt.getId()), this.pageSize, this.ldapExt, this, this.service);
	}
}
