package de.bellero.adept2.core.orgmodelmanager.extension.filero;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.orgmodelmanager.ModelChangeOperations;
import de.bellero.adept2.core.orgmodelmanager.ModelExplorer;
import de.bellero.adept2.core.orgmodelmanager.OrgModelException;
import de.bellero.adept2.core.orgmodelmanager.defaultimplementation.DefaultModelChangeOperations;
import de.bellero.adept2.core.orgmodelmanager.defaultimplementation.DefaultOrgModelManager;
import de.bellero.adept2.core.orgmodelmanager.extension.AbstractSyncService;
import de.bellero.adept2.model.orgmodel.CmpOperator;
import de.bellero.adept2.model.orgmodel.Entity;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.model.orgmodel.RelationType;
import de.bellero.adept2.util.CollectionTools;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.types.Pair;
import de.bellero.filero.datasource.FileroUser;
import de.bellero.filero.datasource.FileroUserGroup;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class implements a helper that enables the synchronisation of the org model with data from a FILERO service.
 *
 */
public class SynchroniseFileroData implements Runnable {

	/**
	 * The name of the column that contains the UID of the synchronised entities.
	 */
	protected final String UID_ATTR_NAME;

	/**
	 * The logger to use.
	 */
	protected final Logger logger;

	/**
	 * If {@code true} deleted users and groups in the FILERO service should be disabled
	 * in the org model instead of being removed.
	 */
	protected final boolean disableDeleted;

	/**
	 * The Org Model Manager extension for FILERO.
	 */
	protected final FileroExtension fileroExt;

	/**
	 * The sync service to use in order to obtain the appropriate run ID.
	 */
	protected final AbstractSyncService<?> syncService;

	/**
	 * The Org Model Manager.
	 */
	protected final DefaultOrgModelManager omm;

	/**
	 * Creates a new instance of this class.
	 *
	 * @param disableDeleted If {@code true} deleted users and groups in the FILERO service should be disabled in the org model instead of being removed.
	 * @param fileroExt The FILERO extension for the Org Model Manager.
	 * @param syncService The sync service to use in order to obtain the appropriate run ID.
	 * @param omm The Org Model Manager.
	 */
	protected SynchroniseFileroData(boolean disableDeleted, FileroExtension fileroExt, AbstractSyncService<?> syncService, DefaultOrgModelManager omm) {
		// The UID column name depends on the extension's ID, so every query and entity here uses
		// the column that belongs to this FILERO extension only.
		this.logger = omm.getClassSpecificJulLogger(this.getClass());
		this.disableDeleted = disableDeleted;
		this.fileroExt = fileroExt;
		this.syncService = syncService;
		this.omm = omm;
		this.UID_ATTR_NAME = omm.getUidColNameFor(fileroExt.getId());
	}

	/**
	 * {@inheritDoc}
	 * <br>
	 * Interruption is checked between the steps (i.e. synchronisation of groups, users, and relations).
	 */
	@Override
	public void run() {
		// One session and one run ID serve all three steps; every entity written in this run is
		// stamped with this ID in "FILERO_SyncUpdateID".
		SessionToken session = omm.createSession();
		long syncUpdateId = syncService.getRunId(session);

		// invalidate FILERO cache
		this.fileroExt.invalidatePrincipalCache(session);

		if(this.logger.isLoggable(Level.INFO)) {
			String msg = "Synchronising org model with FILERO data source '%s', this is run %,d.";
			msg = String.format(msg, this.fileroExt.getDataSourceUri(), syncUpdateId);
			this.logger.info(msg);
		}
		// Order matters: relations need the role IDs from the group step and the org position IDs
		// from the user step, so they come last.
		try {
			// as a first step synchronise roles/groups
			Map<Long, Pair<String, Collection<String>>> groups = synchroniseGroups(session, syncUpdateId);

			// Thread.interrupted() also clears the interrupt flag, so the flag is consumed here
			// and turned into the exception handled below.
			if(Thread.interrupted()) {
				// better stop synchronisation and wait for the next run!
				String msg = "FILERO synchronisation was cancelled after synchronising groups but before synchronising users.";
				throw new InterruptedException(msg);

			} else {
				// as a second step synchronise users/agents
				Map<String, Pair<Long, Long>> agentMap = synchroniseUsers(session, syncUpdateId);

				if(Thread.interrupted()) {
					// better stop synchronisation and wait for the next run!
					String msg = "FILERO synchronisation was cancelled after synchronising groups and agents but but before synchronising relations.";
					throw new InterruptedException(msg);

				} else {
					// as a third step synchronise relations between roles and users
					synchroniseRelations(session, groups, agentMap, syncUpdateId);
				}
			}

		} catch (InterruptedException ex) {
			if(this.logger.isLoggable(Level.WARNING)) {
				String msg = "Synchronising org model with FILERO at '%s' run %,d has been interrupted.";
				msg = String.format(msg, this.fileroExt.getDataSourceUri(), syncUpdateId);
				this.logger.warning(msg);
			}

		} catch (DataSourceException | RuntimeException ex) {
			String msg = "An error occurred while synchronising the org model with FILERO. Synchronisation run %,d aborted.";
			msg = String.format(msg, syncUpdateId);
			this.logger.log(Level.SEVERE, msg, ex);
		}
	}

