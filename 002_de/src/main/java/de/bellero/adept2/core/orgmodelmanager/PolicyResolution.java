package de.bellero.adept2.core.orgmodelmanager;

import java.net.URI;
import java.util.List;
import java.util.Set;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.orgmodel.OrgPolicyReport;
import de.bellero.adept2.util.DataSourceException;

/**
 * Checks org policies and resolves them to the agents (in their org positions) they describe. An
 * org policy is either an expression over the org model, e.g.
 * <code>OrgPosition(id=5).getOrgUnit().getOrgPositions()</code>, or a script of a registered script
 * type that yields such an expression.
 */
public interface PolicyResolution {

	/**
	 * Checks the syntax of an org policy only.
	 *
	 * @param orgPolicy the org policy
	 * @param createFullReport whether all findings are reported (else a single error if it fails)
	 * @param rejectParameterReferences whether references to parameters are errors
	 * @return the report
	 */
	OrgPolicyReport checkSyntax(String orgPolicy, boolean createFullReport, boolean rejectParameterReferences);

	/**
	 * Checks whether an org policy can be resolved against the current org model.
	 *
	 * @param session the session of the caller
	 * @param orgPolicy the org policy
	 * @param createFullReport whether all findings are reported (else a single error if it fails)
	 * @param rejectParameterReferences whether references to parameters are errors
	 * @return the report
	 * @throws DataSourceException if the org model cannot be accessed
	 */
	OrgPolicyReport checkResolvability(SessionToken session, String orgPolicy, boolean createFullReport,
			boolean rejectParameterReferences) throws DataSourceException;

	/**
	 * @param session the session of the caller
	 * @param orgPolicy the org policy
	 * @return the agents the policy resolves to, each in an org position it holds
	 * @throws PolicyResolutionException if the policy cannot be resolved
	 * @throws DataSourceException if the org model cannot be accessed
	 */
	Set<QualifiedAgent> resolvePolicy(SessionToken session, String orgPolicy)
			throws PolicyResolutionException, DataSourceException;

	/**
	 * @param session the session of the caller
	 * @param orgPolicy the org policy
	 * @return an iterator over the agents the policy resolves to
	 * @throws PolicyResolutionException if the policy cannot be resolved
	 * @throws DataSourceException if the org model cannot be accessed
	 */
	RemoteIterator<List<QualifiedAgent>> resolvePolicyIterator(SessionToken session, String orgPolicy)
			throws PolicyResolutionException, DataSourceException;

	/**
	 * @param session the session of the caller
	 * @param orgPositionID the ID of an org position
	 * @param agentUserName the user name of an agent
	 * @param orgPolicy the org policy
	 * @return whether the agent in the org position belongs to the agents of the policy
	 * @throws PolicyResolutionException if the policy cannot be resolved
	 * @throws DataSourceException if the org model cannot be accessed
	 */
	boolean isMember(SessionToken session, long orgPositionID, String agentUserName, String orgPolicy)
			throws PolicyResolutionException, DataSourceException;

	/**
	 * @param session the session of the caller
	 * @param orgPositionID the ID of an org position
	 * @param orgPolicy the org policy
	 * @return whether the org position belongs to the org positions of the policy's agents
	 * @throws PolicyResolutionException if the policy cannot be resolved
	 * @throws DataSourceException if the org model cannot be accessed
	 */
	boolean isMember(SessionToken session, long orgPositionID, String orgPolicy)
			throws PolicyResolutionException, DataSourceException;

	/**
	 * @param session the session of the caller
	 * @param agentUserName the user name of an agent
	 * @param orgPolicy the org policy
	 * @return whether the agent belongs to the agents of the policy
	 * @throws PolicyResolutionException if the policy cannot be resolved
	 * @throws DataSourceException if the org model cannot be accessed
	 */
	boolean isMember(SessionToken session, String agentUserName, String orgPolicy)
			throws PolicyResolutionException, DataSourceException;

	/**
	 * Registers a (remote) org policy script service for a script type.
	 *
	 * @param session the session of the caller
	 * @param scriptType the script type
	 * @param orgPolicyScriptService the URIs of the service
	 * @param replace whether the services registered so far are unregistered
	 * @param append whether the service is added to those registered so far (else it is only
	 *            registered if there is none)
	 * @return the URIs of the services registered for the script type
	 */
	List<URI[]> registerOrgPolicyScriptService(SessionToken session, String scriptType, URI[] orgPolicyScriptService,
			boolean replace, boolean append);

	/**
	 * @param session the session of the caller
	 * @param scriptType the script type
	 * @param orgPolicyScriptService the URIs of the service
	 * @return the URIs of the services still registered for the script type
	 */
	List<URI[]> unregisterOrgPolicyScriptService(SessionToken session, String scriptType, URI[] orgPolicyScriptService);

	/**
	 * Registers a local org policy script handler for a script type.
	 *
	 * @param session the session of the caller
	 * @param scriptType the script type
	 * @param handler the handler
	 * @param replace whether a handler registered before is replaced
	 * @return whether the handler has been registered
	 */
	boolean registerOrgPolicyHandler(SessionToken session, String scriptType, OrgPolicyScriptHandler handler, boolean replace);

	/**
	 * @param session the session of the caller
	 * @param scriptType the script type
	 * @param handler the handler
	 * @return whether a handler has been unregistered
	 */
	boolean unregisterOrgPolicyHandler(SessionToken session, String scriptType, OrgPolicyScriptHandler handler);
}
