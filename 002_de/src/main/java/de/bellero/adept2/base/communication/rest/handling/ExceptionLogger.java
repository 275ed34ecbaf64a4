/*
 * Logs each exception that Jersey reports for a request, together with its server log id. The
 * single instance acts as the application listener and, because onRequest returns itself, as the
 * request listener for every request; only ON_EXCEPTION events are handled.
 * ExceptionHandler.ExpectedException instances are logged at INFO with the log id of their
 * response exception. All other exceptions are logged at WARNING with an id taken from the
 * ExceptionHandler.
 */
package de.bellero.adept2.base.communication.rest.handling;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.model.communication.webservice.StackSuppressingException;

import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.glassfish.jersey.server.internal.process.MappableException;
import org.glassfish.jersey.server.monitoring.ApplicationEvent;
import org.glassfish.jersey.server.monitoring.ApplicationEventListener;
import org.glassfish.jersey.server.monitoring.RequestEvent;
import org.glassfish.jersey.server.monitoring.RequestEventListener;

public class ExceptionLogger implements ApplicationEventListener, RequestEventListener {

	protected final Logger 			logger;
	protected final ExceptionHandler 	excpHandler;

	
	/**
	 * @param excpHandler
	 * @param logService
	 */
	public ExceptionLogger(ExceptionHandler excpHandler, LogService logService) {
		this.logger = logService.getClassSpecificJulLogger(getClass());
		this.excpHandler = excpHandler;
	}


	@Override
	public void onEvent(ApplicationEvent event) {
		// ignore other events
	}


	/**
	 * Returning this instead of null is what makes Jersey deliver each request's events to
	 * onEvent(RequestEvent).
	 */
	@Override
	public RequestEventListener onRequest(RequestEvent event) {
		// return the current listener
		return this;
	}


	@Override
	public void onEvent(RequestEvent event) {
		if(RequestEvent.Type.ON_EXCEPTION == event.getType()) {
			Throwable t;
			// Strips nested MappableException wrappers, so the throwable that is classified and
			// logged is the first cause that is not one.
			for(t = event.getException();  t instanceof MappableException;  t = t.getCause()) {}
			
			StackSuppressingException sse = null;
			UUID serverLogId;
			String msg;
			Level l;
			if(t instanceof ExceptionHandler.ExpectedException) {
				sse = ((ExceptionHandler.ExpectedException) t).getResponseException();
				serverLogId = sse.getLogId();
				msg = "An expected exception occurred. Its serverLogId is '%s'.";
				l = Level.INFO;
			} else {
				serverLogId = excpHandler.getServerLogId(t);
				msg = "An unexpected exception occurred. Its serverLogId is '%s'.";
				l= Level.WARNING;
			}
			// log the exception
			logException(getClass(), logger, l, msg, t, serverLogId);
		}
	}


	/**
	 * @param loggingClass
	 * @param logger
	 * @param level
	 * @param msg
	 * @param t
	 * @param serverLogId 
	 */
	public static void logException(Class<?> loggingClass, Logger logger, Level level,
	                                String msg, Throwable t, UUID serverLogId) {
		// The LogRecord is built by hand so the source class can be set to loggingClass instead of
		// being inferred from the caller. msg is a format string whose %s receives serverLogId.
		// Nothing is formatted when the level is disabled.
		if(logger.isLoggable(level)) {
			LogRecord lr = new LogRecord(level, String.format(msg, serverLogId));
			lr.setSourceClassName(loggingClass.getName());
			lr.setLoggerName(logger.getName());
			lr.setMillis(serverLogId.getMostSignificantBits());  // TODO find a better solution
			lr.setThrown(t);
			logger.log(lr);
		}
	}


}