	/**
	 * Synchronises the org model with the current FILERO groups.
	 *
	 * @param session The session token to use.
	 * @param syncUpdateId The ID of the current run.
	 * @return The synchronised roles, the ID is mapped to the group name and the users that are members of that group according to FILERO.
	 * @throws DataSourceException If the org model cannot be accessed.
	 * @throws OrgModelException If some internal error occurs.
	 */
	protected Map<Long, Pair<String, Collection<String>>> synchroniseGroups(SessionToken session, long syncUpdateId) throws DataSourceException, OrgModelException {
		ModelExplorer exp = omm.getModelExplorer();
		ModelChangeOperations chop = omm.getModelChangeOperations();

		// ----------------------------------------------------------------------------------------------------------------------
		// 1) Fetch all roles from the FILERO namespace of the org model
		// ----------------------------------------------------------------------------------------------------------------------
		String[] attrs = new String[4 + this.fileroExt.roleAttr.length];
		attrs[0] = "id";
		attrs[1] = UID_ATTR_NAME;
		attrs[2] = "FILERO_SyncUpdateID";
		attrs[3] = "enabled";
		System.arraycopy(this.fileroExt.roleAttr, 0, attrs, 4, this.fileroExt.roleAttr.length);

		// Only roles stamped with an earlier run ID are fetched (LESS_THAN), so roles already
		// written in this run are never touched twice. Roles are keyed by UID. Attribute layout is
		// id, UID, run ID, enabled, then roleAttr from index 4, where roleAttr[0] is the name and
		// roleAttr[1] the description.
		Map<String, ? extends Entity> roles = CollectionTools.transformCollToMap(exp.getEntities(session, EntityType.ROLE, "FILERO_SyncUpdateID", CmpOperator.LESS_THAN, syncUpdateId, false, attrs), e -> new Pair<>(e.getString(UID_ATTR_NAME), e));


		// ----------------------------------------------------------------------------------------------------------------------
		// 2) Update or create roles according to FILERO groups
		// ----------------------------------------------------------------------------------------------------------------------
		Collection<? extends FileroUserGroup> groups = this.fileroExt.getAllGroups(session);

		// prepare and return id-to-members map
		Map<Long, Pair<String, Collection<String>>> ret = new HashMap<>(groups.size());
		for(FileroUserGroup group : groups) {
			String groupName = group.getName();
			// The UID links a role to its FILERO group, e.g. group ID 42 gives "Group_42". It must
			// match the UIDs stored by earlier runs, or each role would be recreated.
			String uid = "Group_" + group.getId();

			// Removing matched roles leaves only roles whose group is gone from FILERO. These are
			// disabled or deleted after the loop.
			Entity role = roles.remove(uid);
			if (null != role) {
				long roleId = role.getInteger("id");
				String roleDesc = role.getString(this.fileroExt.roleAttr[1]);
				// Every matched role is returned, changed or not, so the relation step covers all
				// current groups.
				ret.put(roleId, new Pair<>(groupName, group.getMembers()));
				// check whether any attributes have changed
				boolean update = false;
				// A null description in FILERO clears a stored one. Otherwise the text is compared
				// and copied only when it differs, so unchanged roles cause no write.
				if (null == group.getDescription()) {
					if (null != roleDesc) {
						role.setNull(this.fileroExt.roleAttr[1]);
						update = true;
					}
				} else if(!group.getDescription().equals(roleDesc)) {
					role.setString(this.fileroExt.roleAttr[1], group.getDescription());
					update = true;
				}
				// A role that was disabled because its group had vanished is enabled again once
				// the group is back.
				if(0L >= role.getInteger("enabled")) {
					role.setInteger("enabled", 1L);
					update = true;
				}

				if(update) {
					// The run stamp is written only together with a real change; unchanged roles
					// keep their older stamp.
					role.setInteger("FILERO_SyncUpdateID", syncUpdateId);
					// The UID is marked as ignored while this code writes the role, and unmarked
					// in finally even when the update fails, so no UID stays ignored.
					this.fileroExt.ignoreUpdate(uid);
					// update role in org model
					try {
						chop.updateEntity(session, role);
					} catch (OrgModelException ome) {
						if (this.logger.isLoggable(Level.WARNING)) {
							String msg = "The role '%s' with ID %d could not be updated in the org model in synchronisation run %,d. The role remains unchanged and may be changed in the next run.";
							msg = String.format(msg, groupName, role.getInteger("id"), syncUpdateId);
							this.logger.log(Level.WARNING, msg, ome);
						}
					} finally {
						this.fileroExt.unignoreUpdate(uid);
					}
				}

			} else {
				// create new role in org model
				role = new Entity(EntityType.ROLE, 3);
				role.setInteger("FILERO_SyncUpdateID", syncUpdateId);
				role.setString(this.fileroExt.roleAttr[0], groupName);
				role.setString(UID_ATTR_NAME, uid);
				if (null != group.getDescription()) {
					role.setString(this.fileroExt.roleAttr[1], group.getDescription());
				}

				try {
					// The role joins the returned map only if creation succeeds; otherwise its
					// members get no relations in this run.
					long roleId = chop.createEntity(session, role);
					ret.put(roleId, new Pair<>(groupName, group.getMembers()));
				} catch (OrgModelException ome) {
					if (this.logger.isLoggable(Level.WARNING)) {
						String msg = "The role '%s' with ID %d could not be created in the org model in synchronisation run %,d. The role may be created in the next run.";
						msg = String.format(msg, groupName, role.getInteger("id"), syncUpdateId);
						this.logger.log(Level.WARNING, msg, ome);
					}
				}
			}
		}

		// synchronisation of roles mapped to FILERO groups finished, now delete/disable remaining ones
		for (Entry<String, ? extends Entity> entry : roles.entrySet()) {
			Entity role = entry.getValue();
			String groupName = role.getString(this.fileroExt.roleAttr[0]);
			// Roles that are already disabled are skipped, so with disableDeleted each vanished
			// group is written only once.
			if (0L < role.getInteger("enabled")) {
				long roleId = role.getInteger("id");
				try {
					if (this.disableDeleted) {
						role.setInteger("enabled", 0L);
						String uid = role.getString(UID_ATTR_NAME);
						// Same ignore/unignore pairing as for updates, with unignore in finally.
						this.fileroExt.ignoreUpdate(uid);
						try {
							chop.updateEntity(session, role);
						} finally {
							this.fileroExt.unignoreUpdate(uid);
						}
					} else {
						chop.deleteEntity(session, EntityType.ROLE, roleId);
					}
				} catch (OrgModelException ome) {
					if (this.logger.isLoggable(Level.WARNING)) {
						// Argument positions: 1 name, 2 ID, 3 run ID, 4 "disabled"/"deleted", 5
						// "in"/"from", e.g. "could not be deleted from the org model".
						String msg = "The role '%1$s' with ID %2$d could not be %4$s %5$s the org model in synchronisation run %3$,d. The role may be %4$s in the next run.";
						msg = String.format(msg, groupName, role.getInteger("id"), syncUpdateId, (this.disableDeleted ? "disabled" : "deleted"), (this.disableDeleted ? "in" : "from"));
						this.logger.log(Level.WARNING, msg, ome);
					}
				}
			}
		}

		return ret;
	}

