package de.bellero.adept2.core.orgmodelmanager.extension.filero;

import de.bellero.adept2.core.orgmodelmanager.defaultimplementation.DefaultOrgModelManager;
import de.bellero.adept2.core.orgmodelmanager.extension.AbstractSyncService;

/**
 * This service is only responsible for synchronising org model principals with data from FILERO.
 *
 */
public class FileroSyncService extends AbstractSyncService<DefaultOrgModelManager> {

  /**
   * Internal attribute for the synchronisation from FILERO for agents, org positions and roles, which saves the most recent update id.
   */
  public static final String ATTR_SYNC_UPDATE_ID = "FILERO_SyncUpdateID";
  /**
   * Sequence id passed to the base service, under which the current synchronisation update id is
   * kept.
   */
  protected static final String SEQID_SYNC_UPDATE_ID = "currentFileroSyncUpdateID";

  protected final FileroExtension fileroExt;
  protected final boolean disableDeleted;

  public FileroSyncService(DefaultOrgModelManager omm, FileroExtension fileroExt, long initDelay, long syncPeriod, boolean disableDeleted) {
    // The service name includes the data source URI, so the extension must have set it before this
    // constructor runs.
    super(omm, omm.getTxManager(), String.format("FILERO %s", fileroExt.getDataSourceUri()), initDelay, syncPeriod, SEQID_SYNC_UPDATE_ID);

    this.fileroExt = fileroExt;
    this.disableDeleted = disableDeleted;
  }

  @Override
  protected Runnable createSyncRunnable() {
    // Each run gets a new runnable sharing this service's settings, including whether deleted
    // entities are disabled instead of removed.
    return new SynchroniseFileroData(this.disableDeleted, this.fileroExt, this, this.service);
  }

}
