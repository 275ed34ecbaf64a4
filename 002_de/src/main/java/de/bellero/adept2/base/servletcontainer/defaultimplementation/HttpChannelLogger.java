package de.bellero.adept2.base.servletcontainer.defaultimplementation;

import de.bellero.adept2.base.service.LogService;

import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jetty.server.HttpChannel;
import org.eclipse.jetty.server.Request;

/**
 * Logs the handling of requests and responses by the servlet container: the begin and end of
 * requests and responses with FINE, dispatching and commits with FINER, content with FINEST and
 * failures with WARNING.
 */
public class HttpChannelLogger implements HttpChannel.Listener {

	/** The logger. */
	protected final Logger logger;

	/**
	 * @param logService
	 *            the log service
	 */
	public HttpChannelLogger(LogService logService) {
		this.logger = logService.getClassSpecificJulLogger(getClass());
	}

	/**
	 * Logs an event of a request.
	 */
	protected void log(Level level, String event, Request request) {
		if (logger.isLoggable(level)) {
			logger.log(level, String.format("%s: %s %s (%s)", event, request.getMethod(), request.getRequestURI(), request.getRemoteAddr()));
		}
	}

	/**
	 * Logs a failure of a request.
	 */
	protected void log(String event, Request request, Throwable failure) {
		if (logger.isLoggable(Level.WARNING)) {
			String msg = String.format("%s: %s %s (%s)", event, request.getMethod(), request.getRequestURI(), request.getRemoteAddr());
			logger.log(Level.WARNING, msg, failure);
		}
	}

	/**
	 * Logs content of a request or response.
	 */
	protected void log(String event, Request request, ByteBuffer content) {
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest(String.format("%s: %s %s, %d bytes", event, request.getMethod(), request.getRequestURI(), content.remaining()));
		}
	}

	@Override
	public void onRequestBegin(Request request) {
		log(Level.FINE, "Request begin", request);
	}

	@Override
	public void onBeforeDispatch(Request request) {
		log(Level.FINER, "Before dispatch", request);
	}

	@Override
	public void onDispatchFailure(Request request, Throwable failure) {
		log("Dispatch failure", request, failure);
	}

	@Override
	public void onAfterDispatch(Request request) {
		log(Level.FINER, "After dispatch", request);
	}

	@Override
	public void onRequestContent(Request request, ByteBuffer content) {
		log("Request content", request, content);
	}

	@Override
	public void onRequestContentEnd(Request request) {
		log(Level.FINEST, "Request content end", request);
	}

	@Override
	public void onRequestTrailers(Request request) {
		log(Level.FINEST, "Request trailers", request);
	}

	@Override
	public void onRequestEnd(Request request) {
		log(Level.FINE, "Request end", request);
	}

	@Override
	public void onRequestFailure(Request request, Throwable failure) {
		log("Request failure", request, failure);
	}

	@Override
	public void onResponseBegin(Request request) {
		log(Level.FINE, "Response begin", request);
	}

	@Override
	public void onResponseCommit(Request request) {
		log(Level.FINER, "Response commit", request);
	}

	@Override
	public void onResponseContent(Request request, ByteBuffer content) {
		log("Response content", request, content);
	}

	@Override
	public void onResponseEnd(Request request) {
		log(Level.FINE, "Response end", request);
	}

	@Override
	public void onResponseFailure(Request request, Throwable failure) {
		log("Response failure", request, failure);
	}

	@Override
	public void onComplete(Request request) {
		if (logger.isLoggable(Level.FINE)) {
			logger.fine(String.format("Complete: %s %s -> %d", request.getMethod(), request.getRequestURI(), request.getResponse().getStatus()));
		}
	}
}
