/*
 * Pushes an execution message to a client as a server-sent event on that client's registered SSE
 * connection, and blocks until the event is sent or one minute passes. The base class supplies the
 * event builder and the send. Each of these can report a closed connection by returning null.
 * Every failure reaches the caller either as the original unchecked throwable or as a
 * ServiceConnectionException. The event name equals ExecutionMessageNotificationRest.PATH_DISPATCH
 * and the payload is the message as JSON.
 */
package de.bellero.ilm.ws.rest.core.runtimeservice;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.ServiceConnectionException;
import de.bellero.adept2.base.communication.rest.SseHandler;
import de.bellero.adept2.base.service.LogService;
import de.bellero.ilm.core.runtimeservice.ExecutionMessageCallback;
import de.bellero.ilm.model.runtimeenvironment.messages.execution.ExecutionMessage;
import de.bellero.ilm.ws.rest.base.service.AbstractSseStub;

import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;
import java.util.logging.Level;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.sse.OutboundSseEvent;

public class ExecutionMessageNotificationSseStub extends AbstractSseStub implements ExecutionMessageCallback {

	public ExecutionMessageNotificationSseStub(UUID sseConn, SseHandler sseHandler, Supplier<ObjectMapper> om,
			LogService logService) {
		super(sseConn, sseHandler, om, logService);
	}

	@Override
	public void notify(ExecutionMessage message) {
		String event = "%s for execution message (session ID: '%s', message ID: %d)";
		event = String.format(event, ExecutionMessageNotificationRest.PATH_DISPATCH, message.sessionId, message.messageId);
		String msg;
		if (logger.isLoggable(Level.FINER)) {
			msg = "About to send a %s via SSE.";
			msg = String.format(msg, event);
			logger.finer(msg);
		}

		OutboundSseEvent.Builder builder = getNewSseEventBuilder();
		// A null builder means the client has already closed the connection. Throwing here, before
		// anything is built, makes the sender fail at once instead of waiting for a reply that
		// cannot come.
		if (null == builder) {
			msg = "Sending the %s SSE failed. The client has closed the connection. The execution message will not get through, the sender will get a ServiceConnectionException.";
			msg = String.format(msg, event);
			if (logger.isLoggable(Level.INFO)) {
				logger.info(msg);
			}
			throw new ServiceConnectionException(msg);
		}

		// The event name comes from the REST callback's path constant. Clients of both callback
		// kinds therefore see the same identifier, which also matches
		// RemoteActivityStartingRest.SSE_NAME_EXECUTION_MESSAGE.
		builder.mediaType(MediaType.APPLICATION_JSON_TYPE).name(ExecutionMessageNotificationRest.PATH_DISPATCH)
				.data(ExecutionMessage.class, message);

		Future<?> res = sendEvent(builder);
		if (null == res) {
			msg = "Sending the %s SSE failed. The client has closed the connection. The execution message will not get through, the sender will get a ServiceConnectionException.";
			msg = String.format(msg, event);
			if (logger.isLoggable(Level.INFO)) {
				logger.info(msg);
			}
			throw new ServiceConnectionException(msg);
		}
		try {
			// The bounded wait turns an asynchronous send into a synchronous notify. A send that
			// never finishes surfaces as a TimeoutException after one minute rather than blocking
			// forever.
			res.get(1, TimeUnit.MINUTES);
			if (logger.isLoggable(Level.FINE)) {
				msg = "Sent a %s via SSE.";
				msg = String.format(msg, event);
				logger.fine(msg);
			}
		}
		catch (RuntimeException | Error err) {
			// Unchecked throwables from the wait, such as a cancelled future, pass through
			// unchanged. The branch below then only sees the three checked exceptions.
			throw err;
		}
		catch (InterruptedException | ExecutionException | TimeoutException e) {
			Throwable t;
			// An ExecutionException only carries the send's real failure as its cause. The cause
			// is rethrown as is if it is unchecked and wrapped otherwise; the interrupt and
			// timeout exceptions themselves become the wrapped cause.
			if (e instanceof ExecutionException) {
				t = e.getCause();
			}
			else {
				t = e;
			}

			if (t instanceof RuntimeException) {
				throw (RuntimeException) t;
			}
			if (t instanceof Error) {
				throw (Error) t;
			}

			if (e instanceof InterruptedException) {
				msg = "Interrupted while waiting for sending the asynchronous %s. Forwarding a ServiceConnectionException.";
			}
			else if (e instanceof TimeoutException) {
				msg = "Sending the %s asynchronously did not succeed within one minute. Forwarding a ServiceConnectionException.";
			}
			else {
				msg = "Sending the %s failed with an unexpected exception. Wrapping \u00ect in a ServiceConnectionException.";
			}
			msg = String.format(msg, event);
			throw new ServiceConnectionException(msg, t);
		}
	}

}
