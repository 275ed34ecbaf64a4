/*
 * Runs one synchronisation pass that copies LDAP entries into the org model and is meant to run on
 * its own thread through run(). run() first makes sure every entity type has the DN column, with
 * an index, and the LDAP_SyncUpdateID column. Next, addEntities creates or updates entities from
 * paged LDAP searches and stamps each with the run id. addOrgPosAffiliations then links org units
 * to per-agent org positions that createOrgPosForAgent builds. Last, entities whose stamp is older
 * than the run id are disabled or deleted, and removeOrgPosAffiliation drops affiliations not
 * confirmed in this run; the failed-ID sets from the adding steps shield entities that could not
 * be synchronised.
 */
package de.bellero.adept2.core.orgmodelmanager.extension.ldap;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.orgmodelmanager.AttributeMetaData;
import de.bellero.adept2.core.orgmodelmanager.ModelExplorer;
import de.bellero.adept2.core.orgmodelmanager.OrgModelException;
import de.bellero.adept2.core.orgmodelmanager.defaultimplementation.DefaultModelChangeOperations;
import de.bellero.adept2.core.orgmodelmanager.defaultimplementation.DefaultOrgModelManager;
import de.bellero.adept2.core.orgmodelmanager.defaultimplementation.SQLTableNames;
import de.bellero.adept2.core.orgmodelmanager.extension.AbstractSyncService;
import de.bellero.adept2.core.transactionmanager.TxManager;
import de.bellero.adept2.model.orgmodel.CmpOperator;
import de.bellero.adept2.model.orgmodel.DataType;
import de.bellero.adept2.model.orgmodel.Entity;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.model.orgmodel.NavFunction;
import de.bellero.adept2.model.orgmodel.RelationType;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.SerialisablePair;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InvalidNameException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

/**
 * A run of the synchronisation from LDAP.
 *
 */
public class SynchroniseLdapData implements Runnable {

    /**
     * Obtained per concrete class from the org model manager; every message is formatted only
     * after an isLoggable check, so disabled levels cost no String.format call.
     */
    protected final Logger logger;
    /**
     * Supplies the LDAP URL for log messages, the LDAP context for searches, the extension id that
     * attribute mappings are matched against, and the DN lookup used for UID-based members.
     */
    protected final LdapExtension ldapExt;
    /**
     * Only asked for the run id at the start of run(); that id becomes the LDAP_SyncUpdateID stamp
     * written on every entity touched in this run.
     */
    protected final AbstractSyncService<?> syncService;
    /**
     * Source of the sessions, model explorer, change operations and transaction manager used by
     * every step.
     */
    protected final DefaultOrgModelManager omm;
    /**
     * When set, addEntities makes each synchronised agent occupy an org position keyed by the
     * agent alone, created through createOrgPosForAgent with org unit id -1.
     */
    protected final boolean autoGenOrgPos;
    /**
     * Decides whether run() sets enabled to 0 on obsolete entities or calls deleteEntity on them.
     */
    protected final boolean disableDeleted;
    /**
     * First element is the member attribute read from org unit entries (null means it is detected
     * from objectClass), second says whether its values are UIDs that must be resolved to DNs; a
     * null pair switches adding and removing affiliations off entirely.
     */
    protected final Pair<String, Boolean> orgPosAffSync;
    /**
     * Only entity types with an entry here are searched in LDAP; the agent entry is also needed
     * for UID resolution and, through run()'s agentSynced flag, for handling obsolete agents and
     * org positions.
     */
    protected final Map<EntityType, LdapMapping> mappings;
    /**
     * Page size sent with every PagedResultsControl in addEntities.
     */
    protected final int pageSize;
    /**
     * Name of the org model column that stores an entity's LDAP DN. It matches LDAP entries to
     * existing entities and, for org positions, holds the generated position key.
     */
    protected final String ATTR_DN_NAME;

    /**
     * Create a new synchronisation run.
     *
     * @param autoGenOrgPos
     *        {@code true} if for every agent an org position should be created automatically, {@code
     *        false} otherwise
     * @param disableDeleted
     *        {@code true} if entities that do not exist anymore in LDAP should only be disabled in the
     *        org model, {@code false} if they should be deleted
     * @param orgPosAffSync
     *        the name of the attribute containing information about the relation between agents and
     *        organisational units; and whether it contains UIDs; or <code>null</code> if org position
     *        affiliation should not be synchronised
     * @param mappings
     *        the LDAP mappings
     * @param uidColName
     *        the name of the column in the DB which contains LDAP DNs e.g. used to match entities of
     *        the org model with their LDAP counter parts
     * @param pageSize
     *        paging request retrieve results in batches of size pageSize. Results are retrieved until
     *        all results have been returned.
     * @param ldapExt
     *        the LDAP extension
     * @param syncService
     *        the synchronisation service
     * @param omm
     *        the organisational model manager
     */
    protected SynchroniseLdapData(boolean autoGenOrgPos, boolean disableDeleted, Pair<String, Boolean> orgPosAffSync,
            Map<EntityType, LdapMapping> mappings, String uidColName, int pageSize, LdapExtension ldapExt,
            AbstractSyncService<?> syncService, DefaultOrgModelManager omm) {
        this.logger = omm.getClassSpecificJulLogger(this.getClass());
        this.omm = omm;
        this.ldapExt = ldapExt;
        this.syncService = syncService;
        this.autoGenOrgPos = autoGenOrgPos;
        this.disableDeleted = disableDeleted;
        this.orgPosAffSync = orgPosAffSync;
        this.pageSize = pageSize;
        this.mappings = mappings;
        this.ATTR_DN_NAME = uidColName;
    }

