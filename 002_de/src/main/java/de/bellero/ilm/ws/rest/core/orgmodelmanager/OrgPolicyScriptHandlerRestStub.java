/*
 * Implements OrgPolicyScriptHandler on the client side by sending each call as a JSON POST to the
 * remote handler at the target URL, using the paths from OrgPolicyScriptHandlerRest. Each method
 * follows the same order: build the request with post, serialize the body, register which error
 * statuses map to which exception types, then read the response. Serialization failures and
 * unexpected IlmExceptions are wrapped in an unchecked InternalServiceException. evaluateScript
 * rethrows its two script exceptions unchanged.
 */
package de.bellero.ilm.ws.rest.core.orgmodelmanager;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.util.Base64;
import de.bellero.ilm.base.sessionmanagement.SessionToken;
import de.bellero.ilm.core.orgmodelmanager.OrgPolicyScriptHandler;
import de.bellero.ilm.model.scripts.Script;
import de.bellero.ilm.model.scripts.ScriptEnvironmentException;
import de.bellero.ilm.model.scripts.ScriptEvaluationException;
import de.bellero.ilm.util.IlmException;
import de.bellero.ilm.ws.rest.base.service.AbstractRestStub;
import de.bellero.ilm.ws.rest.model.scripts.ScriptWithToken;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.Response.Status.Family;

@SuppressWarnings("javadoc")
public class OrgPolicyScriptHandlerRestStub extends AbstractRestStub implements OrgPolicyScriptHandler {

	public OrgPolicyScriptHandlerRestStub(URL targetUrl, Supplier<ObjectMapper> objectMapper, LogService logService) {
		super(targetUrl, "3.0.0", objectMapper, logService);
	}

	@Override
	public List<String> validateScript(Script script) {
		Request req = post(OrgPolicyScriptHandlerRest.PATH_SCRIPT_VALIDATION);

		// A body that cannot be turned into JSON is a local failure, so the request is never sent.
		try {
			req.setBody(getJsonFor(Script.class, script));
		} catch (IOException ioe) {
			String msg = "Creating the JSON string failed for the script '%s' to be sent as body via '%s'.";
			msg = String.format(msg, script, req);
			throw new InternalServiceException(msg, ioe);
		}

		// Any 5xx answer surfaces as an IlmException, which the catch below wraps in
		// InternalServiceException, so callers of validateScript see no checked exception.
		req.addExceptionalResponse(Family.SERVER_ERROR,
				true,
				IlmException.class);

		try {
			return req.getResponse(Status.OK, new TypeReference<List<String>>() {});
		} catch (IlmException ie) {
			String msg = "An unexpected exception occurred when retrieving the response of the '%s'.";
			msg = String.format(msg, req);
			throw new InternalServiceException(msg, ie);
		}
	}

	@Override
	public String evaluateScript(SessionToken session, Script script) throws ScriptEnvironmentException, ScriptEvaluationException {
		Request req = post(OrgPolicyScriptHandlerRest.PATH_SCRIPT_EVALUATION);

		// try-with-resources closes the stream once all caller URIs are added. Each URI, in ASCII
		// form, becomes its own x-AF-Caller-URI parameter, so two caller URIs give two repeated
		// parameters.
		try (Stream<URI> s = session.callerUris.stream()) {
			req.addQueryParam("x-AF-Session-ID", session.sessionId.toString());
			for (Iterator<String> it = s.map(u -> u.toASCIIString()).iterator(); it.hasNext();) {
				req.addQueryParam("x-AF-Caller-URI", it.next());
			}
		}

		// Copies the script fields into a ScriptWithToken and adds the session token as Base64
		// text from encodeBytes, so the token can travel inside the JSON body.
		ScriptWithToken swt = new ScriptWithToken();
		swt.type = script.type;
		swt.name = script.name;
		swt.inputValues = script.inputValues;
		swt.extensions = script.extensions;
		swt.body = script.body;
		swt.token = Base64.encodeBytes(session.token);

		try {
			req.setBody(getJsonFor(ScriptWithToken.class, swt));
		} catch (IOException ioe) {
			String msg = "Creating the JSON string failed for the script ('%s') with token to be sent as body via '%s'.";
			msg = String.format(msg, script, req);
			throw new InternalServiceException(msg, ioe);
		}

		// Status 400 maps to ScriptEvaluationException and 500 to ScriptEnvironmentException, next
		// to the SERVER_ERROR family mapping to a plain IlmException.
		req.addExceptionalResponse(Status.BAD_REQUEST,
				true,
				ScriptEvaluationException.class);

		req.addExceptionalResponse(Status.INTERNAL_SERVER_ERROR,
				true,
				ScriptEnvironmentException.class);

		req.addExceptionalResponse(Family.SERVER_ERROR,
				true,
				IlmException.class);

		try {
			return req.getStringResponse(Status.OK);
		} catch (IlmException ie) {
			// Rethrows the two declared script exceptions as they are so callers can tell them
			// apart; any other IlmException becomes an InternalServiceException.
			if (ie instanceof ScriptEnvironmentException) {
				throw (ScriptEnvironmentException) ie;
			} else if (ie instanceof ScriptEvaluationException) {
				throw (ScriptEvaluationException) ie;
			}

			String msg = "An unexpected exception occurred when retrieving the response of the '%s'.";
			msg = String.format(msg, req);
			throw new InternalServiceException(msg, ie);
		}
	}

}
