package de.bellero.adept2.core.orgmodelmanager;

import java.util.List;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.scripts.Script;
import de.bellero.adept2.model.scripts.ScriptEnvironmentException;
import de.bellero.adept2.model.scripts.ScriptEvaluationException;

/**
 * Evaluates org policies given as scripts of one script type: a script yields an org policy.
 */
public interface OrgPolicyScriptHandler {

	/**
	 * @param orgPolicyScript the script
	 * @return the errors found in the script, empty if there are none
	 */
	List<String> validateScript(Script orgPolicyScript);

	/**
	 * @param session the session to evaluate the script in
	 * @param orgPolicyScript the script
	 * @return the org policy the script yields
	 * @throws ScriptEnvironmentException if the environment for the script cannot be set up
	 * @throws ScriptEvaluationException if the script cannot be evaluated
	 */
	String evaluateScript(SessionToken session, Script orgPolicyScript)
			throws ScriptEnvironmentException, ScriptEvaluationException;
}