    /**
     * Drives the whole run. A DataSourceException, NamingException or SQLException escaping a step
     * ends the run with a SEVERE log. An InterruptedException raised at a checkpoint ends it with
     * a WARNING, and anything already written to the org model stays.
     */
    @Override
    public void run() {
        // A new session is created for each run and passed to every step, so all reads and changes
        // of one pass share it.
        SessionToken session = omm.createSession();
        ModelExplorer exp = omm.getModelExplorer();
        DefaultModelChangeOperations chop = omm.getModelChangeOperations();
        TxManager<SessionToken> txManager = omm.getTxManager();

        // sync ID
        long syncUpdateId = syncService.getRunId(session);

        // start message
        if (this.logger.isLoggable(Level.INFO)) {
            String msg = "Synchronising org model with LDAP at '%s', this is run %,d.";
            msg = String.format(msg, this.ldapExt.getLdapUrl(), syncUpdateId);
            this.logger.info(msg);
        }

        // create missing attributes
        ExtendedConnection con = null;
        Statement stmt = null;
        LdapContext ctx = null;
        try {
            // The schema additions run in their own transaction, which is finished only after
            // every entity type has been checked. An OrgModelException is logged and the run still
            // goes on to the LDAP part; closeTransaction in the finally block is called on both
            // paths.
            con = txManager.startTransaction(session, false);
            try {
                stmt = con.createStatement();
                // Every entity type gets both columns, including types without an LDAP mapping,
                // because the obsolete query and the DN lookups below read them for any type.
                for (EntityType entityType : EntityType.values()) {
                    if (!exp.hasAttribute(session, entityType, this.ATTR_DN_NAME)) {
                        // The DN column is a STRING of length 200 and is indexed right after on
                        // the entity type's table, which the per-entry DN lookups in addEntities
                        // query.
                        chop.addAttribute(session, entityType, this.ATTR_DN_NAME, DataType.STRING, 200);
                        if (this.logger.isLoggable(Level.FINEST)) {
                            String msg = "Added new attribute '%s' to org model for entity type '%s'.";
                            msg = String.format(msg, this.ATTR_DN_NAME, entityType.policyToken());
                            this.logger.finest(msg);
                        }

                        // The index name is built from the entity type's string form, so each type
                        // gets its own index. The index is created only together with a newly
                        // added column, so a later run where the column exists never tries to
                        // create it again.
                        String update = "CREATE INDEX IDX_%s_LDAP_DN ON %s (%s)";
                        update = String.format(update, entityType, SQLTableNames.getTableNameFor(entityType),
                                this.ATTR_DN_NAME);
                        stmt.executeUpdate(update);
                    }
                    // LDAP_SyncUpdateID holds the id of the last run that touched an entity; the
                    // obsolete query further down selects rows whose value is below the current
                    // run id.
                    if (!exp.hasAttribute(session, entityType, "LDAP_SyncUpdateID")) {
                        chop.addAttribute(session, entityType, "LDAP_SyncUpdateID", DataType.INTEGER);
                        if (this.logger.isLoggable(Level.FINEST)) {
                            String msg = "Added new attribute for the synchronisation run ('%s') to org model for entity type '%s'.";
                            msg = String.format(msg, "LDAP_SyncUpdateID", entityType.policyToken());
                            this.logger.finest(msg);
                        }
                    }
                }
                stmt = txManager.close(stmt);
                txManager.finishTransaction(session);
            } catch (OrgModelException ome) {
                String msg = "Cannot create a required column for the LDAP synchronisation. Aborting synchronisation run %,d.";
                msg = String.format(msg, syncUpdateId);
                this.logger.log(Level.SEVERE, msg, ome);
            } finally {
                txManager.closeTransaction(stmt, session);
            }

            // Thread.interrupted() clears the interrupt flag as it tests it. Each checkpoint turns
            // a pending interrupt into an InterruptedException that the catch at the end of run()
            // logs.
            if (Thread.interrupted()) {
                String msg = "LDAP synchronisation was cancelled after synchronising defined attributes but before synchronising entities.";
                throw new InterruptedException(msg);
            }

            // The LDAP context is opened only after the schema step. It is closed explicitly at
            // the end, or in the finally block when the run leaves early.
            ctx = this.ldapExt.getLdapContext();

            // add entities
            Map<EntityType, Set<Long>> failedEntities = this.addEntities(session, ctx, syncUpdateId);

            // add associated organisational units and organisational positions
            boolean agentSynced = failedEntities.containsKey(EntityType.AGENT);
            // addEntities adds a key only for a type whose search loop ran to the end, so
            // agentSynced is true only when an agent mapping exists and userName is imported;
            // otherwise obsolete agents and org positions are left alone below. validAffiliations
            // stays empty when affiliation sync is off or throws here.
            Set<Pair<Long, Long>> validAffiliations = Collections.emptySet();
            if (null != this.orgPosAffSync) {
                try {
                    // Affiliation failures are merged into failedEntities per type, so an org unit
                    // or org position whose affiliation could not be set up is neither deleted nor
                    // disabled below, and it keeps its relations in removeOrgPosAffiliation.
                    Pair<Set<Pair<Long, Long>>, Map<EntityType, Set<Long>>> orgPosAffils = this
                            .addOrgPosAffiliations(session, ctx, syncUpdateId);
                    validAffiliations = orgPosAffils.getFirst();
                    for (Map.Entry<EntityType, Set<Long>> entry : orgPosAffils.getSecond().entrySet()) {
                        Set<Long> failed = entry.getValue();
                        if ((null != failed) && (0 < failed.size())) {
                            Set<Long> combined = failedEntities.get(entry.getKey());
                            if (null == combined) {
                                // If the type has no entry yet, the set from addOrgPosAffiliations
                                // is stored directly; otherwise its IDs are added to the set that
                                // addEntities returned.
                                failedEntities.put(entry.getKey(), failed);
                            } else {
                                combined.addAll(failed);
                            }
                        }
                    }
                } catch (OrgModelException ome) {
                    if (this.logger.isLoggable(Level.WARNING)) {
                        String msg = "Could not add the org position affiliations in LDAP synchronisation run %,d. There will be no new relations between org units and org positions.";
                        msg = String.format(msg, syncUpdateId);
                        this.logger.log(Level.WARNING, msg, ome);
                    }
                }
            }

            // make sure that org units are synced first and as an additional precaution org positions after
            EntityType[] types = EntityType.values();
            // EntityType.values() returns a new array, so swapping only changes the order of
            // processing. Example: with ORG_POSITION at index 1 and ORG_UNIT at index 2, the inner
            // loop finds j=1 < i=2 and swaps them; if ORG_UNIT already comes first, the inner
            // break leaves the array unchanged.
            loop: for (int i = 0; i < types.length; i++) {
                if (EntityType.ORG_UNIT == types[i]) {
                    for (int j = 0; j < types.length; j++) {
                        if (EntityType.ORG_POSITION == types[j]) {
                            if (i > j) {
                                types[i] = EntityType.ORG_POSITION;
                                types[j] = EntityType.ORG_UNIT;
                                break loop;
                            } else {
                                break;
                            }
                        }
                    }
                }
            }

            // delete obsolete (disable)
            for (EntityType entityType : types) {
                // This is checked once per type and again per entity below, so a cancel stops
                // between single deletions.
                if (Thread.interrupted()) {
                    String msg = "LDAP synchronisation was cancelled after adding entities but before synchronising relations.";
                    throw new InterruptedException(msg);
                }

                // A type is handled only if agents were synchronised or it is neither AGENT nor
                // ORG_POSITION, and only if it has a mapping or is ORG_POSITION. Org positions
                // need no mapping here because the generated ones carry the DN column and the run
                // stamp.
                if ((agentSynced || (entityType != EntityType.AGENT && entityType != EntityType.ORG_POSITION))
                        && (this.mappings.containsKey(entityType) || (EntityType.ORG_POSITION == entityType))) {
                    Collection<Entity> obsoleteEntities;
                    try {
                        // Obsolete means the LDAP_SyncUpdateID stamp is below the current run id,
                        // so the entity was not restamped by this run's searches. If the query
                        // fails, nothing of this type is removed in this run.
                        obsoleteEntities = exp.getEntities(session, entityType, "LDAP_SyncUpdateID",
                                CmpOperator.LESS_THAN, syncUpdateId, true);
                    } catch (OrgModelException ome) {
                        obsoleteEntities = Collections.emptySet();
                        if (this.logger.isLoggable(Level.WARNING)) {
                            String msg = "Could not determine obsolete entities of type %s in LDAP synchronisation run %,d. Obsolete entities of this type will not be %s.";
                            msg = String.format(msg, entityType, syncUpdateId,
                                    (this.disableDeleted ? "disabled" : "deleted"));
                            this.logger.log(Level.WARNING, msg, ome);
                        }
                    }
                    // Types without failures have no set, so an empty set stands in for the
                    // contains checks below.
                    Set<Long> failed = failedEntities.get(entityType);
                    if (null == failed) {
                        failed = Collections.emptySet();
                    }
                    for (Entity entity : obsoleteEntities) {
                        if (Thread.interrupted()) {
                            String msg = "LDAP synchronisation was cancelled after adding entities and synchronising relations while deleting/disabling obsolete entities.";
                            throw new InterruptedException(msg);
                        }

                        long entityId = entity.getInteger("id");

                        // An entity whose update or affiliation failed may have missed its new
                        // stamp only because of that failure, so it is kept instead of being
                        // removed for a stale stamp.
                        if (failed.contains(entityId)) {
                            if (this.logger.isLoggable(Level.WARNING)) {
                                String msg = "Not deleting entity ID %,d of type %s since something went wrong when creating/updating this entity or a relation of it.";
                                msg = String.format(msg, entityId, entityType);
                                this.logger.warning(msg);
                            }
                            continue;
                        }

                        // Org positions get extra checks. One with several occupants is kept. One
                        // with exactly one occupant is removed only if its key names both an agent
                        // and an org unit, the agent part matches the occupant by id or DN, and no
                        // org unit affiliation remains. One with no occupant goes straight to
                        // removal.
                        if (EntityType.ORG_POSITION == entityType) {
                            String opUid = entity.getString(this.ATTR_DN_NAME);
                            try {
                                List<Entity> agents = exp.getRelatedEntities(session, entityType, entityId,
                                        RelationType.ORG_POSITION_OCCUPATION, true, false, "id",
                                        this.ATTR_DN_NAME);
                                // The occupant query also loads each agent's DN, which the DN
                                // comparison below needs.
                                if (1 < agents.size()) {
                                    if (this.logger.isLoggable(Level.INFO)) {
                                        String msg = "Not deleting org position (ID: %,d, UID: %s) since there are several agents occupying it.";
                                        msg = String.format(msg, entityId, opUid);
                                        this.logger.info(msg);
                                    }
                                    continue;
                                } else if (1 == agents.size()) {
                                    // parseOpUid splits the stored key into an (id, DN) pair for
                                    // the agent and one for the org unit. A null result or a null
                                    // org unit part is treated as a position not made for an
                                    // affiliation, such as the agent-only key built in
                                    // addEntities, and that position is kept.
                                    Pair<Pair<Long, String>, Pair<Long, String>> pair = LdapTools.parseOpUid(opUid);
                                    if ((null == pair) || (null == pair.getSecond())) {
                                        if (this.logger.isLoggable(Level.INFO)) {
                                            String msg = "Not deleting org position (ID: %,d, UID: %s) since it has not been automatically created for an org position affiliation.";
                                            msg = String.format(msg, entityId, opUid);
                                            this.logger.info(msg);
                                        }
                                        continue;
                                    }

                                    Entity agentEntity = agents.get(0);
                                    Pair<Long, String> agent = pair.getFirst();
                                    long agentId = agentEntity.getInteger("id");
                                    // Either half of the agent pair may be null, to cover the
                                    // id-based and the DN-based key forms. The position is kept
                                    // only when neither the stored id nor the stored DN equals the
                                    // occupant's. Example: agent part (42, null) with occupant id
                                    // 42 passes on the id alone.
                                    if (((null == agent.getFirst()) || (agent.getFirst().longValue() != agentId))
                                            && ((null == agent.getSecond())
                                                    || (!agent.getSecond().equals(agentEntity.get(this.ATTR_DN_NAME))))) {
                                        if (this.logger.isLoggable(Level.INFO)) {
                                            String otherId;
                                            if (null != agent.getFirst()) {
                                                otherId = String.format("ID: %,d", agent.getFirst());
                                            } else {
                                                otherId = String.format("DN: %s", agent.getSecond());
                                            }
                                            String msg = "Not deleting org position (ID: %,d, UID: %s) since it has not been automatically created for the current agent (ID: %,d) but for a different one (%s).";
                                            msg = String.format(msg, entityId, opUid, agentId, otherId);
                                            this.logger.info(msg);
                                        }
                                        continue;
                                    }

                                    // Any remaining affiliation keeps the position.
                                    // removeOrgPosAffiliation runs only after this loop, so an
                                    // affiliation found stale in this run still keeps its position
                                    // until a later run.
                                    List<Entity> orgUnits = exp.getRelatedEntities(session, entityType, entityId,
                                            RelationType.ORG_POSITION_AFFILIATION, false, false, "id",
                                            this.ATTR_DN_NAME);
                                    Pair<Long, String> orgUnit = pair.getSecond();
                                    if (0 < orgUnits.size()) {
                                        if (this.logger.isLoggable(Level.INFO)) {
                                            String otherId;
                                            if (null != orgUnit.getFirst()) {
                                                otherId = String.format("ID: %,d", orgUnit.getFirst());
                                            } else {
                                                otherId = String.format("DN: %s", orgUnit.getSecond());
                                            }
                                            String msg = "Not deleting org position (ID: %,d, UID: %s) since it has been automatically created for agent (ID: %,d) and org unit (%s) but it still has a relation to %,d org units.";
                                            msg = String.format(msg, entityId, opUid, agentId, otherId, orgUnits.size());
                                            this.logger.info(msg);
                                        }
                                        continue;
                                    }

                                    if (this.logger.isLoggable(Level.INFO)) {
                                        String otherId;
                                        if (null != agent.getFirst()) {
                                            otherId = String.format("ID: %,d", agent.getFirst());
                                        } else {
                                            otherId = String.format("DN: %s", agent.getSecond());
                                        }
                                        String msg = "Deleting automatically generated org position (ID: %,d, UID: %s) since it has no affiliation and only the occupation it has been created for, that is, agent (%s).";
                                        msg = String.format(msg, entityId, opUid, otherId);
                                        this.logger.info(msg);
                                    }
                                }
                            } catch (OrgModelException ome) {
                                if (this.logger.isLoggable(Level.WARNING)) {
                                    String msg = "The org position ID %,d cannot be deleted since the amount of agents occupying it cannot be determined.";
                                    msg = String.format(msg, entityId);
                                    this.logger.log(Level.WARNING, msg, ome);
                                }
                                continue;
                            } catch (DataSourceException dse) {
                                if (this.logger.isLoggable(Level.WARNING)) {
                                    String msg = "The org position ID %,d cannot be deleted since the amount of agents occupying it cannot be determined.";
                                    msg = String.format(msg, entityId);
                                    this.logger.log(Level.WARNING, msg, dse);
                                }
                                continue;
                            } catch (RuntimeException re) {
                                if (this.logger.isLoggable(Level.WARNING)) {
                                    String msg = "The org position ID %,d cannot be deleted since the amount of agents occupying it cannot be determined.";
                                    msg = String.format(msg, entityId);
                                    this.logger.log(Level.WARNING, msg, re);
                                }
                                continue;
                            }
                        }

                        // In disable mode the entity is disabled instead of deleted. The continue
                        // skips the delete path entirely.
                        if (this.disableDeleted) {
                            if (this.logger.isLoggable(Level.INFO)) {
                                String msg = "Disabling entity ID %,d of type %s.";
                                msg = String.format(msg, entityId, entityType);
                                this.logger.info(msg);
                            }

                            try {
                                // A new Entity that carries only the id and enabled=0 is sent, not
                                // the loaded entity with its other columns.
                                Entity updateEntity = new Entity(entity.getType(), entityId);
                                updateEntity.setInteger("enabled", 0L);
                                chop.updateEntity(session, updateEntity);
                            } catch (OrgModelException ome) {
                                String msg = "The entity ID %,d of type %s could not be synchronised to/disabled in the OrgModel.";
                                msg = String.format(msg, entityId, entityType);
                                this.logger.log(Level.WARNING, msg, ome);
                            } catch (DataSourceException dse) {
                                String msg = "The entity ID %,d of type %s could not be synchronised to/disabled in the OrgModel.";
                                msg = String.format(msg, entityId, entityType);
                                this.logger.log(Level.WARNING, msg, dse);
                            } catch (RuntimeException re) {
                                String msg = "The entity ID %,d of type %s could not be synchronised to/disabled in the OrgModel.";
                                msg = String.format(msg, entityId, entityType);
                                this.logger.log(Level.WARNING, msg, re);
                            }

                            // Without this continue, a disabled entity would fall through into the
                            // delete path below.
                            continue;
                        }

                        if (this.logger.isLoggable(Level.INFO)) {
                            String msg = "Deleting entity ID %,d of type %s.";
                            msg = String.format(msg, entityId, entityType);
                            this.logger.info(msg);
                        }

                        try {
                            // Errors are logged per entity and the loop goes on with the next
                            // obsolete entity of the same type.
                            chop.deleteEntity(session, entityType, entityId);
                        } catch (OrgModelException ome) {
                            String msg = "The entity ID %,d of type %s could not be synchronised to/deleted in the OrgModel.";
                            msg = String.format(msg, entityId, entityType);
                            this.logger.log(Level.WARNING, msg, ome);
                        } catch (DataSourceException dse) {
                            String msg = "The entity ID %,d of type %s could not be synchronised to/deleted in the OrgModel.";
                            msg = String.format(msg, entityId, entityType);
                            this.logger.log(Level.WARNING, msg, dse);
                        } catch (RuntimeException re) {
                            String msg = "The entity ID %,d of type %s could not be synchronised to/deleted in the OrgModel.";
                            msg = String.format(msg, entityId, entityType);
                            this.logger.log(Level.WARNING, msg, re);
                        }
                    }
                }
            }

            // delete obsolete (disable) relations between org position and org units
            if (null != this.orgPosAffSync) {
                // Stale affiliations are removed only after obsolete entities have been handled;
                // the failed sets decide which org units and positions are left untouched.
                try {
                    this.removeOrgPosAffiliation(session, validAffiliations, failedEntities);
                } catch (OrgModelException ome) {
                    if (this.logger.isLoggable(Level.WARNING)) {
                        String msg = "Could not remove org position affiliations in LDAP synchronisation run %,d. No relations between org units and org positions will be removed.";
                        msg = String.format(msg, syncUpdateId);
                        this.logger.log(Level.WARNING, msg, ome);
                    }
                }
            }

            // closing
            ctx.close();
            // Setting the variable to null after the explicit close stops the finally block from
            // closing the context a second time.
            ctx = null;

            // finished message
            if (this.logger.isLoggable(Level.INFO)) {
                String msg = "Synchronising org model with LDAP at '%s', this is run %,d finished.";
                msg = String.format(msg, this.ldapExt.getLdapUrl(), syncUpdateId);
                this.logger.info(msg);
            }
        } catch (InterruptedException ex) {
            // An interrupt from any checkpoint ends up here, and the run stops at that point
            // without undoing earlier changes.
            if (this.logger.isLoggable(Level.WARNING)) {
                String msg = "Synchronising org model with LDAP at '%s' run %,d has been interrupted.";
                msg = String.format(msg, this.ldapExt.getLdapUrl(), syncUpdateId);
                this.logger.warning(msg);
            }
        } catch (DataSourceException ex) {
            String msg = "An error occurred while synchronising.";
            this.logger.log(Level.SEVERE, msg, ex);
        } catch (NamingException ex) {
            String msg = "An error occurred while synchronising.";
            this.logger.log(Level.SEVERE, msg, ex);
        } catch (SQLException ex) {
            String msg = "An error occurred while synchronising.";
            this.logger.log(Level.SEVERE, msg, ex);
        } finally {
            // Closes the context on early exits; an error while closing is ignored so that it
            // cannot replace the exception already logged.
            if (ctx != null) {
                try {
                    ctx.close();
                } catch (NamingException e) {
                }
            }
        }
    }

