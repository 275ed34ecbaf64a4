package de.bellero.adept2.core.worklistmanager.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolution;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolutionException;
import de.bellero.adept2.model.common.systemdata.SystemDataFormatterFactory;
import de.bellero.adept2.model.orgmodel.OrgPolicyReport;
import de.bellero.adept2.model.orgmodel.OrgPolicySystemDataFormatter;
import de.bellero.adept2.util.DataSourceException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Container class for various operations on ADEPT's Org Model.
 */
class OrgModelTools {

    /**
     * Number of retries after the first failed attempt, so there are at most 6 calls in total.
     */
    public static final int MAX_STAFF_ASSIGNMENT_RESOLUTION_TRIES = 5;

    /**
     * Resolves a staff assignment rule.
     *
     * @param session
     *            the session to use for the resolution.
     * @param orgModelManager
     *            the OrgModelManager instance to use for the resolution.
     * @param staffAssignmentRule
     *            the staff assignment rule that is to be resolved.
     * @param logger
     *            a logger instance that can be used to log irregular situations (exception cases).
     * @return A set of QualifiedAgents that are the result of the resolution of the given staff assignment rule.
     *
     * @throws PolicyResolutionException
     *             if the resolution of the given staff assignment rule fails because of, for example, syntactical errors.
     * @throws DataSourceException
     *             if there are problems with the org model's DataSource implementation.
     */
    public static Set<QualifiedAgent> resolveStaffAssignmentRule(SessionToken session, OrgModelManager orgModelManager, String staffAssignmentRule,
            Logger logger) throws DataSourceException, PolicyResolutionException {
        PolicyResolution policyResolution = orgModelManager.getPolicyResolution();
        int tries = 0;
        // Only DataSourceException is retried; it is assumed to be temporary. A
        // PolicyResolutionException propagates at once.
        while (true) {
            try {
                return policyResolution.resolvePolicy(session, staffAssignmentRule);
            } catch (DataSourceException ex) {
                // retry a limited number of times before giving up
                if (++tries <= MAX_STAFF_ASSIGNMENT_RESOLUTION_TRIES) {
                    logger.log(Level.WARNING, "Unable to resolve StaffAssignmentRule due to a DataSourceException. Retrying...", ex);
                } else {
                    // Only re-throw this exception once the maximum number of retries is exceeded.
                    throw ex;
                }
            }
        }
    }

    /**
     * Interpolates a staff assignment rule with information from the given agent.
     *
     * @param staffAssignmentRule
     *            the staff assignment rule string to be interpolated.
     * @param agent
     *            the agent object that provides the interpolation values. Currently, these are the following:
     *
     *            <pre>
     * <ul>
     * <li>${agentID}</li>
     * <li>${agentUserName}</li>
     * <li>${orgPositionID}</li>
     * <li>${orgPositionName}</li>
     * </ul>
     *            </pre>
     *
     * @param formatterFactory
     *            the SystemDataFormatterFactory to use to get the SystemDataFormatter implementation responsible for the interpolation.
     * @return The given staff assignment rule interpolated with information from the given agent.
     */
    public static String fillStaffAssigmentRule(String staffAssignmentRule, QualifiedAgent agent, SystemDataFormatterFactory formatterFactory) {

        // Only these four placeholders are filled; any other placeholder in the rule is left to
        // the formatter to handle.
        Map<String, Serializable> value = new HashMap<String, Serializable>(4);

        value.put("agentID", agent.getAgentID());
        value.put("agentUserName", agent.getAgentUserName());
        value.put("orgPositionID", agent.getOrgPositionID());
        value.put("orgPositionName", agent.getOrgPositionName());

        // The format call takes no locale, so the rule is filled without locale-specific
        // formatting.
        return formatterFactory.createFormatter(OrgPolicySystemDataFormatter.class).format(staffAssignmentRule, value);
    }

    /**
     * Checks a given staff assignment rule markup string for syntactical errors that would prevent correct interpretation.
     *
     * @param session
     *            the session to be used for the verification process.
     * @param staffAssignmentRule
     *            the staff assignment rule markup bit to be verifies.
     * @param orgModelManager
     *            the OrgModelManager to use for the verification process.
     * @param logger
     *            a logger instance that can be used to log irregular situations (exception cases) that arise from the given session data and staff
     *            assignment rule string.
     * @return true if this staffAssignmentRule could be verified without errors.
     */
    public static boolean verifyStaffAssignmentRule(SessionToken session, String staffAssignmentRule, OrgModelManager orgModelManager,
            Logger logger) {
        boolean result = false;

        try {
            OrgPolicyReport report = orgModelManager.getPolicyResolution().checkResolvability(session, staffAssignmentRule, false, true);

            // INFO counts as success as well, so only worse results are rejected.
            if (report.getOverallResult().equals(OrgPolicyReport.ResultType.OK) || report.getOverallResult().equals(OrgPolicyReport.ResultType.INFO)) {
                result = true;
            }
        } catch (DataSourceException e) {
            // A data source failure is logged and reported as false, the same result as an invalid
            // rule, so callers cannot tell the two apart.
            logger.log(Level.SEVERE, "Data Source Exception while trying to verify Substitution Rule!", e);
            result = false;
        }

        return result;
    }
}
