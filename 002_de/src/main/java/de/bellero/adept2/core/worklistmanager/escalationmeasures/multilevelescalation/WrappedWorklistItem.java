/*
 * Gives a level's escalation plug-in a view of a worklist item. Getters pass straight through to
 * the wrapped item. Plug-in data, however, is limited to the single PluginData given at
 * construction, which is that level's own data and not the data the item stores. Setting or
 * removing user attributes, listing all plug-in data and listing supported plugins each throw a
 * RuntimeException instead.
 */
package de.bellero.adept2.core.worklistmanager.escalationmeasures.multilevelescalation;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.globals.WorklistConstants;
import de.bellero.adept2.model.worklistmodel.ActivityReference;
import de.bellero.adept2.model.worklistmodel.WorklistItem;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Wrap a {@link WorklistItem} object so we do not need to provide the Escalation Handling plug-ins with all plug-in data
 * present in the worklist item.
 *
 */
public class WrappedWorklistItem implements WorklistItem {

    private static final long serialVersionUID = -7807264065744646199L;

    private static final String CALL_NOT_ALLOWED_MSG = "Call not allowed for escalation plug-ins.";

    /**
     * Every getter that is allowed reads from this item, so values always reflect its current
     * state.
     */
    private final WorklistItem item;

    /**
     * This is the level's PluginData taken from the multilevel list, not the item's entry under
     * the same ID.
     */
    private final PluginData pluginData;

    /**
     * Neither argument is checked. A null pluginData makes every getPluginData call throw a
     * NullPointerException.
     */
    public WrappedWorklistItem(WorklistItem item, PluginData pluginData) {
        this.item = item;
        this.pluginData = pluginData;
    }

    @Override
    public long getActivationDate() {
        return item.getActivationDate();
    }

    @Override
    public ActivityReference getActivityReference() {
        return item.getActivityReference();
    }

    @Override
    public UUID getIconID() {
        return item.getIconID();
    }

    @Override
    public QualifiedAgent getAssignedAgent() {
        return item.getAssignedAgent();
    }

    @Override
    public long getAssignmentDate() {
        return item.getAssignmentDate();
    }

    @Override
    public long getComplexity() {
        return item.getComplexity();
    }

    @Override
    public Delegation getCurrentDelegation() {
        return item.getCurrentDelegation();
    }

    @Override
    public int getCurrentDelegationLevel() {
        return item.getCurrentDelegationLevel();
    }

    @Override
    public Enquiry getCurrentEnquiry() {
        return item.getCurrentEnquiry();
    }

    @Override
    public int getCurrentEscalationLevel() {
        return item.getCurrentEscalationLevel();
    }

    @Override
    public String getDescription() {
        return item.getDescription();
    }

    @Override
    public long getDueDate() {
        return item.getDueDate();
    }

    @Override
    public long getEscalationDate() {
        return item.getEscalationDate();
    }

    @Override
    public UUID getID() {
        return item.getID();
    }

    @Override
    public int getPriority() {
        return item.getPriority();
    }

    @Override
    public String getProcessInstanceName() {
        return item.getProcessInstanceName();
    }

    @Override
    public String getProcessTemplateName() {
        return item.getProcessTemplateName();
    }

    @Override
    public String getProcessType() {
        return item.getProcessType();
    }

    @Override
    public String getProcessTemplateVersion() {
        return item.getProcessTemplateVersion();
    }

    @Override
    public Enquiry getRepliedEnquiry() {
        return item.getRepliedEnquiry();
    }

    @Override
    public UUID getGroupId() {
        return item.getGroupId();
    }

    @Override
    public WorklistConstants.WorklistItemState getState() {
        return item.getState();
    }

    @Override
    public String getTitle() {
        return item.getTitle();
    }

    @Override
    public String getUserAttributeValue(String key) {
        return item.getUserAttributeValue(key);
    }

    @Override
    public Map<String, String> getUserAttributes() {
        return item.getUserAttributes();
    }

    @Override
    public void removeUserAttributeValue(String key) {
        // The exception is unchecked and MultiLevelEscalationHandling does not catch it, so that
        // handler's final updatePluginData call is skipped as well.
        throw new RuntimeException(CALL_NOT_ALLOWED_MSG);
    }

    @Override
    public void setUserAttributeValue(String key, String value) {
        throw new RuntimeException(CALL_NOT_ALLOWED_MSG);
    }

    @Override
    public PluginData getPluginData(String pluginID) {
        // For example, if pluginData has ID "X", then getPluginData("X") returns it, while
        // getPluginData("MultiLevelEscalationHandling") throws. A null argument throws a
        // NullPointerException.
        if (!pluginID.equals(pluginData.getPluginID())) {
            throw new RuntimeException(CALL_NOT_ALLOWED_MSG);
        }
        return pluginData;
    }

    @Override
    public Map<String, PluginData> getPluginDatas() {
        // Throws so that a plug-in cannot read the data of other plug-ins held by the real item.
        throw new RuntimeException(CALL_NOT_ALLOWED_MSG);
    }

    @Override
    public Map<String, Set<String>> getSupportedPlugins() {
        throw new RuntimeException(CALL_NOT_ALLOWED_MSG);
    }

    @Override
    public String toString() {
        // Delegates so that log lines formatting this object, such as the warning in
        // InternalExceptionMeasure, show the real item.
        return item.toString();
    }

}