    /**
     * Searches LDAP for every mapped entity type and creates or updates one org model entity per
     * result, stamping each with syncUpdateId and enabled=1. For each type processed it returns
     * the IDs of existing entities whose update failed. Types without a mapping, and agents
     * without an imported userName, get no entry, which run() reads as not synchronised. Naming
     * errors and interrupts propagate and stop the remaining types.
     */
    protected Map<EntityType, Set<Long>> addEntities(SessionToken session, LdapContext ctx, long syncUpdateId)
            throws DataSourceException, InterruptedException, NamingException {
        Map<EntityType, Set<Long>> ret = new HashMap<EntityType, Set<Long>>(EntityType.values().length);

        ModelExplorer exp = this.omm.getModelExplorer();
        DefaultModelChangeOperations chop = this.omm.getModelChangeOperations();

        if (this.logger.isLoggable(Level.FINE)) {
            String msg = "Synchronising (adding) entities.";
            this.logger.fine(msg);
        }

        // synchronise all entities (that should be retrieved from LDAP)
        for (EntityType entityType : EntityType.values()) {
            // Types without a mapping are neither searched nor given an entry in the returned map.
            if (!this.mappings.containsKey(entityType)) {

                if (this.logger.isLoggable(Level.FINER)) {
                    String msg = "Skipping entity type '%s' when synchronising entities, no mapping is defined.";
                    msg = String.format(msg, entityType.policyToken());
                    this.logger.finer(msg);
                }

                continue;
            }

            // Agents need userName to be an imported attribute, because new LDAP agents are
            // matched against existing agents by user name further down.
            if (entityType == EntityType.AGENT) {
                AttributeMetaData.MetaDataElement agentMeta = exp.getAttributeMetaData(session, entityType)
                        .get("userName");
                if (!agentMeta.isImported()) {
                    String msg = "To synchronise agents a mapping for the 'userName' attribute is required! Skipping agent synchronisation.";
                    this.logger.severe(msg);
                    continue;
                }
            }

            // remove entries that are not to be imported from this extension
            Set<AttributeMetaData.MetaDataElement> filteredMeta = new HashSet<AttributeMetaData.MetaDataElement>();
            // The mapping pair holds the extension id first and the LDAP attribute name second.
            // Only attributes mapped to this extension's id are kept, and their second element is
            // what gets read from each search result.
            AttributeMetaData meta = exp.getAttributeMetaData(session, entityType);
            for (AttributeMetaData.MetaDataElement omAttr : meta) {
                SerialisablePair<String, String> pair = omAttr.getMappedTo();
                if (pair != null) {
                    if (this.ldapExt.getId().equals(pair.getFirst())) {
                        filteredMeta.add(omAttr);
                    } else {

                        if (this.logger.isLoggable(Level.FINEST)) {
                            String msg = "Org model attribute '%s' of entity type '%s' to be imported is mapped to '%s' (attribute '%s') and not to extension '%s'. Skipping synchronising it.";
                            msg = String.format(msg, omAttr.getName(), entityType.policyToken(), pair.getFirst(),
                                    pair.getSecond(), this.ldapExt.getId());
                            this.logger.finest(msg);
                        }

                        continue;
                    }
                } else {

                    if (this.logger.isLoggable(Level.FINEST)) {
                        String msg = "Org model attribute '%s' of entity type '%s' is not to be imported. Skipping synchronising it.";
                        msg = String.format(msg, omAttr.getName(), entityType.policyToken());
                        this.logger.finest(msg);
                    }

                    continue;
                }
            }

            // Collects IDs of existing entities whose update threw; a failed creation cannot be
            // recorded here because no id exists yet.
            Set<Long> failed = new HashSet<Long>();
            LdapMapping mapping = this.mappings.get(entityType);

            // The mapping's search scope and filter are applied under each base name that getRdn
            // returns.
            SearchControls constraints = new SearchControls();
            constraints.setSearchScope(mapping.getSearchScope());

            for (String rdn : mapping.getRdn()) {
                if (Thread.interrupted()) {
                    String msg = "LDAP synchronisation was cancelled while synchronising entities of type '%s'.";
                    msg = String.format(msg, entityType.policyToken());
                    throw new InterruptedException(msg);
                }

                // in batches of size this.pageSize
                byte[] cookie = null;
                try {
                    // Each base name starts with a new paged control that has no cookie; if the
                    // control cannot be built, the search is sent without a new paging request.
                    Control[] controls = new Control[] { new PagedResultsControl(this.pageSize, false) };
                    ctx.setRequestControls(controls);
                } catch (IOException ioe) {
                    if (this.logger.isLoggable(Level.INFO)) {
                        String msg = "Cannot create control for batched LDAP search results. Fetching all results at once.";
                        this.logger.log(Level.INFO, msg, ioe);
                    }
                }
                // Each pass fetches one page. The cookie from the server's response control goes
                // with the next search, and a null cookie in the response ends the loop for this
                // base name.
                do {
                    // The same filter and constraints are sent on every page; only the request
                    // control on the context changes between pages.
                    NamingEnumeration<SearchResult> nodes = ctx.search(rdn, mapping.getFilter(), constraints);

                    try {
                        while (nodes.hasMore()) {
                            if (Thread.interrupted()) {
                                String msg = "LDAP synchronisation was cancelled while synchronising entities of type '%s'.";
                                msg = String.format(msg, entityType.policyToken());
                                throw new InterruptedException(msg);
                            }

                            SearchResult sr = nodes.next();
                            Attributes attrs = sr.getAttributes();

                            // A new Entity per LDAP result holds only the mapped attributes plus
                            // the stamp and enabled flag set below.
                            Entity syncEntity = new Entity(entityType);

                            if (this.logger.isLoggable(Level.FINER)) {
                                String msg = "Synchronising object '%s' of entity type '%s'.";
                                msg = String.format(msg, sr.getNameInNamespace(), entityType.policyToken());
                                this.logger.finer(msg);
                            }

                            for (AttributeMetaData.MetaDataElement omAttr : filteredMeta) {
                                String omName = omAttr.getName();
                                DataType dataType = omAttr.getDataType();
                                String ldapName = omAttr.getMappedTo().getSecond();
                                // Only the first value of a multi-valued LDAP attribute is taken.
                                // A missing attribute or value gives null, and that null is still
                                // set on the entity instead of being skipped.
                                Attribute attribute = attrs.get(ldapName);
                                Object ldapValue = null;
                                if (attribute != null) {
                                    ldapValue = attribute.get();
                                }
                                String ldapValueString = null;
                                if (ldapValue != null) {
                                    ldapValueString = ldapValue.toString();
                                }
                                switch (dataType) {
                                    case STRING:
                                        syncEntity.setString(omName, ldapValueString);
                                        break;
                                    // INTEGER values are parsed from the string form. Example:
                                    // '42' becomes 42L, while '4x' is logged as SEVERE and stored
                                    // as null, so one bad value does not stop the entity from
                                    // being synchronised.
                                    case INTEGER:
                                        Long integer = null;
                                        if (ldapValueString != null) {
                                            try {
                                                integer = Long.valueOf(ldapValueString);
                                            } catch (NumberFormatException ex) {
                                                String msg = "The LDAP node '%s' has the value '%s' in its attribute '%s' which cannot be mapped to INTEGER.";
                                                msg = String.format(msg, sr.getNameInNamespace(), ldapValueString,
                                                        ldapName);
                                                this.logger.severe(msg);
                                            }
                                        }

                                        if (null == integer) {
                                            syncEntity.setNull(omName);
                                        } else {
                                            syncEntity.setInteger(omName, integer);
                                        }
                                        break;
                                    // Other data types throw IllegalArgumentException. No catch in
                                    // addEntities or run() handles it, so it leaves the run.
                                    case NULL:
                                        throw new IllegalArgumentException("NULL as data type not allowed here");
                                    default:
                                        throw new IllegalArgumentException("data type " + dataType
                                                + " not yet implemented");
                                }

                                if (this.logger.isLoggable(Level.FINEST)) {
                                    String msg = "Set value '%s' of attribute '%s' of org model object of entity type '%s' from LDAP object '%s'.";
                                    msg = String.format(msg, ldapValueString, omAttr.getName(), entityType.policyToken(),
                                            sr.getNameInNamespace());
                                    this.logger.finest(msg);
                                }

                            }

                            // The run stamp and enabled=1 are set on every result, so an entity
                            // seen again is enabled again and no longer counts as obsolete in this
                            // run.
                            syncEntity.setInteger("LDAP_SyncUpdateID", syncUpdateId);
                            syncEntity.setInteger("enabled", 1L);

                            // only add (create) entity if this is a new DN not used before
                            List<Entity> result;
                            try {
                                // Existing entities are found by their stored DN. A failed lookup
                                // is treated as not found, which leads to an attempt to create the
                                // entity.
                                result = exp.getEntities(session, entityType, this.ATTR_DN_NAME, CmpOperator.EQUAL,
                                        sr.getNameInNamespace(), false, "id", this.ATTR_DN_NAME);
                            } catch (OrgModelException ome) {
                                result = Collections.emptyList();
                                if (this.logger.isLoggable(Level.WARNING)) {
                                    String msg = "Could not determine an entity of type %s with the DN '%s' (column '%s') in LDAP synchronisation run %,d. Expecting the entity to not exist. However, there may be consecutive problems if it does exist.";
                                    msg = String.format(msg, entityType, sr.getNameInNamespace(), this.ATTR_DN_NAME,
                                            syncUpdateId);
                                    this.logger.log(Level.WARNING, msg, ome);
                                }
                            }

                            long entityID;
                            // If several rows share the DN, only the first match is updated.
                            if (!result.isEmpty()) {
                                // entity already exists
                                boolean create = false;
                                entityID = result.get(0).getInteger("id");

                                // The update sends the mapped values, the stamp and the enabled
                                // flag under the existing id, with create false.
                                if (syncEntity.getAttributeCount() > 0) {
                                    syncEntity.setInteger("id", entityID);

                                    if (this.logger.isLoggable(Level.FINE)) {
                                        String msg = "Updating org model entity with id '%s' of type '%s' from LDAP object '%s'.";
                                        msg = String.format(msg, entityID, entityType.policyToken(),
                                                sr.getNameInNamespace());
                                        this.logger.fine(msg);
                                    }

                                    try {
                                        chop.createOrUpdateEntity(session, syncEntity, create, true);
                                    } catch (OrgModelException ome) {
                                        String msg = "The LDAP entity '%s' could not be synchronised to/updated in the OrgModel.";
                                        msg = String.format(msg, sr.getNameInNamespace());
                                        this.logger.log(Level.WARNING, msg, ome);
                                        failed.add(entityID);
                                        continue;
                                    } catch (DataSourceException dse) {
                                        String msg = "The LDAP entity '%s' could not be synchronised to/updated in the OrgModel.";
                                        msg = String.format(msg, sr.getNameInNamespace());
                                        this.logger.log(Level.WARNING, msg, dse);
                                        failed.add(entityID);
                                        continue;
                                    } catch (RuntimeException re) {
                                        String msg = "The LDAP entity '%s' could not be synchronised to/updated in the OrgModel.";
                                        msg = String.format(msg, sr.getNameInNamespace());
                                        this.logger.log(Level.WARNING, msg, re);
                                        failed.add(entityID);
                                        continue;
                                    }
                                }
                            } else {
                                // entity is created
                                boolean create = true;

                                // New entities store their DN so that later runs find them through
                                // the DN lookup above.
                                syncEntity.setString(this.ATTR_DN_NAME, sr.getNameInNamespace());

                                // from now on, create (true) for agents may update (see below)
                                if (entityType == EntityType.AGENT) {
                                    // A user name counts as set only when the mapped LDAP
                                    // attribute delivered a non-null value in this result.
                                    if (syncEntity.containsAttribute("userName")
                                            && (null != syncEntity.getString("userName"))) {
                                        String userName = syncEntity.getString("userName");

                                        try {
                                            result = exp.getEntities(session, entityType, "userName",
                                                    CmpOperator.EQUAL, userName, false, "id",
                                                    this.ATTR_DN_NAME);
                                        } catch (OrgModelException ome) {
                                            result = Collections.emptyList();
                                            if (this.logger.isLoggable(Level.WARNING)) {
                                                String msg = "Could not determine an agent with userName '%s' for DN '%s' in LDAP synchronisation run %,d. Expecting the agent to not exist. However, there may be consecutive problems if it does exist.";
                                                msg = String.format(msg, userName, sr.getNameInNamespace(), syncUpdateId);
                                                this.logger.log(Level.WARNING, msg, ome);
                                            }
                                        }
                                        // An agent with the same user name but no DN was not
                                        // created from LDAP, so it is left alone and this entry is
                                        // skipped without creating anything. An agent that has a
                                        // DN is taken over: its id goes on syncEntity, its DN is
                                        // replaced by this entry's DN, and create becomes false.
                                        if (!result.isEmpty()) {
                                            // agent with such an user name exists already
                                            Entity existingAgent = result.get(0);
                                            if (null == existingAgent.get(this.ATTR_DN_NAME)) {
                                                if (this.logger.isLoggable(Level.WARNING)) {
                                                    String msg = "The user name '%s' is already used for an agent that does not stem from LDAP. "
                                                            + "If the LDAP synchronisation should from now on synchronise this agent, "
                                                            + "just set its attribute '%s' to an arbitrary value. "
                                                            + "Then it will be updated in the next LDAP synchronisation.";
                                                    msg = String.format(msg, userName, this.ATTR_DN_NAME);
                                                    this.logger.warning(msg);
                                                }
                                                continue;
                                            }
                                            syncEntity.setString(this.ATTR_DN_NAME, sr.getNameInNamespace());
                                            long entityID1 = result.get(0).getInteger("id");
                                            syncEntity.setInteger("id", entityID1);
                                            create = false;
                                        }
                                    } else {
                                        // user name is not set from LDAP, use the DN and then DN_0, DN_1, ...
                                        // until an unused name is found
                                        String userName;
                                        // Artificial names start at i=-1, which tries the bare DN,
                                        // then DN_0, DN_1 and so on. Example: if the DN and DN_0
                                        // are taken, the third pass tries DN_1 and, if it is
                                        // unused, the loop ends. A failed lookup counts as unused.
                                        int i = -1;
                                        boolean nameExists;
                                        do {
                                            if (-1 == i) {
                                                userName = sr.getNameInNamespace();
                                                i++;
                                            } else {
                                                userName = String.format("%s_%d", sr.getNameInNamespace(), i++);
                                            }
                                            try {
                                                result = exp.getEntities(session, EntityType.AGENT,
                                                        "userName", CmpOperator.EQUAL, userName,
                                                        false, "userName");
                                            } catch (OrgModelException ome) {
                                                result = Collections.emptyList();
                                                if (this.logger.isLoggable(Level.WARNING)) {
                                                    String msg = "Could not determine an agent with artificial userName '%s' for DN '%s' in LDAP synchronisation run %,d. Expecting the agent to not exist. However, there may be consecutive problems if it does exist.";
                                                    msg = String.format(msg, userName, sr.getNameInNamespace(),
                                                            syncUpdateId);
                                                    this.logger.log(Level.WARNING, msg, ome);
                                                }
                                            }
                                            // A name counts as taken when the query returns at
                                            // least one agent with it.
                                            nameExists = 0 < result.size();
                                        } while (nameExists);
                                        if (this.logger.isLoggable(Level.WARNING)) {
                                            String msg = "The user name for '%s' is not set and not synchronised from LDAP. I will use the artificial name '%s'. "
                                                    + "If you want to change this name, you will have to do so before first using it for logging on.";
                                            msg = String.format(msg, sr.getNameInNamespace(), userName);
                                            this.logger.warning(msg);
                                        }
                                        syncEntity.setString("userName", userName);
                                    }
                                }

                                if (this.logger.isLoggable(Level.FINER)) {
                                    String msg = "Creating org model entity of type '%s' from LDAP object '%s'.";
                                    msg = String.format(msg, entityType.policyToken(), sr.getNameInNamespace());
                                    this.logger.finer(msg);
                                }
                                try {
                                    // For a taken-over agent, create is false, so the existing
                                    // agent is updated under its id. A failure is logged and the
                                    // entry skipped, but it is not added to failed because no id
                                    // is known.
                                    entityID = chop.createOrUpdateEntity(session, syncEntity, create, true);

                                    if (this.logger.isLoggable(Level.FINE)) {
                                        String msg = "Created org model entity with id '%s' of type '%s' from LDAP object '%s'.";
                                        msg = String.format(msg, entityID, entityType.policyToken(),
                                                sr.getNameInNamespace());
                                        this.logger.fine(msg);
                                    }
                                } catch (OrgModelException ome) {
                                    String msg = "The LDAP entity '%s' could not be synchronised to/created in the OrgModel.";
                                    msg = String.format(msg, sr.getNameInNamespace());
                                    this.logger.log(Level.WARNING, msg, ome);
                                    continue;
                                } catch (DataSourceException dse) {
                                    String msg = "The LDAP entity '%s' could not be synchronised to/created in the OrgModel.";
                                    msg = String.format(msg, sr.getNameInNamespace());
                                    this.logger.log(Level.WARNING, msg, dse);
                                    continue;
                                } catch (RuntimeException re) {
                                    String msg = "The LDAP entity '%s' could not be synchronised to/created in the OrgModel.";
                                    msg = String.format(msg, sr.getNameInNamespace());
                                    this.logger.log(Level.WARNING, msg, re);
                                    continue;
                                }
                            }

                            // automatically create an org position for the agent
                            if (this.autoGenOrgPos && (entityType == EntityType.AGENT)) {
                                String autoOrgPosKey = LdapTools.createOpUid(syncEntity.getInteger("id"));
                                String oldAutoOrgPosKey = LdapTools.createOpUid(sr.getNameInNamespace());
                                try {
                                    this.createOrgPosForAgent(session, autoOrgPosKey, oldAutoOrgPosKey,
                                            syncEntity.getString("userName"), entityID, syncUpdateId,
                                            -1L);
                                } catch (OrgModelException ome) {
                                    if (this.logger.isLoggable(Level.WARNING)) {
                                        String msg = "Could not automatically generate an org position ('%s') for agent '%s' with ID %d in "
                                                + "LDAP synchronisation run %,d. The agent exists, but no corresponding org position. "
                                                + "Try to add it manually or wait for the next synchronisation run.";
                                        msg = String.format(msg, autoOrgPosKey,
                                                syncEntity.getString("userName"), entityID,
                                                syncUpdateId);
                                        this.logger.log(Level.WARNING, msg, ome);
                                    }
                                }
                            }
                        }

                        // Examine the paged results control response
                        Control[] controls = ctx.getResponseControls();
                        // Response controls are read after the page's enumeration is exhausted;
                        // the paged response control carries the cookie for the next page.
                        if (controls != null) {
                            for (int i = 0; i < controls.length; i++) {
                                if (controls[i] instanceof PagedResultsResponseControl) {

                                    PagedResultsResponseControl prrc = (PagedResultsResponseControl) controls[i];
                                    // get the next page cookie and set it for the next search
                                    cookie = prrc.getCookie();

                                    if (cookie != null) {
                                        // request the next page in the next search
                                        try {
                                            // The next request repeats the page size and adds the
                                            // cookie; if it cannot be built, request controls are
                                            // cleared so the next search goes out without paging.
                                            controls = new Control[] { new PagedResultsControl(this.pageSize, cookie,
                                                    false) };
                                            ctx.setRequestControls(controls);
                                        } catch (IOException ioe) {
                                            if (this.logger.isLoggable(Level.INFO)) {
                                                String msg = "Cannot create control for batched LDAP search results. Fetching all results at once.";
                                                this.logger.log(Level.INFO, msg, ioe);
                                            }
                                            ctx.setRequestControls(null);
                                        }
                                    }
                                    break;
                                }
                            }
                        }

                    } finally {
                        // The enumeration is closed even when an interrupt or an error leaves the
                        // page early.
                        nodes.close();
                    }
                } while (cookie != null);
            }
            // The type gets its entry, possibly an empty set, only after all its base names were
            // searched without an exception.
            ret.put(entityType, failed);
        }

        return ret;
    }

