/*
 * Binds a stub to one SSE connection: the connection UUID and the SseHandler are fixed at
 * construction, and both helpers pass that UUID, so every event builder and every send targets the
 * same connection.
 */
package de.bellero.ilm.ws.rest.base.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.SseHandler;
import de.bellero.adept2.base.service.LogService;

import java.util.UUID;
import java.util.concurrent.Future;
import java.util.function.Supplier;

import javax.ws.rs.sse.OutboundSseEvent;

public class AbstractSseStub extends AbstractStub
{
	protected final SseHandler	sseHandler;
	protected final UUID		sseConn;



	protected AbstractSseStub(UUID sseConn, SseHandler sseHandler, Supplier<ObjectMapper> om, LogService logService)
	{
		super(om, logService);
		this.sseHandler = sseHandler;
		this.sseConn = sseConn;
	}

	protected OutboundSseEvent.Builder getNewSseEventBuilder()
	{
		return this.sseHandler.getNewSseEventBuilder(this.sseConn);
	}

	protected Future<?> sendEvent(OutboundSseEvent.Builder builder)
	{
		return this.sseHandler.sentEvent(this.sseConn, builder);
	}
}
