/*
 * Extends the database-backed worklist manager with a set of admin agents, resolved from a
 * configured staff assignment rule, whose worklists receive every update of items they already
 * hold. The map from worklist ID to agent is filled in init from the rule, grown in logon when the
 * agent logging on is a member of the rule, and shrunk in logoff. updateAndNotifyGlobalWorklist
 * runs the inherited update first, then pushes the item into each admin worklist that contains it
 * and drops map entries whose worklist storage no longer returns. isSpecialWorklist also reports
 * admin worklists, so inherited logic asking that question treats them apart from normal ones.
 * Every read and write of the map goes through one read-write lock.
 */
package de.bellero.adept2.core.worklistmanager.defaultimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolutionException;
import de.bellero.adept2.model.worklistmodel.InternalWorklist;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItem;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LockException;

import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 *         This implementation keeps track of a specific group of users and their user worklists, called admin users. If an item changes, these users will be
 *         informed.
 *
 */
@ConfigurationDescription(properties =
{@Property(name = AdminUserWorklistManager.CFG_ADMINUSER_SAR, type = Property.Type.STRING, isRequired = true, description = "The staff assignment rule specifying the "
        + "admin agents that should be notified about changes in their assigned worklist items independent from whether they have caused the item change. E. g. when a user "
        + "starts an activity, the item remains in the corresponding admin worklist as running.")})
public class AdminUserWorklistManager extends DBWorklistManager
{
    /**
     * The name of the configuration entry specifying the administrative users.
     */
    public static final String CFG_ADMINUSER_SAR = "AdminUserSAR";

    /**
     * The users which should be informed about all changes.
     */
    protected final Map<UUID, QualifiedAgent> adminUsers;
    /**
     * The lock guarding the adminUsers map.
     */
    protected final ReadWriteLock userLock;
    /**
     * The staff assignment rule specification.
     */
    protected final String adminUserSAR;

    /**
     * Instantiates the worklist manager.
     *
     * @param configuration
     *        the configuration to use. <b>Depending on the concrete implementation of this worklist manager, this parameter might be ignored.</b>
     * @param registry
     *        the service registry
     * @throws ConfigurationException
     *         if a configuration entry is invalid
     */
    public AdminUserWorklistManager(Configuration configuration, Registry registry) throws ConfigurationException
    {
        super(configuration, registry);

        // A plain HashMap; every access below is guarded by userLock rather than by the map
        // itself.
        adminUsers = new HashMap<>();
        userLock = new ReentrantReadWriteLock();
        // The rule string is kept as given; it is resolved as a whole only in init and checked per
        // agent in logon.
        adminUserSAR = configuration.getString(CFG_ADMINUSER_SAR);
    }

    @Override
    public void init(URI[] localExportedUris, URI[] globalExportedUris) throws AbortServiceException
    {
        // Inherited initialisation completes before any admin worklist is created below.
        super.init(localExportedUris, globalExportedUris);

        try
        {
            // The lock is taken inside the outer try, so a resolution failure thrown while it is
            // held first releases it through the inner finally and is then turned into an
            // AbortServiceException.
            userLock.writeLock().lock();
            try
            {
                // Each agent the rule resolves to gets a worklist from createWorklistForAgent,
                // whose returned ID becomes the map key; a second put with the same ID just
                // overwrites that entry.
                for (QualifiedAgent qa : getOrgModelManager().getPolicyResolution().resolvePolicy(createSession(), adminUserSAR))
                {
                    UUID id = createWorklistForAgent(qa);
                    adminUsers.put(id, qa);
                    String msg = "Added '%s' with worklistID '%s' to admin users during initialisation.";
                    logger.fine(String.format(msg, qa, id));
                }
            }
            finally
            {
                userLock.writeLock().unlock();
            }
        }
        catch (PolicyResolutionException e)
        {
            // Both failure kinds abort the service start, with the rule text in the message so the
            // failing rule can be found.
            String msg = "A PolicyResolutionException occurred while trying to resolve the policy '%s' to get the admin users.";
            msg = String.format(msg, adminUserSAR);
            throw new AbortServiceException(msg, e);
        }
        catch (DataSourceException e)
        {
            String msg = "A DataSourceException occurred while trying the to resolve the policy '%s' to get the admin users.";
            msg = String.format(msg, adminUserSAR);
            throw new AbortServiceException(msg, e);
        }
    }

    @Override
    protected boolean isSpecialWorklist(UUID worklistID)
    {
        boolean ret;
        userLock.readLock().lock();
        try
        {
            // An ID counts as special if the inherited check says so or if it is a key of the
            // admin map; the read lock lets concurrent checks run while blocking map updates.
            ret = super.isSpecialWorklist(worklistID) || adminUsers.containsKey(worklistID);
        }
        finally
        {
            userLock.readLock().unlock();
        }
        return ret;
    }

    @Override
    public UUID logon(SessionToken session)
    {
        // sessionActive and sessionFinished bracket the whole logon, and the outer finally runs
        // sessionFinished even when InternalServiceException is thrown.
        sessionActive(session);
        try
        {
            QualifiedAgent qa = getTopLevelAgent(session);
            // Creating the worklist happens outside the write lock; only the membership check and
            // the insert below hold it.
            UUID id = createWorklistForAgent(qa);
            userLock.writeLock().lock();
            try
            {
                // containsKey is checked first, so agents already known skip the policy query; a
                // failed query inside isMember yields false and the agent is simply not added.
                if (!adminUsers.containsKey(id) && isMember(session, qa, adminUserSAR))
                {
                    adminUsers.put(id, qa);
                    String msg = "Added '%s' with worklistID '%s' to admin users during logon.";
                    logger.fine(String.format(msg, qa, id));
                }
            }
            finally
            {
                userLock.writeLock().unlock();
            }
            // The worklist ID is returned whether or not the agent turned out to be an admin.
            return id;
        }
        catch (DataSourceException e)
        {
            throw new InternalServiceException("Could not logon Agent!", e);
        }
        finally
        {
            sessionFinished(session);
        }
    }

