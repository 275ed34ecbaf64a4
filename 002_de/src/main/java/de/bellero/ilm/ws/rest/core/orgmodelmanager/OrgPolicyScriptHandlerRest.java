/*
 * Declares the JSON REST contract that a remote org policy script handler serves at its callback
 * URL, with one POST operation that validates a script and one that evaluates it. The path
 * constants are shared with OrgPolicyScriptHandlerRestStub, which builds its requests against
 * them. Evaluation takes the session id and caller URIs as query parameters and the session token
 * inside the ScriptWithToken body. Failures are reported as typed exceptions under distinct HTTP
 * status codes.
 */
package de.bellero.ilm.ws.rest.core.orgmodelmanager;

import de.bellero.adept2.model.communication.webservice.ApiLevel;
import de.bellero.adept2.model.communication.webservice.ApiLevel.Level;
import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.OperationResponses;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.ilm.model.scripts.Script;
import de.bellero.ilm.model.scripts.ScriptEnvironmentException;
import de.bellero.ilm.model.scripts.ScriptEvaluationException;
import de.bellero.ilm.util.IlmException;
import de.bellero.ilm.ws.rest.model.scripts.ScriptWithToken;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.List;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@SuppressWarnings("javadoc")
@Resource(value = "OrgPolicyScriptHandler", explicitHeaderParameters = true)
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public interface OrgPolicyScriptHandlerRest {

	/**
	 * OrgPolicyScriptHandlerRestStub also uses both constants to address these operations, so the
	 * two sides must keep the same values.
	 */
	String PATH_SCRIPT_VALIDATION = "scriptValidation";
	String PATH_SCRIPT_EVALUATION = "scriptEvaluation";

	/**
	 * Returns problem messages as a list that is never null; an empty list means the script has no
	 * problems.
	 */
	@POST
	@Path("/" + PATH_SCRIPT_VALIDATION)
	@OperationResponses({
			@OperationResponse(description = "A list of messages describing problems in the script. This is the empty list in case the script contains no problems."),
			@OperationResponse(statusCode = -51010, value = IlmException.class, allowPlainText = true, description = "An unexpected problem occurred.") })
	@NotNull
	List<String> validateScript(@HeaderParam("x-AF-Accept-Version") String acceptVersion, @Valid Script script);

	/**
	 * Needs API level PLUS, may answer in plain text as well as JSON, and must return a non-empty
	 * string.
	 */
	@POST
	@Path("/" + PATH_SCRIPT_EVALUATION)
	@ApiLevel(Level.PLUS)
	@Produces({ MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN })
	@OperationResponses({
			@OperationResponse(description = "An org policy without dependencies to be resolved directly. This is the interpretation of the designated script."),
			@OperationResponse(statusCode = HttpURLConnection.HTTP_BAD_REQUEST, value = { ScriptEvaluationException.class, IlmException.class }, allowPlainText = true, description = "A ScriptEvaluationException indicates a problem while preparing the script environment. This problem is not directly caused by executing the script."),
			@OperationResponse(statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR, value = { ScriptEnvironmentException.class, IlmException.class }, allowPlainText = true, description = "A ScriptEnvironmentException indicates a problem while evaluating the script."),
			@OperationResponse(statusCode = -51010, value = IlmException.class, allowPlainText = true, description = "An unexpected problem occurred.") })
	@NotEmpty
	String evaluateScript(@HeaderParam("x-AF-Accept-Version") String acceptVersion,
			@NotNull @QueryParam("x-AF-Session-ID") UUID sessionId, @NotNull @QueryParam("x-AF-Caller-URI") List<URI> callerUris,
			@Valid ScriptWithToken script);

}
