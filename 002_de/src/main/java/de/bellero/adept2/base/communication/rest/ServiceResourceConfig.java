/*
 * Holds fixed settings shared by REST service resources: stack-trace suppression, the iterator
 * default count and alive-time extension, a log service, and an SSE handler.
 */
package de.bellero.adept2.base.communication.rest;

import de.bellero.adept2.base.service.LogService;

public class ServiceResourceConfig {

    private final SseHandler sseHandler;
    protected final boolean suppressStack;
    protected final int iteratorDefaultCount;
    protected final long iteratorAliveTimeExtension;
    protected final LogService logService;

    public ServiceResourceConfig(boolean suppressStack, int iteratorDefaultCount, long iteratorAliveTimeExtension,
	    long sseReconnectDelay, LogService logService) {
	// The reconnect delay is not kept as a field. It exists only inside this SseHandler, created
	// once per config, and getSseHandler hands the same instance to every caller.
	this.sseHandler = new SseHandler(sseReconnectDelay, logService);
	this.suppressStack = suppressStack;
	this.iteratorDefaultCount = iteratorDefaultCount;
	this.iteratorAliveTimeExtension = iteratorAliveTimeExtension;
	this.logService = logService;
    }

    public boolean getSuppressStack() {
	return this.suppressStack;
    }

    public int getIteratorDefaultCount() {
	return this.iteratorDefaultCount;
    }

    public long getIteratorAliveTimeExtension() {
	return this.iteratorAliveTimeExtension;
    }

    public LogService getLogService() {
	return this.logService;
    }

    public SseHandler getSseHandler() {
	return this.sseHandler;
    }

}