    @Override
    public void logoff(SessionToken session)
    {
        sessionActive(session);
        try
        {
            QualifiedAgent qa = getTopLevelAgent(session);
            userLock.writeLock().lock();
            try
            {
                // The ID is first looked up for the agent; if none comes back, the map is scanned
                // for an entry whose value equals the agent.
                UUID id = getWorklistID(qa);
                if (null == id)
                {
                    for (Iterator<Map.Entry<UUID, QualifiedAgent>> entries = adminUsers.entrySet().iterator(); entries.hasNext(); )
                    {
                        Map.Entry<UUID, QualifiedAgent> entry = entries.next();
                        if (qa.equals(entry.getValue()))
                        {
                            id = entry.getKey();
                            break;
                        }
                    }
                }
                // Only an ID that is a key of the map is removed, so agents who are not admins
                // fall through unchanged.
                if ((null != id) && adminUsers.containsKey(id))
                {
                    adminUsers.remove(id);
                    if (logger.isLoggable(Level.FINE))
                    {
                        String msg = "Remove '%s' with worklistID '%s' from admin users during logoff.";
                        logger.fine(String.format(msg, qa, id));
                    }
                }
            }
            catch (DataSourceException e)
            {
                throw new InternalServiceException("Could not logoff Agent!", e);
            }
            finally
            {
                userLock.writeLock().unlock();
            }
            // Inherited logoff runs only after the write lock is released, so it never executes
            // while userLock is held.
            super.logoff(session);
        }
        finally
        {
            sessionFinished(session);
        }
    }

    /**
     * Convenience method to determine whether an agent is a member of a given policy without throwing any exceptions.
     *
     * @param session
     *        the session issued for this operation
     * @param qa
     *        the agent that is or is not a member
     * @param orgPolicy
     *        the policy (or SAR) to check for membership
     * @return true if the given agent is a member of the policy, false otherwise.
     */
    private boolean isMember(SessionToken session, QualifiedAgent qa, String orgPolicy)
    {
        // Starts false, so any resolution or data source failure is logged as a warning and
        // reported as non-membership instead of propagating to logon.
        boolean ret = false;
        try
        {
            ret = getOrgModelManager().getPolicyResolution().isMember(session, qa.getOrgPositionID(), qa.getAgentUserName(), orgPolicy);
        }
        catch (PolicyResolutionException e)
        {
            String msg = "A PolicyResolutionException occurred while trying the check, whether the agent '%s' is a member of the policy '%s'";
            logger.log(Level.WARNING, String.format(msg, qa, orgPolicy), e);
        }
        catch (DataSourceException e)
        {
            String msg = "A DataSourceException occurred while trying the check, whether the agent '%s' is a member of the policy '%s'";
            logger.log(Level.WARNING, String.format(msg, qa, orgPolicy), e);
        }

        return ret;
    }

    @Override
    protected void updateAndNotifyGlobalWorklist(SessionToken session, InternalWorklistItem workItem, boolean forceUpdate, boolean notify)
            throws DataSourceException, LockException
    {
        // The inherited update runs first; the pass below then applies the same item to the admin
        // worklists.
        super.updateAndNotifyGlobalWorklist(session, workItem, forceUpdate, notify);
        // The write lock is taken here, since entries for missing worklists are removed through
        // the iterator below, which writes to the map.
        userLock.writeLock().lock();
        try
        {
            // The explicit iterator allows entries to be removed during the loop without a
            // ConcurrentModificationException.
            for (Iterator<UUID> iterator = adminUsers.keySet().iterator(); iterator.hasNext(); )
            {
                UUID wlID = iterator.next();
                InternalWorklist<InternalWorklistItem> worklist = getWorklistStorage().getInternalWorklistReadonly(wlID);
                if (null != worklist)
                {
                    // Only admin worklists already holding the item are updated, passing whether
                    // it is about to be suppressed; when notify is set, clients of every existing
                    // admin worklist are notified whether or not it held the item.
                    if (null != worklist.getWorklistItem(workItem.getID()))
                    {
                        updateItemAndGroup(session, workItem, workItem.isAboutToBeSuppressed(), wlID);
                    }
                    if (notify)
                    {
                        asyncNotifyClientsAboutUpdate(worklist);
                    }
                }
                else
                {
                    if (logger.isLoggable(Level.WARNING))
                    {
                        String msg = "Updating admin worklist '%s' with item '%s' failed. The worklist does not exist. The corresponding agent is not in the "
                                + "organisational model or has never been logged on. Ignoring and removing admin worklist.";
                        msg = String.format(msg, wlID, workItem);
                        logger.warning(msg);
                    }
                    // Dropping the entry stops later updates from looking this worklist up again;
                    // the agent can be added back on a later logon if it is still a member of the
                    // rule.
                    iterator.remove();
                }
            }
        }
        finally
        {
            userLock.writeLock().unlock();
        }
    }
}
