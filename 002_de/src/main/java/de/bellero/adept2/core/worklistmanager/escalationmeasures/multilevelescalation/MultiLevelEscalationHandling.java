package de.bellero.adept2.core.worklistmanager.escalationmeasures.multilevelescalation;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolution;
import de.bellero.adept2.core.worklistmanager.EscalationHandling;
import de.bellero.adept2.core.worklistmanager.defaultimplementation.AbstractWorklistManager;
import de.bellero.adept2.core.worklistmanager.escalationmeasures.AbstractEscalationHandling;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginData;
import de.bellero.adept2.model.common.plugindata.MultiLevelEscalationData;
import de.bellero.adept2.model.common.plugindata.MultiLevelEscalationData.LevelData;
import de.bellero.adept2.model.common.viewer.ModelViewer;
import de.bellero.adept2.model.worklistmodel.WorklistItem;
import de.bellero.adept2.util.time.DateTimeFormat;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.configuration2.Configuration;

/**
 * Allows escalation schemes where different escalation handlers are defined for different escalation timeouts (levels).
 * <br/>
 * Absolute and relative timeouts are supported. Mixing both should work as well but is not advised.
 */
public class MultiLevelEscalationHandling extends AbstractEscalationHandling {

    public static final String ID = "MultiLevelEscalationHandling";

    private static final String PD_FIRST_ESCALATION = "FirstEscalation";

    /**
     * Creates a new {@link MultiLevelEscalationHandling} instance.
     *
     * @param cfg
     *            configuration
     * @param worklistManager
     *            worklist manager
     * @throws SecurityTokenIntegrityException
     */
    public MultiLevelEscalationHandling(Configuration cfg, AbstractWorklistManager worklistManager)
            throws SecurityTokenIntegrityException {
        super(cfg, worklistManager, ID);
    }

    /**
     * Creates a new {@link MultiLevelEscalationHandling} instance.
     *
     * @param cfg
     *            configuration
     * @param worklistManager
     *            worklist manager
     * @param registry
     *            registry
     * @throws SecurityTokenIntegrityException
     */
    public MultiLevelEscalationHandling(Configuration cfg, AbstractWorklistManager worklistManager, Registry registry)
            throws SecurityTokenIntegrityException {
        this(cfg, worklistManager);
    }

