/*
 * Delivers instance state callbacks as JSON events over an open server-sent events connection. It
 * mirrors the REST stub: each instance registers a random id with its SSE connection id in a
 * shared map, drops that entry when the instance finishes or fails, and on resumption passes on
 * the connection registered under iscId. Each callback builds a payload and hands it to notify
 * with an event name. notify sends the event and blocks up to one minute for the asynchronous
 * send. A closed connection, timeout, interrupt or checked send failure surfaces as
 * ServiceConnectionException, while runtime exceptions and errors pass through unchanged.
 */
package de.bellero.ilm.ws.rest.core.executionmanager;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.ServiceConnectionException;
import de.bellero.adept2.base.communication.rest.SseHandler;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.util.UUIDTools;
import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;
import de.bellero.ilm.core.executionmanager.InstanceStateCallback;
import de.bellero.ilm.model.datamanagement.DataContainer;
import de.bellero.ilm.model.processmodel.EbpInstanceReference;
import de.bellero.ilm.ws.rest.base.service.AbstractSseStub;
import de.bellero.ilm.ws.rest.model.execution.AutoStartPendingData;
import de.bellero.ilm.ws.rest.model.execution.InstanceFailedData;
import de.bellero.ilm.ws.rest.model.execution.InstanceFinishedData;
import de.bellero.ilm.ws.rest.model.execution.InstanceResumedSseData;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;
import java.util.logging.Level;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.sse.OutboundSseEvent;

public class InstanceStateNotificationSseStub extends AbstractSseStub implements InstanceStateCallback {

	/**
	 * Maps stub id to SSE connection id and is shared between stubs. Only instanceResumed locks on
	 * it.
	 */
	protected final Map<UUID, UUID> allSseStubs;

	protected final UUID id;


	public InstanceStateNotificationSseStub(UUID sseConn, SseHandler sseHandler, Supplier<ObjectMapper> om, Map<UUID, UUID> allSseStubs, LogService logService) {
		super(sseConn, sseHandler, om, logService);

		this.allSseStubs = allSseStubs;
		this.id = UUIDTools.createRandomUUID();
		// The connection id is stored under the new stub id, so later resumptions can refer to
		// this connection by that id.
		this.allSseStubs.put(this.id, sseConn);
	}


	@Override
	public UUID getId() {
		return this.id;
	}

	@Override
	public void instanceFinished(UUID instId, DataContainer dc) {
		InstanceFinishedData ifn = new InstanceFinishedData();
		ifn.instId = instId;
		ifn.dc = dc;

		this.allSseStubs.remove(getId());

		// Event names differ from the REST path constants. For example, "instance-finished" here
		// stands against "instance-finish" there, and only "autostart-pending" is the same in
		// both.
		notify("instance-finished", InstanceFinishedData.class, ifn, instId);
	}

	@Override
	public void instanceSuspended(UUID instId) {
		notify("instance-suspended", UUID.class, instId, instId);
	}

	@Override
	public void instanceResumed(UUID instId, List<URI> newListener, UUID iscId) {
		InstanceResumedSseData ird = new InstanceResumedSseData();
		ird.instId = instId;
		ird.newListener = newListener;

		// Same rule as the REST stub. If iscId is this stub's id, its own connection is sent and
		// its entry kept. Otherwise the connection under iscId is sent, or null if none is
		// registered, and this entry is removed.
		synchronized (this.allSseStubs) {
			ird.sseConn = this.allSseStubs.get(iscId);
			if (!getId().equals(iscId)) {
				this.allSseStubs.remove(getId());
			}
		}

		// Declared as the concrete type, like the other notifications.
		notify("instance-resumed", InstanceResumedSseData.class, ird, instId);
	}

	@Override
	public void instanceFailed(UUID instId, DataContainer dc,
							   Long errorCode, String errorMessage, String state) {

		InstanceFailedData ifn = new InstanceFailedData();
		ifn.instId = instId;
		ifn.dc = dc;
		ifn.errorCode = errorCode;
		ifn.errorMessage = errorMessage;
		ifn.state = state;

		// The registration is dropped before sending, so it is gone even if the send then throws.
		this.allSseStubs.remove(getId());

		notify("instance-failed", InstanceFailedData.class, ifn, instId);
	}