    /**
     * For every org unit that has a DN, reads its member list from LDAP and makes each member
     * agent occupy a per-affiliation org position that is affiliated with that unit. Returns the
     * (org unit id, org position id) pairs confirmed in this run, and per type the IDs involved in
     * failures: the org position when one already existed, otherwise the org unit.
     */
    protected Pair<Set<Pair<Long, Long>>, Map<EntityType, Set<Long>>> addOrgPosAffiliations(SessionToken session,
            DirContext ctx, long syncUpdateId) throws DataSourceException, OrgModelException, NamingException,
            InterruptedException, InvalidNameException {
        ModelExplorer exp = this.omm.getModelExplorer();
        DefaultModelChangeOperations chop = this.omm.getModelChangeOperations();

        Set<Pair<Long, Long>> validPairs = new HashSet<Pair<Long, Long>>();
        Map<EntityType, Set<Long>> failedByType = new HashMap<EntityType, Set<Long>>();
        failedByType.put(EntityType.ORG_UNIT, new HashSet<Long>());
        failedByType.put(EntityType.ORG_POSITION, new HashSet<Long>());

        if (this.logger.isLoggable(Level.FINE)) {
            String msg = "Synchronising (adding) org position affiliation, that is the relation between org units and org positions/agents.";
            this.logger.fine(msg);
        }

        // Org units are selected with NOT_EQUAL against null on the DN column; each one's DN is
        // then parsed and used to read its LDAP entry.
        List<Entity> entities = exp.getEntities(session, EntityType.ORG_UNIT, this.ATTR_DN_NAME, CmpOperator.NOT_EQUAL,
                null, true, "id", this.ATTR_DN_NAME);
        for (Entity entity : entities) {
            String orgUnitDn = entity.getString(this.ATTR_DN_NAME);
            long orgUnitId = entity.getInteger("id");

            // An unparsable org unit DN throws InvalidNameException outside the per-agent try.
            // That ends this method and, through run()'s NamingException handler, the run.
            LdapName orgUnitDnName = new LdapName(orgUnitDn);

            // A null list means the org unit entry has no member attribute, and the unit gets no
            // new affiliations.
            List<String> agentDns = this.getRelatedAgentsFor(orgUnitDn, ctx);
            if (null != agentDns) {
                for (String agentDn : agentDns) {
                    if (Thread.interrupted()) {
                        String msg = "LDAP synchronisation was cancelled while synchronising relations of org unit '%s'.";
                        msg = String.format(msg, orgUnitDn);
                        throw new InterruptedException(msg);
                    }

                    Long orgPosId = null;
                    try {

                        // Agents are looked up by the DN column, so members that were not
                        // synchronised as agents are skipped with a warning.
                        List<Entity> agents = exp.getEntities(session, EntityType.AGENT, this.ATTR_DN_NAME,
                                CmpOperator.EQUAL, agentDn, true, "id",
                                "userName");
                        if (agents.size() == 0) {
                            if (this.logger.isLoggable(Level.WARNING)) {
                                String msg = "Could not retrieve agent corresponding to object with DN '%s' for org unit '%s'. "
                                        + "The object is not mapped or not mapped properly. Ignoring agent.";
                                msg = String.format(msg, agentDn, orgUnitDn);
                                this.logger.warning(msg);
                            }
                            continue;
                        }
                        // With duplicate DNs the warning is logged and processing continues with
                        // the first agent returned.
                        if (agents.size() > 1) {
                            if (this.logger.isLoggable(Level.WARNING)) {
                                String msg = "Found more than one agent for the LDAP DN '%s'. "
                                        + "Since this is unique, there must be only one agent. "
                                        + "Probably the synchronisation of the agents has failed.";
                                msg = String.format(msg, agentDn);
                                this.logger.warning(msg);
                            }
                        }
                        LdapName agentDnName = new LdapName(agentDn);

                        long agentId = agents.get(0).getInteger("id");
                        String agentName = agents.get(0).getString("userName");
                        // The position name joins the value of the leftmost RDN of each DN, since
                        // LdapName indexes from the right. Example: org unit 'ou=Sales,dc=example'
                        // and agent 'cn=Jo,ou=People,dc=example' give 'Sales: Jo'.
                        String autoOrgPosName = orgUnitDnName.getRdn(orgUnitDnName.size() - 1).getValue() + ": "
                                + agentDnName.getRdn(agentDnName.size() - 1).getValue();
                        // The key pairs the agent id with the org unit id; the DN-based key form
                        // is passed too, so positions stored under it are still found.
                        String autoOrgPosKey = LdapTools.createOpUid(agentId, orgUnitId);
                        String oldAutoOrgPosKey = LdapTools.createOpUid(agentDn, orgUnitDn);

                        orgPosId = this.createOrgPosForAgent(session, autoOrgPosKey, oldAutoOrgPosKey, autoOrgPosName,
                                agentId, syncUpdateId, orgUnitId);

                        if (this.logger.isLoggable(Level.FINE)) {
                            String msg = "Created org position '%s' (%,d) for as relation between org unit '%s' (%,d) and agent '%s' (%,d, %s).";
                            msg = String.format(msg, autoOrgPosName, orgPosId, orgUnitDn, orgUnitId, agentName, agentId,
                                    agentDn);
                            this.logger.fine(msg);
                        }

                        // The affiliation is added only when missing, and the pair is recorded as
                        // valid in both cases so that removeOrgPosAffiliation keeps it.
                        if (!exp.relationExists(session, RelationType.ORG_POSITION_AFFILIATION, orgUnitId, orgPosId,
                                false)) {
                            chop.addRelation(session, RelationType.ORG_POSITION_AFFILIATION, orgUnitId, orgPosId);

                            if (this.logger.isLoggable(Level.FINER)) {
                                String msg = "Created relation between org unit '%s' (%,d) and new org position '%s' (%,d).";
                                msg = String.format(msg, orgUnitDn, orgUnitId, autoOrgPosName, orgPosId);
                                this.logger.finer(msg);
                            }
                        }
                        validPairs.add(Pair.pair(orgUnitId, orgPosId));
                    } catch (OrgModelException ome) {
                        // orgPosId is still null if the failure happened before
                        // createOrgPosForAgent returned, so the org unit is marked failed; after
                        // that, the position is marked, and run() then leaves it in place.
                        String msg = "Could not add org position affiliations for org unit ID %,d (DN '%s') and agent with DN '%s'.";
                        msg = String.format(msg, orgUnitId, orgUnitDn, agentDn);
                        this.logger.log(Level.WARNING, msg, ome);
                        if (null != orgPosId) {
                            failedByType.get(EntityType.ORG_POSITION).add(orgPosId);
                        } else {
                            failedByType.get(EntityType.ORG_UNIT).add(orgUnitId);
                        }
                    } catch (DataSourceException dse) {
                        String msg = "Could not add org position affiliations for org unit ID %,d (DN '%s') and agent with DN '%s'.";
                        msg = String.format(msg, orgUnitId, orgUnitDn, agentDn);
                        this.logger.log(Level.WARNING, msg, dse);
                        if (null != orgPosId) {
                            failedByType.get(EntityType.ORG_POSITION).add(orgPosId);
                        } else {
                            failedByType.get(EntityType.ORG_UNIT).add(orgUnitId);
                        }
                    } catch (RuntimeException re) {
                        String msg = "Could not add org position affiliations for org unit ID %,d (DN '%s') and agent with DN '%s'.";
                        msg = String.format(msg, orgUnitId, orgUnitDn, agentDn);
                        this.logger.log(Level.WARNING, msg, re);
                        if (null != orgPosId) {
                            failedByType.get(EntityType.ORG_POSITION).add(orgPosId);
                        } else {
                            failedByType.get(EntityType.ORG_UNIT).add(orgUnitId);
                        }
                    }
                }
            }
        }

        return Pair.pair(validPairs, failedByType);
    }

