package de.bellero.adept2.base.communication.rest;

import de.bellero.adept2.base.communication.ServiceConnectionException;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.types.Triple;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.sse.OutboundSseEvent;
import javax.ws.rs.sse.Sse;
import javax.ws.rs.sse.SseEventSink;

/**
 * Registry of open SSE connections keyed by a random UUID. Each entry holds the Sse factory, its
 * sink and a per-connection counter used as the event id.
 */
public class SseHandler {

	/** Name of the {@link OutboundSseEvent} in case of a new connection */
	public static final String SSE_NAME_CONN_ESTABLISHED = "SseConnectionEstablished";

	protected final Logger					logger;
	protected final Map<UUID, Triple<Sse, SseEventSink, AtomicLong>>	sseMap;

	protected final long 					sseReconnectDelay;



	/**
	 * @param sseReconnectDelay
	 * @param logService
	 */
	public SseHandler(long sseReconnectDelay, LogService logService) {
		this.logger = logService.getClassSpecificJulLogger(getClass());
		this.sseMap = new ConcurrentHashMap<>();

		this.sseReconnectDelay = sseReconnectDelay;
	}


	/**
	 * Stores the sse-object, send an ID as event and return the generated ID
	 * @param sse
	 * @param sink
	 * @return
	 */
	public UUID initSse(Sse sse, SseEventSink sink) {
		ArgChecks.notNull(sse, "sse");
		ArgChecks.notNull(sink, "sink");
		
		Triple<Sse, SseEventSink, AtomicLong> curr = null;
		Triple<Sse, SseEventSink, AtomicLong> newSse = new Triple<>(sse, sink, new AtomicLong());
		// generate new UUID and store Sse/Sink in Map with UUID as key
		UUID ret;
		// Loops until putIfAbsent finds a free key, so an existing connection is never overwritten
		// even on a UUID collision.
		do {
			ret = UUID.randomUUID();
			curr = sseMap.putIfAbsent(ret, newSse);
		} while(null != curr);
		
		// send response and initialize Sse
		String eventName = SSE_NAME_CONN_ESTABLISHED;
		OutboundSseEvent.Builder builder = sse.newEventBuilder();
		// The first event always gets id 0. Every later event on this connection takes the next
		// counter value.
		builder.name(eventName).id(Long.toString(newSse.getThird().getAndIncrement()));
		// A negative delay means the reconnect delay is not set on events, so the client keeps its
		// own default.
		if(0 <= sseReconnectDelay)  builder.reconnectDelay(sseReconnectDelay);
		builder.data(ret.toString());
		
		try {
			// Blocks for up to one minute, so the caller only gets the UUID once the client has
			// received it.
			Future<?> res = sink.send(builder.build()).toCompletableFuture();
			res.get(1, TimeUnit.MINUTES);
			
			if(logger.isLoggable(Level.FINE)) {
				String msg = "Sent a %s via SSE to %s (%s).";
				msg = String.format(msg, eventName, ret, sink);
				logger.fine(msg);
			}
		} catch(RuntimeException re) {
			// The connection stays registered in sseMap when initialisation fails. The throwable
			// is sent to the client and then rethrown to the caller.
			throw  sendThrowable(eventName, ret, builder, sink, re);
		} catch(Error err) {
			throw  sendThrowable(eventName, ret, builder, sink, err);
		} catch(InterruptedException | ExecutionException | TimeoutException e) {
			// unpack any occurred exception
			Throwable t;
			// ExecutionException only wraps the real failure of the asynchronous send, so its
			// cause is what gets reported.
			if(e instanceof ExecutionException) {  t = e.getCause();  }
			else                                {  t = e;  }
			
			if(t instanceof RuntimeException) {  throw sendThrowable(eventName, ret, builder, sink, (RuntimeException) t);  }
			if(t instanceof Error           ) {  throw sendThrowable(eventName, ret, builder, sink, (Error) t);  }
			
			// servere errors -> if the sending fails for another reason, remark this
			String msg;
			if(e instanceof InterruptedException) {
				msg = "Interrupted while waiting for sending the asynchronous %s to %s (%s).";
			} else if(e instanceof TimeoutException) {
				msg = "Sending the %s asynchronously did not succeed within one minute to %s (%s).";
			} else {
				msg = "Sending the %s to %s (%s) failed with an unexpected exception. Wrapping \u00ect in a ServiceConnectionException.";
			}
			msg = String.format(msg, eventName, ret, sink);
			// Checked failures (interrupt, timeout, other causes) are wrapped so the method needs
			// no throws clause.
			throw sendThrowable(eventName, ret, builder, sink, new ServiceConnectionException(msg, t));
		} // end of catch() for the sending of the first message
		
		return ret;
	}


