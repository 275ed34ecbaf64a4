package de.bellero.ilm.ws.rest.core.runtimeservice;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.LogService;
import de.bellero.ilm.core.runtimeservice.ExecutionMessageRespondingCallback;
import de.bellero.ilm.model.runtimeenvironment.messages.execution.ExecutionMessage;
import de.bellero.ilm.model.runtimeenvironment.messages.execution.ReplyMessage;
import de.bellero.ilm.util.IlmException;
import de.bellero.ilm.ws.rest.base.service.AbstractRestStub;

import java.io.IOException;
import java.net.URL;
import java.util.function.Supplier;

import javax.ws.rs.core.Response;

/**
 * The REST stub to the callback web service for {@link ExecutionMessage}s, implementing
 * {@link ExecutionMessageRespondingCallback}. The messages are posted to the callback URL and the
 * {@link ReplyMessage} is read from the response.
 */
public class ExecutionMessageNotificationRestStub extends AbstractRestStub implements ExecutionMessageRespondingCallback {

	/**
	 * Creates a new instance of this class.
	 *
	 * @param targetUrl
	 *          The URL to use to connect to the REST callback web service for execution messages.
	 * @param om
	 *          The object mapper to use for the (de)serialisation of the objects.
	 * @param logService
	 *          The log service to use.
	 */
	public ExecutionMessageNotificationRestStub(URL targetUrl, Supplier<ObjectMapper> om, LogService logService) {
		// Every request to the callback carries this fixed version. A callback implementing a
		// different version is told nothing else about the mismatch.
		super(targetUrl, "4.0.0", om, logService);
	}

	@Override
	public ReplyMessage<?> dispatch(ExecutionMessage message) {
		// dispatch and notify post to the same endpoint. Only dispatch reads the reply body.
		Request req = post(ExecutionMessageNotificationRest.PATH_DISPATCH);

		String msg;
		try {
			// message must be non-null, because the catch block reads its IDs. A serialisation
			// failure becomes the unchecked InternalServiceException.
			req.setBody(getJsonFor(ExecutionMessage.class, message));
		}
		catch (IOException ioe) {
			msg = "Creating the JSON string failed for execution message (session ID: '%s', message ID: %d) to be sent as body via '%s'.";
			msg = String.format(msg, message.sessionId, message.messageId, req);
			throw new InternalServiceException(msg, ioe);
		}

		// Any 5xx response is read as an IlmException, matching the -51010 response declared on
		// the interface. It is rethrown wrapped below, so callers only ever see unchecked
		// exceptions.
		req.addExceptionalResponse(Response.Status.Family.SERVER_ERROR, true, IlmException.class);
		try {
			// Only 200 is accepted. The raw ReplyMessage class means the generic type of the reply
			// is not checked.
			return req.getResponse(Response.Status.OK, ReplyMessage.class);
		}
		catch (IlmException ie) {
			msg = "An unexpected exception occurred when retrieving the response of the '%s'.";
			msg = String.format(msg, req);
			throw new InternalServiceException(msg, ie);
		}
	}

	@Override
	public void notify(ExecutionMessage message) {
		Request req = post(ExecutionMessageNotificationRest.PATH_DISPATCH);

		String msg;
		try {
			req.setBody(getJsonFor(ExecutionMessage.class, message));
		}
		catch (IOException ioe) {
			msg = "Creating the JSON string failed for execution message (session ID: '%s', message ID: %d) to be sent as body via '%s'.";
			msg = String.format(msg, message.sessionId, message.messageId, req);
			throw new InternalServiceException(msg, ioe);
		}

		req.addExceptionalResponse(Response.Status.Family.SERVER_ERROR, true, IlmException.class);
		try {
			// Any body the callback returns is ignored here.
			req.getVoidResponse();
		}
		catch (IlmException ie) {
			msg = "An unexpected exception occurred when retrieving the response of the '%s'.";
			msg = String.format(msg, req);
			throw new InternalServiceException(msg, ie);
		}
	}

}