	@Override
	public void autoStartPending(EbpInstanceReference activity, Long termTime, QualifiedAgent agent, List<URI> rtMgr, Boolean rtmResolved) {
		AutoStartPendingData aspn = new AutoStartPendingData();
		aspn.instId = activity.instanceId;
		aspn.activity = activity;
		aspn.termTime = termTime;
		aspn.agent = agent;
		aspn.rtMgr = rtMgr;
		aspn.rtmResolved = rtmResolved;

		notify("autostart-pending", AutoStartPendingData.class, aspn, activity.instanceId);
	}


	/**
	 * Each failure path logs or wraps the same descriptive event text, so messages identify both
	 * the event name and the instance.
	 */
	protected <T> void notify(String name, Class<T> isnClass, T isn, UUID instId) {
		String event = "%s for instance state notification (ID: %s)";
		// Example: name "instance-failed" gives "instance-failed for instance state notification
		// (ID: <instId>)". This text is used only in log and exception messages.
		event = String.format(event, name, instId);

		if (this.logger.isLoggable(Level.FINER)) {
			String msg = "About to send a %s via SSE.";
			msg = String.format(msg, event);
			this.logger.finer(msg);
		}

		OutboundSseEvent.Builder builder = getNewSseEventBuilder();
		// A null builder is treated as a closed connection, and the method fails before any
		// payload is built.
		if (null == builder) {
			String msg = "Sending the %s SSE failed. The client has closed the connection. The instance state notification will not get through, the sender will get a ServiceConnectionException.";
			msg = String.format(msg, event);
			if (this.logger.isLoggable(Level.INFO)) {
				this.logger.info(msg);
			}
			throw new ServiceConnectionException(msg);
		}

		// Passing isnClass makes the event data carry the declared payload type.
		builder.mediaType(MediaType.APPLICATION_JSON_TYPE).name(name).data(isnClass, isn);
		Future<?> res = sendEvent(builder);
		// A null future from sendEvent also means the client has closed the connection.
		if (null == res) {
			String msg = "Sending the %s SSE failed. The client has closed the connection. The instance state notification will not get through, the sender will get a ServiceConnectionException.";
			msg = String.format(msg, event);
			if (this.logger.isLoggable(Level.INFO)) {
				this.logger.info(msg);
			}
			throw new ServiceConnectionException(msg);
		}

		try {
			// Blocks the calling thread for at most one minute. Success is logged only at FINE.
			res.get(1l, TimeUnit.MINUTES);

			if (this.logger.isLoggable(Level.FINE)) {
				String msg = "Sent a %s via SSE.";
				msg = String.format(msg, event);
				this.logger.fine(msg);
			}
		}
		catch (RuntimeException re) {
			// Unchecked exceptions thrown by get itself are rethrown unchanged before the checked
			// cases below are handled.
			throw re;
		}
		catch (Error err) {
			throw err;
		}
		catch (InterruptedException | ExecutionException | TimeoutException e) {
			// unwrap the cause of a failed asynchronous send
			Throwable t;
			// Only an ExecutionException is unwrapped. For an interrupt or timeout, t is the
			// exception itself.
			if (e instanceof ExecutionException) {
				t = e.getCause();
			}
			else {
				t = e;
			}
			// An unchecked failure from the asynchronous send is rethrown unwrapped, just as if it
			// had been thrown directly.
			if (t instanceof RuntimeException) {
				throw (RuntimeException) t;
			}
			if (t instanceof Error) {
				throw (Error) t;
			}

			String msg;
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
			// The original exception or unwrapped cause becomes the cause. If an
			// ExecutionException has no cause, the wrapper gets a null cause.
			throw new ServiceConnectionException(msg, t);
		}
	}

}