    /**
     * Removes affiliations of DN-bearing org units that this run did not confirm. An org unit in
     * the failed set is skipped as a whole, and a position in the failed set keeps its
     * affiliation; both sets default to empty when run() passed no entry.
     */
    protected void removeOrgPosAffiliation(SessionToken session, Set<Pair<Long, Long>> validAffiliations,
            Map<EntityType, Set<Long>> failedEntities) throws DataSourceException, OrgModelException,
            InterruptedException {
        ModelExplorer exp = this.omm.getModelExplorer();
        DefaultModelChangeOperations chop = this.omm.getModelChangeOperations();

        if (this.logger.isLoggable(Level.FINE)) {
            String msg = "Synchronising (removing) org position affiliation, that is the relation between org units and org positions/agents.";
            this.logger.fine(msg);
        }

        EntityType entType = EntityType.ORG_UNIT;
        // The getOrgPositions navigation function gives both the query for a unit's positions and,
        // through relationType(), the relation that is deleted.
        NavFunction navFunction = NavFunction.getFunction(entType, "getOrgPositions");

        // The same NOT_EQUAL-null selection as in addOrgPosAffiliations picks the org units whose
        // affiliations are checked.
        List<Entity> orgUnits = exp.getEntities(session, entType, this.ATTR_DN_NAME, CmpOperator.NOT_EQUAL, null, true,
                "id");
        Set<Long> failedOus = failedEntities.get(EntityType.ORG_UNIT);
        if (null == failedOus) {
            failedOus = Collections.emptySet();
        }
        Set<Long> failedOps = failedEntities.get(EntityType.ORG_POSITION);
        if (null == failedOps) {
            failedOps = Collections.emptySet();
        }
        for (Entity orgUnit : orgUnits) {
            long orgUnitId = orgUnit.getInteger("id");

            // Problems with a unit's affiliations may have left its valid pairs unrecorded, so
            // none of its relations are touched.
            if (failedOus.contains(orgUnitId)) {
                if (this.logger.isLoggable(Level.INFO)) {
                    String msg = "Not removing any org position affiliations of org unit ID %,d since there have been problems "
                            + "synchronising this org unit its org position affiliations.";
                    msg = String.format(msg, orgUnitId);
                    this.logger.info(msg);
                }
                continue;
            }

            try {
                List<Entity> orgPositions = exp.getRelatedEntities(session, entType, orgUnitId, navFunction, true,
                        "id");

                for (Entity orgPosition : orgPositions) {
                    if (Thread.interrupted()) {
                        String msg = "LDAP synchronisation was cancelled while removing relations for entities of type '%s'.";
                        msg = String.format(msg, entType.policyToken());
                        throw new InterruptedException(msg);
                    }

                    long orgPosId = orgPosition.getInteger("id");

                    // The check relies on Pair equality of (org unit id, org position id).
                    // Example: if the run confirmed (7, 15), the relation from unit 7 to position
                    // 15 stays, while one to position 16 is deleted unless 16 is in the failed
                    // set.
                    if (!validAffiliations.contains(new Pair<Long, Long>(orgUnitId, orgPosId))
                            && !failedOps.contains(orgPosId)) {
                        if (this.logger.isLoggable(Level.INFO)) {
                            String msg = "Deleting org position affiliation between org unit %d and org position %d.";
                            msg = String.format(msg, orgUnitId, orgPosId);
                            this.logger.info(msg);
                        }

                        try {
                            // Deletion errors are logged per relation and the loop moves on to the
                            // next position.
                            chop.deleteRelation(session, navFunction.relationType(), orgUnitId, orgPosId);
                        } catch (OrgModelException ome) {
                            String msg = "Could not remove org position affiliations for org unit ID %,d and org position ID %,d.";
                            msg = String.format(msg, orgUnitId, orgPosId);
                            this.logger.log(Level.WARNING, msg, ome);
                        } catch (DataSourceException dse) {
                            String msg = "Could not remove org position affiliations for org unit ID %,d and org position ID %,d.";
                            msg = String.format(msg, orgUnitId, orgPosId);
                            this.logger.log(Level.WARNING, msg, dse);
                        } catch (RuntimeException re) {
                            String msg = "Could not remove org position affiliations for org unit ID %,d and org position ID %,d.";
                            msg = String.format(msg, orgUnitId, orgPosId);
                            this.logger.log(Level.WARNING, msg, re);
                        }

                    } else {
                        if (this.logger.isLoggable(Level.FINEST)) {
                            String msg = "Not deleting org position affiliation between org unit %d and org position %d since it is still valid.";
                            msg = String.format(msg, orgUnitId, orgPosId);
                            this.logger.finest(msg);
                        }
                    }
                }
            } catch (OrgModelException ome) {
                // A failure for one org unit is logged and the remaining units are still
                // processed; an interrupt is not caught here and leaves the method.
                String msg = "Could not retrieve org positions affiliated to org unit ID %,d.";
                msg = String.format(msg, orgUnitId);
                this.logger.log(Level.WARNING, msg, ome);
            } catch (DataSourceException dse) {
                String msg = "Could not retrieve org positions affiliated to org unit ID %,d.";
                msg = String.format(msg, orgUnitId);
                this.logger.log(Level.WARNING, msg, dse);
            } catch (RuntimeException re) {
                String msg = "Could not retrieve org positions affiliated to org unit ID %,d.";
                msg = String.format(msg, orgUnitId);
                this.logger.log(Level.WARNING, msg, re);
            }
        }
    }