    @Override
    public void deadlineReached(WorklistItem wi, String saRule, long referenceDeadline, EscalationMeasures m, SessionToken st,
            PolicyResolution pr) {

        long now = System.currentTimeMillis();
        String msg = String.format(
                "MLEH for '%s' (%s): Deadline '%s' reached, current time is '%s', difference: %s",
                wi.getTitle(),
                wi.getActivityReference(),
                referenceDeadline,
                now,
                now - referenceDeadline);

        logger.fine(msg);

        // Reads this handler's own plug-in data from the item. The level configuration and the
        // first-escalation marker are stored there between calls.
        Map<String, String> wiPdAttributes = wi.getPluginData(ID).getPluginData();
        
        // The map has to be mutable, otherwise we won't be able to add the data
        Map<String, String> pdAttributes = new HashMap<>(wiPdAttributes);
        MultiLevelEscalationData pdView = ModelViewer.createView(pdAttributes, MultiLevelEscalationData.class);

        MultiLevelEscalationData.LevelData[] levels = pdView.getLevelData();

        // The marker key is written at the end of every call, so this is true only on the first
        // call for an item.
        boolean firstEscalation = !wiPdAttributes.containsKey(PD_FIRST_ESCALATION);
        if (firstEscalation) {
            msg = String.format(
                    "MLEH for '%s' (%s): First escalation, calculating further escalation thresholds.",
                    wi.getTitle(),
                    wi.getActivityReference());
            logger.fine(msg);
            for (LevelData ld : levels) {
                // We need absolute due dates, if there is something negative this is the case.
                if (ld.getThreshold() <= 0) {
                    long ref = ld.getThresholdReference();
                    // If we do not have a reference timestamp, we will use the activation date of the worklist item
                    if (ref == 0) {
                        ref = wi.getActivationDate();
                    }
                    long absolute = ref + -ld.getThreshold();
                    msg = String.format(
                            "MLEH for '%s' (%s): Transformed relative threshold '%s' to absolute threshold '%s'.",
                            wi.getTitle(),
                            wi.getActivityReference(),
                            ld.getThreshold(),
                            absolute);
                    logger.fine(msg);
                    ld.setThreshold(absolute);
                }
            }
            // Sorting only happens on the first call. Later calls depend on the stored levels
            // already being absolute and in ascending order.
            Arrays.sort(levels, new LevelDataComparator());

            // Store the sorted levels and read them back from the view
            pdView.setLevelData(levels);
            // Reads the levels back from the view so the array matches what will be stored, in
            // sorted order.
            levels = pdView.getLevelData();
            long lastThres = 0;
            msg = String.format(
                    "MLEH for '%s' (%s): First Escalation, listing levels...",
                    wi.getTitle(),
                    wi.getActivityReference());
            logger.fine(msg);
            for (int i = 0; i < levels.length; i++) {
                long threshold = levels[i].getThreshold();

                msg = String.format(
                        "MLEH for '%s' (%s): Escalation %s will be '%s' at %s (%s)",
                        wi.getTitle(),
                        wi.getActivityReference(),
                        i,
                        levels[i].getEscalationPluginData().getPluginID(),
                        DateTimeFormat.formatDateTime(threshold),
                        threshold);

                logger.fine(msg);

                // Levels with equal times would make the lookup by referenceDeadline ambiguous, so
                // a duplicate is moved 1 ms after the previous level. lastThres keeps the shifted
                // time, so a third level with the same time gets +2, and a later level that
                // collides with a shifted one is moved as well. A first level at exactly 0 is also
                // shifted.
                if (threshold <= lastThres) {
                    threshold = lastThres + 1;
                    levels[i].setThreshold(threshold);
                    msg = String.format(
                            "MLEH for '%s' (%s): Escalations %s and %s have the exact same time, adding an extra millisecond to %s",
                            wi.getTitle(),
                            wi.getActivityReference(),
                            i - 1,
                            i,
                            i);
                    logger.fine(msg);
                }

                lastThres = threshold;
            }
        }

        int currentLevelIndex = -1;
        for (int i = 0; i < levels.length; i++) {
            LevelData ld = levels[i];
            // The current level is found by exact equality with the deadline that fired. This only
            // works if the escalation date was set from a stored threshold.
            if (ld.getThreshold() == referenceDeadline) {
                currentLevelIndex = i;
                msg = String.format(
                        "MLEH for '%s' (%s): Current escalation level: %s.",
                        wi.getTitle(),
                        wi.getActivityReference(),
                        i);
                logger.fine(msg);
                break;
            }
        }

        // On the first call, a deadline that matches no level (for example, the item's original
        // escalation date) falls through with index -1, so the earliest level gets scheduled next.
        if (currentLevelIndex == -1 && !firstEscalation) {
            String message = String.format("MLEH for '%s' (%s): Could not find the exact deadline and no further escalations are available.", wi.getTitle(), wi.getActivityReference());

            logger.severe(message);
            return;
        }

        // When the index is -1 and there are no levels, this takes the else branch and reads
        // levels[0], which throws.
        if (currentLevelIndex == pdView.getLevelData().length - 1) {
            msg = String.format(
                    "MLEH for '%s' (%s): No further escalation levels available.",
                    wi.getTitle(),
                    wi.getActivityReference());
            logger.info(msg);
        } else {
            // set next deadline
            long newEscalationDate = levels[currentLevelIndex + 1].getThreshold();

            msg = String.format(
                    "MLEH for '%s' (%s): Setting next escalation time to %s (%s).",
                    wi.getTitle(),
                    wi.getActivityReference(),
                    DateTimeFormat.formatDateTime(newEscalationDate),
                    newEscalationDate);
            logger.info(msg);
            // Only this handler sets the next escalation date, with its own ID, so the next call
            // comes back here.
            m.setEscalation(st, wi, newEscalationDate, ID);
        }

        // Actual escalation
        if (currentLevelIndex != -1) {
            LevelData currentEscalation = pdView.getLevelData()[currentLevelIndex];
            PluginData pd = currentEscalation.getEscalationPluginData();
            String pluginID = pd.getPluginID();
            EscalationHandling levelEscHandling = getEscalationHandlingPlugin(pluginID);
            // The level plug-in only sees its own plug-in data through the wrapper, not this
            // handler's data or anything belonging to other plug-ins.
            WorklistItem wrapped = new WrappedWorklistItem(wi, pd);
            // Forwards all measures but setEscalation()
            WrappedMultiLevelMeasures lm = new WrappedMultiLevelMeasures(m, pluginID, wi, worklistManager);

            msg = String.format(
                    "MLEH for '%s' (%s): Calling escalation plug-in %s now.",
                    wi.getTitle(),
                    wi.getActivityReference(),
                    pluginID);
            logger.info(msg);
            levelEscHandling.deadlineReached(wrapped, saRule, referenceDeadline, lm, st, pr);
            msg = String.format(
                    "MLEH for '%s' (%s): Escalation plug-in %s finished.",
                    wi.getTitle(),
                    wi.getActivityReference(),
                    pluginID);
            logger.info(msg);

            // Plug-in data reported by the level plug-in is captured by the wrapper instead of
            // being written directly. It is then stored inside that level's entry.
            PluginData updatedLevelPluginData = lm.getPluginData();
            if (updatedLevelPluginData != null) {
                levels[currentLevelIndex].setEscalationPluginData(updatedLevelPluginData);
                msg = String.format(
                        "MLEH for '%s' (%s): Plug-in %s changed the plug-in data.",
                        wi.getTitle(),
                        wi.getActivityReference(),
                        pluginID);
                logger.fine(msg);
            }
        }

        // Set after the escalation so the next call skips the threshold transformation. Only the
        // presence of the key is checked, never its value.
        pdAttributes.put(PD_FIRST_ESCALATION, "false");
        pdView.setLevelData(levels);
        PluginData updatedPluginData = new DefaultPluginData(ID, pdAttributes);
        // Persists the sorted, absolute thresholds, any changed level plug-in data and the marker
        // in one update.
        m.updatePluginData(st, wi, updatedPluginData);
    }

    private EscalationHandling getEscalationHandlingPlugin(String escalationHandlingID) {
        // Look for a plug-in with the given escalationHandlingID.
        EscalationHandling ret = worklistManager.getEscalationHandling(escalationHandlingID);
        // Use the system in charge if escalation handling was not found.
        if (ret == null) {
            // If a level names an unknown plug-in, the item is delegated to the worklist manager
            // agent.
            ret = new InternalExceptionMeasure(configuration, worklistManager, wlmAgent);
        }
        return ret;
    }

    /**
     * Compares {@link LevelData} items and sorts them from "earliest expired" to "latest expiry".
     *
     * The {@link LevelData} items must have absolute deadlines (timestamps in Unix UTC) otherwise the ordering is not guaranteed to be valid. 
     */
    public static class LevelDataComparator implements Comparator<LevelData>, Serializable {

        /**
         * Only valid when both thresholds are absolute. Long.signum is used to turn the difference
         * into -1, 0 or 1.
         */
        private static final long serialVersionUID = 8108478745608238628L;

        @Override
        public int compare(LevelData left, LevelData right) {
            // The thresholds are expected to be close enough that their difference does not overflow.
            return Long.signum(left.getThreshold() - right.getThreshold());
        }
    }

}