	/**
	 * Synchronises the org model with the current FILERO users.
	 *
	 * @param session The session token to use.
	 * @param syncUpdateId The ID of the current run.
	 * @return The synchronised users, the name is mapped to a pair with the ID of the corresponding agent, and the ID of the agent's org position.
	 * @throws DataSourceException If the org model cannot be accessed.
	 * @throws OrgModelException If some internal error occurs.
	 */
	protected Map<String, Pair<Long, Long>> synchroniseUsers(SessionToken session, long syncUpdateId) throws DataSourceException, OrgModelException {
		ModelExplorer exp = omm.getModelExplorer();
		DefaultModelChangeOperations chop = omm.getModelChangeOperations();

		// ----------------------------------------------------------------------------------------------------------------------
		// 1) Fetch all agents/users from the FILERO namespace of the org model
		// ----------------------------------------------------------------------------------------------------------------------
		String[] attrs = new String[4 + this.fileroExt.agentAttr.length];
		attrs[0] = "id";
		attrs[1] = UID_ATTR_NAME;
		attrs[2] = "FILERO_SyncUpdateID";
		attrs[3] = "enabled";
		// Same layout as for roles: id, UID, run ID, enabled, then agentAttr from index 4.
		// agentAttr holds user name, first name, last name, disabled flag, business phone, mobile,
		// email, office, country, floor, room and field-search flag, in that order (indices 0 to
		// 11).
		System.arraycopy(this.fileroExt.agentAttr, 0, attrs, 4, this.fileroExt.agentAttr.length);

		// agents are mapped to their UID (which is of the form "User_" + ID)
		Map<String, ? extends Entity> agents = CollectionTools.transformCollToMap(exp.getEntities(session, EntityType.AGENT, "FILERO_SyncUpdateID", CmpOperator.LESS_THAN, syncUpdateId, false, attrs), e -> new Pair<>(e.getString(UID_ATTR_NAME), e));

		// ----------------------------------------------------------------------------------------------------------------------
		// 2) Update or create agents and org positions according to FILERO users
		// ----------------------------------------------------------------------------------------------------------------------
		Collection<? extends FileroUser> users = this.fileroExt.getAllUsers(session);

		// prepare and return name-to-id-and-org-pos-id map
		Map<String, Pair<Long, Long>> ret = new HashMap<>(users.size());
		for(FileroUser user : users) {
			// Users flagged as deleted are skipped and stay in the agents map, so their agents are
			// treated like users that are gone.
			if(user.isDeleted()) {
				continue;
			}
			String userName = user.getUserName();
			String uid = "User_" + user.getId();

			// As with roles, matched agents are removed and the leftovers are the agents to
			// disable or delete.
			Entity agent = agents.remove(uid);
			if (null != agent) {
				long agentId = agent.getInteger("id");
				// Integer.MIN_VALUE means no org position is known yet. It is the same value
				// getOrgPosIdFor returns when nothing is found.
				long orgPosId = Integer.MIN_VALUE;
				// Check whether attributes have changed, and create/update user
				boolean update = false;
				// Each attribute follows the same rule: null in FILERO clears the stored value,
				// otherwise the value is copied only when it differs.
				if (null == user.getUserName()) {
					if (null != agent.get(this.fileroExt.agentAttr[0])) {
						agent.setNull (this.fileroExt.agentAttr[0]);
						update = true;
					}
				} else if (!user.getUserName().equals(agent.getString(this.fileroExt.agentAttr[0]))) {
					agent.setString (this.fileroExt.agentAttr[0], user.getUserName());
					update = true;
				}
				if (null == user.getFirstName()) {
					if (null != agent.get(this.fileroExt.agentAttr[1])) {
						agent.setNull (this.fileroExt.agentAttr[1]);
						update = true;
					}
				} else if (!user.getFirstName().equals(agent.getString(this.fileroExt.agentAttr[1]))) {
					agent.setString (this.fileroExt.agentAttr[1], user.getFirstName());
					update = true;
				}
				if (null == user.getLastName()) {
					if (null != agent.get(this.fileroExt.agentAttr[2])) {
						agent.setNull (this.fileroExt.agentAttr[2]);
						update = true;
					}
				} else if (!user.getLastName().equals(agent.getString(this.fileroExt.agentAttr[2]))) {
					agent.setString (this.fileroExt.agentAttr[2], user.getLastName());
					update = true;
				}
				// The FILERO disabled flag is kept as 1/0 in agentAttr[3], and "enabled" must
				// always be its complement, e.g. disabled 1 gives enabled 0.
				long disabled = (user.isDisabled() ? 1L : 0L);
				if (disabled != agent.getInteger(this.fileroExt.agentAttr[3])) {
					agent.setInteger(this.fileroExt.agentAttr[3], disabled);
					agent.setInteger("enabled", 1 - disabled);
					update = true;
				}
				// Repairs "enabled" when it disagrees with the flag even though the flag itself
				// did not change, e.g. disabled 0 with enabled 0 sets enabled back to 1.
				if ((0L < disabled) ^ (1L > agent.getInteger("enabled"))) {
					agent.setInteger("enabled", 1 - disabled);
					update = true;
				}
				if (null == user.getPhoneBusiness()) {
					if (null != agent.get(this.fileroExt.agentAttr[4])) {
						agent.setNull (this.fileroExt.agentAttr[4]);
						update = true;
					}
				} else if (!user.getPhoneBusiness().equals(agent.getString(this.fileroExt.agentAttr[4]))) {
					agent.setString(this.fileroExt.agentAttr[4], user.getPhoneBusiness());
					update = true;
				}
				if (null == user.getPhoneMobile()) {
					if (null != agent.get(this.fileroExt.agentAttr[5])) {
						agent.setNull (this.fileroExt.agentAttr[5]);
						update = true;
					}
				} else if (!user.getPhoneMobile().equals(agent.getString(this.fileroExt.agentAttr[5]))) {
					agent.setString (this.fileroExt.agentAttr[5], user.getPhoneMobile());
					update = true;
				}
				if (null == user.getEmail()) {
					if (null != agent.get(this.fileroExt.agentAttr[6])) {
						agent.setNull (this.fileroExt.agentAttr[6]);
						update = true;
					}
				} else if (!user.getEmail().equals(agent.getString(this.fileroExt.agentAttr[6]))) {
					agent.setString (this.fileroExt.agentAttr[6], user.getEmail());
					update = true;
				}
				if (null == user.getOffice()) {
					if (agent.get(this.fileroExt.agentAttr[7]) != null) {
						agent.setNull (this.fileroExt.agentAttr[7]);
						update = true;
					}
				} else if (!user.getOffice().equals(agent.getString(this.fileroExt.agentAttr[7]))) {
					agent.setString (this.fileroExt.agentAttr[7], user.getOffice());
					update = true;
				}
				if (null == user.getCountry()) {
					if (agent.get(this.fileroExt.agentAttr[8]) != null) {
						agent.setNull(this.fileroExt.agentAttr[8]);
						update = true;
					}
				} else if (!user.getCountry().equals(agent.getString(this.fileroExt.agentAttr[8]))) {
					agent.setString(this.fileroExt.agentAttr[8], user.getCountry());
					update = true;
				}
				if (null == user.getFloor()) {
					if (agent.get(this.fileroExt.agentAttr[9]) != null) {
						agent.setNull (this.fileroExt.agentAttr[9]);
						update = true;
					}
				} else if (!user.getFloor().equals(agent.getString(this.fileroExt.agentAttr[9]))) {
					agent.setString (this.fileroExt.agentAttr[9], user.getFloor());
					update = true;
				}
				if (null == user.getRoom()) {
					if (agent.get(this.fileroExt.agentAttr[10]) != null) {
						agent.setNull (this.fileroExt.agentAttr[10]);
						update = true;
					}
				} else if (!user.getRoom().equals(agent.getString(this.fileroExt.agentAttr[10]))) {
					agent.setString (this.fileroExt.agentAttr[10], user.getRoom());
					update = true;
				}
				// The field-search flag is stored as 1/0, like the disabled flag.
				long searchDisabled = (user.isFieldSearchDisabled() ? 1L : 0L);
				if (searchDisabled != agent.getInteger(this.fileroExt.agentAttr[11])) {
					agent.setInteger(this.fileroExt.agentAttr[11], searchDisabled);
					update = true;
				}

				if(update) {
					agent.setInteger("FILERO_SyncUpdateID", syncUpdateId);
					this.fileroExt.ignoreUpdate(uid);

					try {
						// update agent in org model
						chop.createOrUpdateEntity(session, agent, false, true);
						// create or update org pos of this agent, return orgPosId
						boolean disableAgent = 0L < disabled;
						try {
							// The org position's enabled state follows the agent's disabled flag.
							orgPosId = createOrUpdateOrgPosForAgent(session, agentId, userName, disableAgent, syncUpdateId);
						} catch (OrgModelException ome) {
							if (this.logger.isLoggable(Level.WARNING)) {
								String msg = "The org position for '%s' with ID %d could not be updated in the org model in synchronisation run %,d. The org position may be updated in the next run.";
								msg = String.format(msg, userName, agentId, syncUpdateId);
								this.logger.log(Level.WARNING, msg, ome);
							}
						}

					} catch (OrgModelException ome) {
						if (this.logger.isLoggable(Level.WARNING)) {
							String msg = "The agent '%s' with ID %d could not be updated in the org model in synchronisation run %,d. The agent may be updated in the next run.";
							msg = String.format(msg, userName, agentId, syncUpdateId);
							this.logger.log(Level.WARNING, msg, ome);
						}

					} finally {
						// The UID is unignored in finally, after both the agent and the org
						// position writes.
						this.fileroExt.unignoreUpdate(uid);
					}
				}

				// No org position came from an update, either because nothing changed or because
				// the update failed, so an existing one is looked up. The result may still be
				// Integer.MIN_VALUE if the agent has none.
				if (Integer.MIN_VALUE == orgPosId) {
					// we need to get orgPosId
					orgPosId = getOrgPosIdFor(session, agentId, syncUpdateId, exp);
				}
				// add synced user
				ret.put(userName, new Pair<>(agentId, orgPosId));

			} else {
				// create new agent and corresponding org pos in org model
				agent = new Entity(EntityType.AGENT, 13);
				agent.setInteger("FILERO_SyncUpdateID", syncUpdateId);
				agent.setString(this.fileroExt.agentAttr[0], userName);
				agent.setString(UID_ATTR_NAME, uid);
				if (null != user.getFirstName()) {
					agent.setString(this.fileroExt.agentAttr[1], user.getFirstName());
				}
				if (null != user.getLastName()) {
					agent.setString(this.fileroExt.agentAttr[2], user.getLastName());
				}
				long disabled = (user.isDisabled() ? 1L : 0L);
				agent.setInteger(this.fileroExt.agentAttr[3], disabled);
				agent.setInteger("enabled", 1L - disabled);
				if (null != user.getPhoneBusiness()) {
					agent.setString(this.fileroExt.agentAttr[4], user.getPhoneBusiness());
				}
				if (null != user.getPhoneMobile()) {
					agent.setString(this.fileroExt.agentAttr[5], user.getPhoneMobile());
				}
				if (null != user.getEmail()) {
					agent.setString(this.fileroExt.agentAttr[6], user.getEmail());
				}
				if (null != user.getOffice()) {
					agent.setString(this.fileroExt.agentAttr[7], user.getOffice());
				}
				if (null != user.getCountry()) {
					agent.setString(this.fileroExt.agentAttr[8], user.getCountry());
				}
				if (null != user.getFloor()) {
					agent.setString(this.fileroExt.agentAttr[9], user.getFloor());
				}
				if (null != user.getRoom()) {
					agent.setString(this.fileroExt.agentAttr[10], user.getRoom());
				}
				agent.setInteger(this.fileroExt.agentAttr[11], (user.isFieldSearchDisabled() ? 1L : 0L));

				try {
					// If the agent or its org position cannot be created, the user is left out of
					// the map, and the relation step skips this user's group memberships.
					long agentId = chop.createOrUpdateEntity(session, agent, true, true);
					long orgPosId = createOrUpdateOrgPosForAgent(session, agentId, userName, 0L < disabled, syncUpdateId);
					ret.put(userName, new Pair<>(agentId, orgPosId));
				} catch (OrgModelException ome) {
					if(this.logger.isLoggable(Level.WARNING)) {
						String msg = "The agent '%s' or the corresponding org position could not be created in the org model in synchronisation run %,d. The agent/org position may be created in the next run.";
						msg = String.format(msg, userName, syncUpdateId);
						this.logger.log(Level.WARNING, msg, ome);
					}
				}
			}
		}

		// synchronisation of agents mapped to FILERO users finished, firstly delete/disable agents then the corresponding org positions
		for (Entry<String, ? extends Entity> entry : agents.entrySet()) {
			Entity agent = entry.getValue();
			String userName = agent.getString(this.fileroExt.agentAttr[0]);
			// Agents that are already disabled are skipped, and so are their org positions.
			if (0L < agent.getInteger("enabled")) {
				long agentId = agent.getInteger("id");

				if(this.logger.isLoggable(Level.FINE)) {
					String msg = "Agent '%s' with ID %d is no longer in FILERO. %s org model.";
					msg = String.format(msg, userName, agentId, (this.disableDeleted ? "Disabling in" : "Deleting from"));
					this.logger.fine(msg);
				}

				// The occupied org positions are read before the agent is disabled or deleted,
				// because after a delete the occupation can no longer be followed from the agent.
				Collection<Entity> orgPos;
				try {
					// fetch the org positions occupied by this agent
					orgPos = exp.getRelatedEntities(session, EntityType.AGENT, agentId, RelationType.ORG_POSITION_OCCUPATION, false, true, "id", UID_ATTR_NAME);
				} catch (OrgModelException ome) {
					orgPos = Collections.emptySet();
					if (this.logger.isLoggable(Level.WARNING)) {
						String msg = "Could not determine any org position occupation for agent '%s' with ID %d in LDAP synchronisation run %,d. Expecting that no occupation exists. However, there may be consecutive problems if specific ones do exist.";
						msg = String.format(msg, userName, agentId, syncUpdateId);
						this.logger.log(Level.WARNING, msg, ome);
					}
				}
				if (this.disableDeleted) {
					// disable agent
					agent.setInteger("enabled", 0L);
					String uid = agent.getString(UID_ATTR_NAME);
					this.fileroExt.ignoreUpdate(uid);
					try {
						chop.createOrUpdateEntity(session, agent, false, true);
					} catch (OrgModelException ome) {
						if(this.logger.isLoggable(Level.WARNING)) {
							String msg = "The agent '%s' with ID %d could not be disabled in the org model in synchronisation run %,d. The agent remains enabled and may be disabled in the next run.";
							msg = String.format(msg, userName, agentId, syncUpdateId);
							this.logger.log(Level.WARNING, msg, ome);
						}
						// skip org positions
						continue;
					} finally {
						this.fileroExt.unignoreUpdate(uid);
					}
				} else {
					try {
						// delete agent from org model
						chop.deleteEntity(session, EntityType.AGENT, agentId);
					} catch (OrgModelException ome) {
						if(this.logger.isLoggable(Level.WARNING)) {
							String msg = "The agent '%s' with ID %d could not be deleted from the org model in synchronisation run %,d. The agent remains enabled and may be deleted in the next run.";
							msg = String.format(msg, agent.getString(this.fileroExt.agentAttr[0]), agentId, syncUpdateId);
							this.logger.log(Level.WARNING, msg, ome);
						}
						// skip org positions
						continue;
					}
				}

				// delete/disable corresponding org positions of this agent
				for (Entity op : orgPos) {
					String orgPosUid = op.getString(UID_ATTR_NAME);
					Pair<Long, String> pair = null == orgPosUid ? null : this.fileroExt.getAgentFromOrgPosUid(orgPosUid);
					// Only org positions whose UID maps back to this very agent are touched.
					// Positions that are foreign or not generated are kept.
					if (null != pair && agentId == pair.getFirst()) {
						// remove this org pos
						if (this.disableDeleted) {
							op.setInteger("enabled", 0L);
							try {
								chop.createOrUpdateEntity(session, op, false, true);
							} catch (OrgModelException ome) {
								if(this.logger.isLoggable(Level.WARNING)) {
									String msg = "The og position '%s' with ID %d for agent with ID %d could not be disabled in the org model in synchronisation run %,d. "
											+ "The org position remains enabled and may be disabled in the next run.";
									msg = String.format(msg, orgPosUid, op.getInteger("id"), agentId, syncUpdateId);
									this.logger.log(Level.WARNING, msg, ome);
								}
							}
						} else {
							long orgPosId = op.getInteger("id");
							try {
								chop.deleteEntity(session, EntityType.ORG_POSITION, orgPosId);
							} catch (OrgModelException ome) {
								if(this.logger.isLoggable(Level.WARNING)) {
									String msg = "The org position '%s' with ID %d for agent with ID %d could not be deleted from the org model in synchronisation run %,d. "
											+ "The org position remains enabled and may be disabled in the next run.";
									msg = String.format(msg, orgPosUid, orgPosId, agentId, syncUpdateId);
									this.logger.log(Level.WARNING, msg, ome);
								}
							}
						}
					}
				}
			}
		}

		// finally return user map
		return ret;
	}

