package de.bellero.adept2.base.communication.rest;

import de.bellero.adept2.model.communication.webservice.StackSuppressingException;

import java.util.UUID;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * Pluggable policy for turning service exceptions into responses, separating expected client
 * errors (not logged) from unexpected failures (logged once with a log id).
 */
public interface ExceptionHandler {

  /**
   * Wraps an exception that was thrown from a service and should not be logged.
   *
   * @param t
   *     The exception that was thrown from a service (or from preparation of a service call).
   * @param resultCode
   *     The result code to be used in the response, which usually represents a 4xx code.
   * @return The wrapped exception that can be thrown.
   */
  ExpectedException wrapExpectedException(Throwable t, Response.Status resultCode);

  /**
   * Wraps a runtime exception that was thrown from the framework or from a server-specific processing (e.g. by a service) and thus should logged.
   *
   * @param t
   *     The exception that was thrown from a service (or from preparation of a service call).
   * @return The wrapped exception that can be thrown.
   */
  Exception wrapUnexpectedException(Throwable t);

  /**
   * Returns the server log id, which is an ID for the the exception stack trace log entry belonging to the given exception in the server log.
   *
   * @param t
   *     The exception of which to get the server log id of.
   * @return The server log id of <code>t</code>. This can also be <code>null</code>. This method is not expected to log the exception
   *     because this would lead to an exception logged twice.
   */
  UUID getServerLogId(Throwable t);

  /**
   * Carries the original cause plus a ready user response whose entity must be a
   * StackSuppressingException, otherwise getResponseException fails with a ClassCastException.
   */
  public static class ExpectedException extends WebApplicationException {

    private static final long serialVersionUID = 1L;

    /**
     * Creates an exception that should not be taken into the server log. It internally holds the original exception and also a response for the
     * user. The user response contains a wrapped exception object actually.
     *
     * @param throwable
     *     The original exception that should not be taken into the server log.
     * @param response
     *     The response for the user. The response contains a wrapped exception object actually.
     */
    public ExpectedException(Throwable throwable, Response response) {
      super(throwable, response);
    }

    /**
     * @return The response sent to the user as an exception object.
     */
    public StackSuppressingException getResponseException() {
      return (StackSuppressingException) getResponse().getEntity();
    }
  }
}