	/**
	 * @param <T>
	 * @param eventName
	 * @param sseId
	 * @param builder
	 * @param sink
	 * @param t
	 */
	@SuppressWarnings("boxing")
	private <T extends Throwable> T sendThrowable(String eventName, UUID sseId, OutboundSseEvent.Builder builder, SseEventSink sink, T t) {
		try {
			builder.mediaType(MediaType.APPLICATION_JSON_TYPE)
			       .data(t);
			// This send is not awaited, so only failures thrown synchronously reach the catch
			// below.
			sink.send(builder.build());
		} catch(Throwable innerT) {
			if(logger.isLoggable(Level.INFO)) {
				String msg = "A throwable ('%s: %s') occurred while initialising SSE (%s) to %s (%s). "
						   + "Sending the throwable via SSE failed too. Closing the sink, the client will not be informed otherwise. "
						   + "The following exception occurred when trying to send the first exception: ";
				msg = String.format(msg,
				          t     .getClass().getName(), t     .getMessage(),
				          eventName, sseId, sink);
				logger.info(msg);
			}
			try {
				// Closing the sink is the only remaining signal to the client once sending the
				// error has failed.
				sink.close();
			} catch(Throwable closeT) {
				if(logger.isLoggable(Level.WARNING)) {
					String msg = "A throwable ('%s: %s') occurred while initialising SSE (%s) to %s (%s). "
							   + "Sending the throwable via SSE failed too ('%s: %s'). Closing the sink also failed. The client will not be informed. "
							   + "The following exception occurred when trying to close the sink: ";
					msg = String.format(msg,
					          t     .getClass().getName(), t     .getMessage(),
					          eventName, sseId, sink,
					          innerT.getClass().getName(), innerT.getMessage());
					logger.warning(msg);
				}
			}
		} // end of catch() for the sending of the exception
		
		return t;
	}


	/**
	 * @param sseId the id of the sse
	 * @return
	 */
	public OutboundSseEvent.Builder getNewSseEventBuilder(UUID sseId) {
		ArgChecks.notNull(sseId, "sseId");
		
		Triple<Sse, SseEventSink, AtomicLong> sse = sseMap.get(sseId);
		OutboundSseEvent.Builder ret = null;
		if(null != sse  &&  sse.getSecond().isClosed()) {
			// no listener anymore -> unregister and remove sse
			unregisterAndCloseSse(sseId);
			sse = null;
		}
		if(null != sse) {
			ret = sse.getFirst().newEventBuilder();
		}
		return ret;
	}


	/**
	 * @param sseId
	 * @param builder
	 * @return the stage to track the status of the sending
	 */
	public Future<?> sentEvent(UUID sseId, OutboundSseEvent.Builder builder) {
		Triple<Sse, SseEventSink, AtomicLong> sse = sseMap.get(sseId);
		Future<?> ret = null;
		if(null != sse  &&  sse.getSecond().isClosed()) {
			// no listener anymore -> unregister and remove sse
			unregisterAndCloseSse(sseId);
			sse = null;
		}
		if(null != sse) {
			builder.id(Long.toString(sse.getThird().getAndIncrement()));
			if(0 <= sseReconnectDelay)  builder.reconnectDelay(sseReconnectDelay);
			ret = sse.getSecond().send(builder.build()).toCompletableFuture();
		}
		return ret;
	}


	/**
	 * @param sseId
	 * @return whether the given SSE was found and deleted
	 */
	public boolean unregisterAndCloseSse(UUID sseId) {
		ArgChecks.notNull(sseId, "sseId");
		
		// Removing before closing means concurrent callers find no entry and skip this connection.
		Triple<Sse, SseEventSink, AtomicLong> ret = sseMap.remove(sseId);
		if(null != ret  &&  !ret.getSecond().isClosed()) {
			ret.getSecond().close();
		}
		return null != ret;
	}


}
