package de.bellero.ilm.core.orgmodelmanager;

import de.bellero.ilm.base.sessionmanagement.SessionToken;
import de.bellero.ilm.model.scripts.Script;
import de.bellero.ilm.model.scripts.ScriptEnvironmentException;
import de.bellero.ilm.model.scripts.ScriptEvaluationException;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

/**
 * Script handler for Organizational Model policy scripts.
 *
 */
public interface OrgPolicyScriptHandler {

    /**
     * Validate the provided organizational policy script snippet.
     *
     * @param orgPolicyScript
     *        the script that has to be validated
     *
     * @return a list of validation errors found for this script, or empty if none
     */
    @NotNull
    List<String> validateScript(@NotNull @Valid Script orgPolicyScript);

    /**
     * Evaluate the provided organizational model policy script snippet.<br>
     * The provided session is used to access necessary information to run the script, e.g. via
     * the process token.
     *
     * @param sessionToken
     *        the session to use for script evaluation
     * @param orgPolicyScript
     *        the script that has to be run
     *
     * @return the result of the script's run
     *
     * @throws ScriptEnvironmentException
     *         if the handler is unable to setup a script environment for the provided script, e.g. if a web service can not be reached
     * @throws ScriptEvaluationException
     *         if the script can not be evaluated, e.g. because it relies on unknown data, generic or manually defined, fails for a similar reason
     */
    @NotEmpty
    String evaluateScript(@NotNull @Valid SessionToken sessionToken, @NotNull @Valid Script orgPolicyScript)
            throws ScriptEnvironmentException, ScriptEvaluationException;

}
