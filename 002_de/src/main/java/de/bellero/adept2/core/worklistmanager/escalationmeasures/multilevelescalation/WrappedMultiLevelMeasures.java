/*
 * Intercepts the escalation measures that one level's escalation plug-in issues during multilevel
 * escalation. Calls that act on an item are forwarded to the wrapped measures, with the real
 * worklist item or its ID put in place of whatever the plug-in passed. A setEscalation call only
 * logs a warning. An updatePluginData call is kept in a field, which the caller reads through
 * getPluginData once the plug-in returns. MultiLevelEscalationHandling makes one instance per
 * level call and writes any data kept here back into that level.
 */
package de.bellero.adept2.core.worklistmanager.escalationmeasures.multilevelescalation;

import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.worklistmanager.EscalationHandling;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.model.worklistmodel.InvalidWorklistItemStateException;
import de.bellero.adept2.model.worklistmodel.WorklistItem;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * Wrap the strategy object to
 *
 * <ol>
 * <li>Set the {@link WorklistItem} instance that the sub-plug-in expects.</li>
 * <li>Keep track of the plug-in data put by the sub-plug-in.</li>
 * <li>Disable the <code>setEscalation()</code> call.</li>
 * </ol>
 *
 */
class WrappedMultiLevelMeasures implements EscalationHandling.EscalationMeasures {

    protected final Logger logger;

    private final EscalationHandling.EscalationMeasures measures;

    private final String pluginID;

    /**
     * Stays null until the plug-in calls updatePluginData; each later call replaces the earlier
     * value.
     */
    private PluginData pluginData;

    // It is the real worklist item that should be used in all forwarded calls
    private final WorklistItem realItem;

    public WrappedMultiLevelMeasures(EscalationHandling.EscalationMeasures m, String pluginID, WorklistItem item, LogService logService) {
        // MultiLevelEscalationHandling passes its worklist manager as the LogService here.
        this.logger = logService.getClassSpecificJulLogger(getClass());
        this.measures = m;
        this.pluginID = pluginID;
        this.realItem = item;
    }

    @Override
    public void setDueDate(SessionToken st, WorklistItem wi, long newDueDate) {
        // The wi argument is ignored; the plug-in only holds a WrappedWorklistItem, so realItem is
        // passed on instead.
        measures.setDueDate(st, realItem, newDueDate);
    }

    @Override
    public void setEscalation(SessionToken st, WorklistItem wi, long newEscalationDate, String escHandlingID) {
        // Nothing is forwarded. MultiLevelEscalationHandling has already set the next level's
        // escalation date before calling the plug-in, so that date remains the only one set during
        // the call.
        String message = String.format(
                "Escalation handling plug-in with ID '%s' tried to set a new escalation time / procedure, ignoring",
                pluginID);

        logger.warning(message);
    }

    @Override
    public void setPriority(SessionToken st, WorklistItem wi, int newPriority) {
        measures.setPriority(st, realItem, newPriority);
    }

    @Override
    public void updateIndividualSettings(SessionToken st, ClientWorklistItem individualSettings) {
        measures.updateIndividualSettings(st, individualSettings);
    }

    @Override
    public void updatePluginData(SessionToken st, WorklistItem wi, PluginData pd) {
        // The data is stored here rather than written to the item. MultiLevelEscalationHandling
        // later saves it inside its own level list.
        this.pluginData = pd;
    }

    @Override
    public void updateUserAttributes(SessionToken st, WorklistItem wi) {
        measures.updateUserAttributes(st, wi);
    }

    @Override
    public void delegateBack(SessionToken session, UUID workItemId, String comment) throws InvalidWorklistItemStateException {
        // The workItemId argument is ignored; the ID always comes from the real item.
        measures.delegateBack(session, realItem.getID(), comment);
    }

    @Override
    public void delegateWorkItem(SessionToken session, UUID workItemId, Set<QualifiedAgent> targetAgents, String comment)
            throws InvalidWorklistItemStateException {
        measures.delegateWorkItem(session, realItem.getID(), targetAgents, comment);
    }

    @Override
    public Set<QualifiedAgent> getDelegationRecipients(SessionToken session, UUID workItemId) {
        return measures.getDelegationRecipients(session, realItem.getID());
    }

    @Override
    public RemoteIterator<List<QualifiedAgent>> getDelegationRecipientsIterator(SessionToken session, UUID workItemId) {
        return measures.getDelegationRecipientsIterator(session, realItem.getID());
    }

    /**
     * Returns null if the plug-in made no updatePluginData call, which the caller treats as
     * unchanged level data.
     */
    public PluginData getPluginData() {
        return pluginData;
    }

}