	/**
	 * Updates the org position of a particular agent. The org position of the agent will be created if it does not already exist.
	 *
	 * @param session The session token to use.
	 * @param agentId The ID of the agent.
	 * @param agentName The name of the agent.
	 * @param disabled If {@code true} the org position shall be disabled, otherwise enabled has to be ensured.
	 * @param syncUpdateId The ID of the current run.
	 * @return The ID of the org position.
	 * @throws DataSourceException If the org model cannot be accessed.
	 * @throws OrgModelException If some internal error occurs.
	 */
	private long createOrUpdateOrgPosForAgent(SessionToken session, long agentId, String agentName, boolean disabled, long syncUpdateId)
	throws DataSourceException, OrgModelException {
		ModelExplorer exp = omm.getModelExplorer();
		DefaultModelChangeOperations chop = omm.getModelChangeOperations();

		// update or create new org position
		Pair<String, String> opUid = this.fileroExt.getGeneratedOrgPosId(agentId, agentName);
		Entity newOrgPos = new Entity(EntityType.ORG_POSITION, 4);
		newOrgPos.setString("name", opUid.getFirst());
		newOrgPos.setString(UID_ATTR_NAME, opUid.getSecond());
		newOrgPos.setInteger("FILERO_SyncUpdateID", syncUpdateId);
		newOrgPos.setInteger("enabled", (disabled ? 0L : 1L));

		long orgPosId = getOrgPosIdFor(session, agentId, syncUpdateId, exp);
		// getOrgPosIdFor signals "none" with Integer.MIN_VALUE, which is the only negative value
		// it returns.
		if (orgPosId < 0) {
			// no existing org position found, create a new one
			if (this.logger.isLoggable(Level.FINE)) {
				String msg = "Creating org position '%s' for agent %d.";
				msg = String.format(msg, newOrgPos, agentId);
				this.logger.fine(msg);
			}
			orgPosId = chop.createOrUpdateEntity(session, newOrgPos, true, true);
		} else {
			// Setting the existing ID makes the write below update that position instead of
			// creating another one.
			newOrgPos.setInteger("id", orgPosId);
			if (this.logger.isLoggable(Level.FINE)) {
				String msg = "Updating org position '%s' for agent %d.";
				msg = String.format(msg, newOrgPos, agentId);
				this.logger.fine(msg);
			}
			chop.createOrUpdateEntity(session, newOrgPos, false, true);
		}

		// check whether occupation relationship already exists, and if not, add it
		try {
			// The occupation is added only when missing, so repeated runs create no duplicates. A
			// failure here is only logged; the org position ID is still returned.
			if (!exp.relationExists(session, RelationType.ORG_POSITION_OCCUPATION, orgPosId, agentId, false)) {
				if (this.logger.isLoggable(Level.FINE)) {
					String msg = "Adding org position occupation between agent %d and its newly created org position %d";
					msg = String.format(msg, agentId, orgPosId);
					this.logger.fine(msg);
				}
				chop.addRelation(session, RelationType.ORG_POSITION_OCCUPATION, orgPosId, agentId);
			}
		} catch (OrgModelException ome) {
			if (this.logger.isLoggable(Level.WARNING)) {
				String msg = "Could not determine whether an org position occupation between org position with ID %d and agent with ID %d exists or could not create it in synchronisation run %,d. "
						+ "The org position as well as the agent exist but not the occupation. Try to add it manually.";
				msg = String.format(msg, orgPosId, agentId, syncUpdateId);
				this.logger.log(Level.WARNING, msg, ome);
			}
		}

		return orgPosId;
	}

