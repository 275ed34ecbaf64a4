package de.bellero.adept2.core.worklistmanager.defaultimplementation;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.worklistmanager.DistributionHandling;
import de.bellero.adept2.model.worklistmodel.Worklist;
import de.bellero.adept2.model.worklistmodel.WorklistItem;

import java.util.Map;
import java.util.Set;

import org.apache.commons.configuration2.Configuration;

/**
 * This distribution handling assigns work to every user.
 *
 */
public class BroadcastDistributionHandling implements DistributionHandling
{
    /**
     * The ID of this distribution handling.
     */
    public static final String ID = "BroadcastDistribution";

    /**
     * Instantiates the handling.
     *
     * @param config
     *        a configuration. This parameter is not used but needs to exist for generic instantiation.
     * @param wli
     *        a worklist manager. This parameter is not used but needs to exist for generic instantiation.
     */
    public BroadcastDistributionHandling(Configuration config, AbstractWorklistManager wli)
    {
        // Do nothing
    }

    /**
     * Instantiates the handling.
     *
     * @param config
     *        a configuration. This parameter is not used but needs to exist for generic instantiation.
     * @param wli
     *        a worklist manager. This parameter is not used but needs to exist for generic instantiation.
     * @param registry
     *        a service registry. This parameter is not used.
     */
    public BroadcastDistributionHandling(Configuration config, AbstractWorklistManager wli, Registry registry)
    {
        // This constructor exists only so the handling can be created with the three-argument
        // signature; the registry is ignored.
        this(config, wli);
    }

    @Override
    public String getID()
    {
        return ID;
    }

    @Override
    public Set<QualifiedAgent> distribute(SessionToken session, WorklistItem workItem, Map<QualifiedAgent, Worklist<? extends WorklistItem>> worklists)
    {
        // Every agent that has a worklist gets the item; the returned set is the key view of the
        // given map, not a copy.
        return worklists.keySet();
    }

    @Override
    public Set<QualifiedAgent> redistribute(SessionToken session, WorklistItem workItem, Worklist<WorklistItem> worklist,
            Map<QualifiedAgent, Worklist<? extends WorklistItem>> worklists)
    {
        // Redistribution ignores the current worklist and again hands the item to every agent
        // given.
        return worklists.keySet();
    }
}