    /*
     * Creates or updates the org position for the agent and makes the agent occupy it. orgUnitId is -1
     * if the org position does not belong to an org unit.
     */
    private long createOrgPosForAgent(SessionToken session, String orgPosDn, String oldOrgPosDn, String orgPosName,
            long agentId, long syncUpdateId, long orgUnitId) throws DataSourceException, OrgModelException {
        ModelExplorer exp = this.omm.getModelExplorer();
        DefaultModelChangeOperations chop = this.omm.getModelChangeOperations();

        // Name and key are set only when a name is given; the stamp and enabled=1 are always set,
        // so a reused position is restamped and enabled again.
        Entity newOrgPos = new Entity(EntityType.ORG_POSITION);
        if (orgPosName != null) {
            newOrgPos.setString("name", orgPosName);
            newOrgPos.setString(this.ATTR_DN_NAME, orgPosDn);
        }
        newOrgPos.setInteger("LDAP_SyncUpdateID", syncUpdateId);
        newOrgPos.setInteger("enabled", 1L);

        Collection<Entity> foundOrgPositions;
        try {
            // The agent's current positions are read together with their key and stamp for the
            // filtering below.
            foundOrgPositions = exp.getRelatedEntities(session, EntityType.AGENT, agentId,
                    RelationType.ORG_POSITION_OCCUPATION, false, false, "id", this.ATTR_DN_NAME,
                    "LDAP_SyncUpdateID");
        } catch (OrgModelException ome) {
            foundOrgPositions = Collections.emptySet();
            if (this.logger.isLoggable(Level.WARNING)) {
                String msg = "Could not determine any org position occupation of agent with ID %d in LDAP synchronisation run %,d. "
                        + "Expecting that no occupation exists. However, there may be consecutive problems if specific ones do exist.";
                msg = String.format(msg, agentId, syncUpdateId);
                this.logger.log(Level.WARNING, msg, ome);
            }
        }
        // keep only the org positions stemming from LDAP that have not yet been synchronised in this run
        Iterator<Entity> iterator = foundOrgPositions.iterator();
        while (iterator.hasNext()) {
            Entity orgPos = iterator.next();
            // Example: for an agent in two org units, the first call creates or updates position A
            // and stamps it with this run, so the second call drops A here and cannot reuse it for
            // the second unit.
            if (!orgPos.isNull(this.ATTR_DN_NAME) && (orgPos.getInteger("LDAP_SyncUpdateID") != syncUpdateId)) {
                continue;
            }
            iterator.remove();
        }

        long orgPosId = -1;
        // First choice is a position whose key equals the new key form or the old one.
        for (Entity foundOrgPos : foundOrgPositions) {
            if (foundOrgPos.getString(this.ATTR_DN_NAME).equals(orgPosDn)
                    || foundOrgPos.getString(this.ATTR_DN_NAME).equals(oldOrgPosDn)) {
                orgPosId = foundOrgPos.getInteger("id");
                break;
            }
        }
        // Otherwise, for an affiliation (orgUnitId >= 0), a remaining LDAP position already
        // affiliated with the same org unit is reused, even though its key matches neither form.
        if ((0 > orgPosId) && (0 <= orgUnitId)) {
            for (Entity foundOrgPos : foundOrgPositions) {
                long foundOrgPosId = foundOrgPos.getInteger("id");

                Collection<Entity> orgUnits;
                try {
                    orgUnits = exp.getRelatedEntities(session, EntityType.ORG_POSITION, foundOrgPosId,
                            RelationType.ORG_POSITION_AFFILIATION, false, false, "id");
                } catch (OrgModelException ome) {
                    orgUnits = Collections.emptySet();
                    if (this.logger.isLoggable(Level.WARNING)) {
                        String msg = "Could not determine any org position affiliation for org position with ID %d in LDAP synchronisation run %,d. "
                                + "Expecting that no affiliation exists. However, there may be consecutive problems if specific ones do exist.";
                        msg = String.format(msg, foundOrgPosId, syncUpdateId);
                        this.logger.log(Level.WARNING, msg, ome);
                    }
                }
                for (Entity orgUnit : orgUnits) {
                    if (orgUnitId == orgUnit.getInteger("id")) {
                        orgPosId = foundOrgPosId;
                        break;
                    }
                }
            }
        }

        // orgPosId still -1 means no match, so a new position is created; otherwise the match is
        // updated under its id with the values set above.
        if (orgPosId < 0) {
            if (this.logger.isLoggable(Level.FINE)) {
                String msg = "Creating dummy org position '%s' for agent %d.";
                msg = String.format(msg, newOrgPos, agentId);
                this.logger.fine(msg);
            }
            orgPosId = chop.createOrUpdateEntity(session, newOrgPos, true, true);
        } else {
            newOrgPos.setInteger("id", orgPosId);
            if (this.logger.isLoggable(Level.FINE)) {
                String msg = "Updating dummy org position '%s' for agent %d.";
                msg = String.format(msg, newOrgPos, agentId);
                this.logger.fine(msg);
            }
            chop.createOrUpdateEntity(session, newOrgPos, false, true);
        }
        try {
            // The occupation is added only if missing. Its failure is logged and the position id
            // is still returned, so the callers treat the position as synchronised.
            if (!exp.relationExists(session, RelationType.ORG_POSITION_OCCUPATION, orgPosId, agentId, false)) {
                if (this.logger.isLoggable(Level.FINE)) {
                    String msg = "Adding org position occupation between agent %d and its newly created dummy org position %d";
                    msg = String.format(msg, agentId, orgPosId);
                    this.logger.fine(msg);
                }
                chop.addRelation(session, RelationType.ORG_POSITION_OCCUPATION, orgPosId, agentId);
            }
        } catch (OrgModelException ome) {
            if (this.logger.isLoggable(Level.WARNING)) {
                String msg = "Could not determine whether an org position occupation between org position with ID %d and agent with ID %d exists "
                        + "or could not create it in LDAP synchronisation run %,d. The org position as well as the agent exist "
                        + "but not the occupation. Try to add it manually.";
                msg = String.format(msg, orgPosId, agentId, syncUpdateId);
                this.logger.log(Level.WARNING, msg, ome);
            }
        }

        return orgPosId;
    }