	/**
	 * Returns the ID of an existing org position of the given agent.
	 *
	 * @param session The session token to use.
	 * @param agentId The ID of the agent for which to get the org position ID.
	 * @param syncUpdateId The ID of the current run.
	 * @param exp The Model Explorer to use.
	 * @return The ID of an org position of the agent, or {@link Integer#MIN_VALUE} if not found.
	 * @throws DataSourceException If the org model cannot be accessed.
	 */
	private long getOrgPosIdFor(SessionToken session, long agentId, long syncUpdateId, ModelExplorer exp) throws DataSourceException {
		long ret = Integer.MIN_VALUE;
		// find an approriate, pre-existing org pos for this agent

		Collection<Entity> foundOrgPositions;
		try {
			foundOrgPositions = exp.getRelatedEntities(session, EntityType.AGENT, agentId, RelationType.ORG_POSITION_OCCUPATION, false, false, "id", UID_ATTR_NAME, "FILERO_SyncUpdateID");
		} catch (OrgModelException ome) {
			foundOrgPositions = Collections.emptySet();
			if (this.logger.isLoggable(Level.WARNING)) {
				String msg = "Could not determine any org position occupation of agent with ID %d in synchronisation run %,d. Expecting that no occupation exists. However, there may be consecutive problems if specific ones do exist.";
				msg = String.format(msg, agentId, syncUpdateId);
				this.logger.log(Level.WARNING, msg, ome);
			}
		}

		// exclude org positions without UID and those already carrying the ID of the current run ...
		Iterator<Entity> iterator = foundOrgPositions.iterator();
		while (iterator.hasNext()) {
			Entity orgPos = iterator.next();
			// Positions without a UID are not FILERO ones; positions stamped with the current run
			// were already written in this run.
			if (!orgPos.isNull(UID_ATTR_NAME) && syncUpdateId != orgPos.getInteger("FILERO_SyncUpdateID")) {
				// should NOT be removed
			} else {
				// remove org pos
				iterator.remove();
			}
		}
		// ... and exclude org positions that were not FILERO org positions of this agent
		for (Entity foundOrgPos : foundOrgPositions) {
			Pair<Long, String> pair = this.fileroExt.getAgentFromOrgPosUid(foundOrgPos.getString(UID_ATTR_NAME));
			if (null != pair && agentId == pair.getFirst()) {
				// found it
				ret = foundOrgPos.getInteger("id");
				break;
			}
		}

		return ret;
	}

