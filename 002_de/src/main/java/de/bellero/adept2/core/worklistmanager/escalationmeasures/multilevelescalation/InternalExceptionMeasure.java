package de.bellero.adept2.core.worklistmanager.escalationmeasures.multilevelescalation;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolution;
import de.bellero.adept2.core.worklistmanager.EscalationHandling;
import de.bellero.adept2.core.worklistmanager.defaultimplementation.AbstractWorklistManager;
import de.bellero.adept2.core.worklistmanager.escalationmeasures.AbstractEscalationHandling;
import de.bellero.adept2.model.worklistmodel.InvalidWorklistItemStateException;
import de.bellero.adept2.model.worklistmodel.WorklistItem;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * An instance of this class is used when an exception occurred during multilevel escalation in order to still have
 * someone in charge of the item. Normally, the plug-in ID of this {@link EscalationHandling} should not be present in
 * the multilevel escalation.
 */
public class InternalExceptionMeasure extends AbstractEscalationHandling {

    /**
     * This ID is passed to the superclass as this handler's plug-in ID.
     */
    public static final String ID = "SupervisorDelegationMeasure";

    /**
     * Used as the fallback when a level names an escalation plug-in the worklist manager cannot
     * find; passes in the worklist manager agent explicitly instead of resolving it like the
     * public constructors do.
     */
    protected InternalExceptionMeasure(Configuration cfg, AbstractWorklistManager worklistManager, QualifiedAgent wlmAgent) {
        super(cfg, worklistManager, ID, wlmAgent);
    }

    /**
     * Creates a new {@link InternalExceptionMeasure} instance.
     *
     * @param cfg
     *            configuration
     * @param worklistManager
     *            worklist manager
     * @throws SecurityTokenIntegrityException
     */
    public InternalExceptionMeasure(Configuration cfg, AbstractWorklistManager worklistManager)
            throws SecurityTokenIntegrityException {
        super(cfg, worklistManager, ID);
    }

    /**
     * Creates a new {@link InternalExceptionMeasure} instance.
     *
     * @param cfg
     *            configuration
     * @param worklistManager
     *            worklist manager
     * @param registry
     *            registry
     * @throws SecurityTokenIntegrityException
     */
    public InternalExceptionMeasure(Configuration cfg, AbstractWorklistManager worklistManager, Registry registry)
            throws SecurityTokenIntegrityException {
        // The registry is not used; this constructor only delegates to the two-argument one.
        this(cfg, worklistManager);
    }

    @Override
    public void deadlineReached(WorklistItem wi, String saRule, long referenceDeadline, EscalationMeasures m, SessionToken st,
            PolicyResolution pr) {
        String comment = "An error ocurred during the multilevel escalation of this item.";
        Set<QualifiedAgent> recipients = new HashSet<>();
        recipients.add(wlmAgent);
        try {
            // Delegates the item to the worklist manager agent alone, so the item still has
            // someone in charge after multilevel escalation failed.
            m.delegateWorkItem(st, wi.getID(), recipients, comment);
        } catch (InvalidWorklistItemStateException iwise) {
            // If delegation fails because of the item's state, this is only logged as a warning
            // and no new escalation is set. Any other exception propagates to the caller.
            comment = "Delegating item '%s' to the system agent as last resort after an exception occurred while escalating also failed. It has an invalid state. The item remains without escalation.";
            logger.log(Level.WARNING, String.format(comment, wi));
        }
    }

}