    /**
     * Reads the org unit's LDAP entry and returns its member values as agent DNs, resolving UID
     * values through getDnForAgentFromLdap; returns null when the entry has no such attribute.
     */
    protected List<String> getRelatedAgentsFor(String sourceDN, DirContext ctx) throws NamingException {
        // retrieve related agent DN from org unit
        String memberAttributeName = this.orgPosAffSync.getFirst();
        boolean isUid = this.orgPosAffSync.getSecond().booleanValue();

        // The attributes come straight from the org unit's entry by its DN, so the member list
        // needs no separate search.
        Attributes attrs = ctx.getAttributes(sourceDN);

        // When no attribute is configured, groupOfUniqueNames implies uniqueMember with DNs, and
        // groupOfNames implies member with DNs. For other classes the name stays null and
        // the lookup below finds no attribute.
        if (memberAttributeName == null) {
            // no member attribute configured: detect it from the object class
            Attribute objectClass = attrs.get("objectClass");
            // Object class values are compared ignoring case.
            if (containsIgnoreCase(objectClass, "groupofuniquenames")) {
                memberAttributeName = "uniqueMember";
                isUid = false;
            } else if (containsIgnoreCase(objectClass, "groupofnames")) {
                memberAttributeName = "member";
                isUid = false;
            }
        }

        List<String> ret = null;
        Attribute memberAttribute = attrs.get(memberAttributeName);
        if (memberAttribute != null) {
            // Values are resolved one at a time, so a UID-based group makes one LDAP lookup per
            // member.
            ret = new ArrayList<String>(memberAttribute.size());
            for (int i = 0; i < memberAttribute.size(); i++) {
                String member = memberAttribute.get(i).toString();
                if (isUid) {
                    member = this.getDnForAgentFromLdap(member);
                }
                ret.add(member);
            }
        }

        return ret;
    }