	/**
	 * Synchronises the relations between FILERO groups and users in this last step.
	 *
	 * @param session The session token to use.
	 * @param groups The map that contains the synced roles and associated members
	 * @param agentMap The map that contains the synced agents and their associated org positions
	 * @param syncUpdateId The ID of the current run.
	 * @throws DataSourceException If the org model cannot be accessed.
	 */
	protected void synchroniseRelations(SessionToken session, Map<Long, Pair<String, Collection<String>>> groups, Map<String, Pair<Long, Long>> agentMap, long syncUpdateId) throws DataSourceException {
		ModelExplorer exp = omm.getModelExplorer();
		ModelChangeOperations chop = omm.getModelChangeOperations();

		// process each synced role/group
		for (Entry<Long, Pair<String, Collection<String>>> group : groups.entrySet()) {
			long roleId = group.getKey();
			// The members are copied into a set so that removals below leave the group's
			// collection unchanged and duplicate names collapse.
			Collection<String> members = new HashSet<>(group.getValue().getSecond());

			Collection<Entity> orgPosEnts;
			try {
				orgPosEnts = exp.getRelatedEntities(session, EntityType.ROLE, roleId, RelationType.ORG_POSITION_DESCRIPTION, false, false, "id", UID_ATTR_NAME);
			} catch (OrgModelException e) {
				orgPosEnts = Collections.emptySet();
				if (this.logger.isLoggable(Level.WARNING)) {
					String msg = "Could not determine any org position description for role with ID %d in synchronisation run %,d. "
							+ "Expecting that no description exists. However, there may be consecutive problems if specific ones do exist.";
					msg = String.format(msg, roleId, syncUpdateId);
					this.logger.log(Level.WARNING, msg, e);
				}
			}
			for (Entity orgPosEnt : orgPosEnts) {
				Pair<Long, String> agent = orgPosEnt.isNull(UID_ATTR_NAME) ? null : this.fileroExt.getAgentFromOrgPosUid(orgPosEnt.getString(UID_ATTR_NAME));
				if (null == agent) {
					// org position was not generated by FILERO, keep its description
					continue;
				}
				String userName = agent.getSecond();
				// If the user pre-exists in the groups list, we do not need to add this relation to our copy of it later, or delete the relation now.
				if (!members.remove(userName)) {
					long orgPosId = orgPosEnt.getInteger("id");
					try {
						chop.deleteRelation(session, RelationType.ORG_POSITION_DESCRIPTION, orgPosId, roleId);
					} catch (OrgModelException ome) {
						if(this.logger.isLoggable(Level.WARNING)) {
							String msg = "Could not remove org position description for org position with ID %d and role with ID %d.";
							msg = String.format(msg, orgPosId, roleId);
							this.logger.log(Level.WARNING, msg, ome);
						}
					}
				}
			}

			// Now, create all outstanding description relationships
			for (String member : members) {

				// Members missing from agentMap get no relation: a user that is unknown, deleted
				// or failed to sync.
				Pair<Long, Long> userPair = agentMap.get(member);
				if (null != userPair) {
					// if there is no pair, the agent in question was not synchronised into the org model
					long orgPosId = userPair.getSecond();
					try {
						chop.addRelation(session, RelationType.ORG_POSITION_DESCRIPTION, orgPosId, roleId);
					} catch (OrgModelException ome) {
						if(this.logger.isLoggable(Level.WARNING)) {
							String msg = "Could not add org position description for org position with ID %d and role with ID %d.";
							msg = String.format(msg, orgPosId, roleId);
							this.logger.log(Level.WARNING, msg, ome);
						}
					}
				}
			}
		}
	}

}
