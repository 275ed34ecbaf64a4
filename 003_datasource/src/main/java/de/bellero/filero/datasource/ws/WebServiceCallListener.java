package de.bellero.filero.datasource.ws;

import java.util.Collections;
import java.util.Map;

/**
 * Listener that is told about every web service call a {@link WsFileroDataSource} makes, before the request is sent
 * and after the response arrived (or the call failed).
 *
 * @see WsFileroDataSourceProperties#WEB_SERVICE_CALL_LISTENER
 */
public interface WebServiceCallListener {

	/**
	 * Called before a request is sent.
	 *
	 * @param callDetails the details of the call; the message is the request
	 */
	void beforeCall(CallDetails callDetails);

	/**
	 * Called after the response arrived or the call failed.
	 *
	 * @param callDetails the details of the call; the message is the response (null if the call failed)
	 */
	void afterCall(CallDetails callDetails);

	/**
	 * The details of one web service call. The request and the response of a call carry the same request ID.
	 */
	public static class CallDetails {

		private final long requestId;

		private final Ticket ticket;

		private final WebServiceOperation operation;

		private final Object[] parameters;

		private final Object message;

		private final Map<String, String> appContext;

		/**
		 * @param requestId the ID that pairs request and response
		 * @param ticket the ticket the call is made with (null for a login)
		 * @param operation the called operation
		 * @param parameters the parameters the caller gave, for logging
		 * @param message the request or response object
		 * @param appContext the application context of the connection (null means empty)
		 */
		public CallDetails(long requestId, Ticket ticket, WebServiceOperation operation, Object[] parameters, Object message,
				Map<String, String> appContext) {
			this.requestId = requestId;
			this.ticket = ticket;
			this.operation = operation;
			// Null becomes an empty array, so getParameters never returns null. A non-null array
			// is kept as given, not copied.
			this.parameters = parameters != null ? parameters : new Object[0];
			this.message = message;
			// A read-only view, not a copy: later changes to the given map show through.
			this.appContext = appContext != null ? Collections.unmodifiableMap(appContext) : Collections.emptyMap();
		}

		public long getRequestId() {
			return requestId;
		}

		public Ticket getTicket() {
			return ticket;
		}

		public WebServiceOperation getOperation() {
			return operation;
		}

		public Object[] getParameters() {
			// Cloned so that a listener cannot alter the stored array; the parameter objects
			// themselves are shared.
			return parameters.clone();
		}

		public Object getMessage() {
			// The request in beforeCall; in afterCall the response, or null if the call failed.
			return message;
		}

		public Map<String, String> getAppContext() {
			return appContext;
		}
	}
}