    /**
     * Checks every value of a multi-valued attribute and skips null values. Example: objectClass
     * values 'top' and 'groupOfNames' match 'groupofnames'.
     */
    private static boolean containsIgnoreCase(Attribute attr, String value) throws NamingException {
        for (int i = 0; i < attr.size(); i++) {
            Object v = attr.get(i);
            if ((null != v) && value.equalsIgnoreCase(v.toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns a member reference into the agent's DN by searching with the LDAP attribute that
     * userName is mapped to, or else the mapping's UID attribute. A missing agent mapping or
     * attribute is reported as NamingException, so it takes the same path as directory errors.
     */
    protected String getDnForAgentFromLdap(String agentRef) throws NamingException {
        try {
            // Each call opens its own session, separate from the session of run().
            SessionToken session = this.omm.createSession();

            EntityType type = EntityType.AGENT;

            AttributeMetaData meta = this.omm.getModelExplorer().getAttributeMetaData(session, type);

            if (!this.mappings.containsKey(type)) {
                String msg = "Determining the DN for agent '%s' requires an appropriate mapping from LDAP to the agent type.";
                msg = String.format(msg, agentRef);
                throw new NamingException(msg);
            }

            LdapMapping mapping = this.mappings.get(type);

            // use the LDAP attribute mapped to the user name, alternatively the UID attribute
            SerialisablePair<String, String> pair = meta.get("userName").getMappedTo();
            String ldapAttr = (pair != null) ? pair.getSecond() : null;
            if (null == ldapAttr) {
                ldapAttr = mapping.getUidAttributeName();
            }

            if (null == ldapAttr) {
                String msg = "Determining the DN for agent '%s' requires either the OM attribute 'userName' to be mapped appropriately to an LDAP attribute "
                        + "or the name of the UID attribute of LDAP needs to be configured (using '%s-%s').";
                msg = String.format(msg, agentRef, type.policyToken(), "UIDAttribute");
                throw new NamingException(msg);
            }

            return this.ldapExt.getDnFromLdap(mapping, ldapAttr, agentRef);
        } catch (DataSourceException dse) {
            // A DataSourceException becomes a NamingException whose message is the original class
            // name followed by its message.
            throw new NamingException(dse.getClass().getName() + ": " + dse.getMessage());
        }
    }

}
