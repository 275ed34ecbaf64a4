package de.bellero.adept2.base.communication.rest;

import javax.ws.rs.core.Response;

/**
 * Catch-all mapper: every Throwable reaching it, including expected exceptions, becomes a 500
 * whose entity is the wrapped exception.
 */
public class ExceptionMapper implements javax.ws.rs.ext.ExceptionMapper<Throwable> {

  protected final ExceptionHandler excpHandler;

  /**
   * Creates an exceptions mapper, which is used when exception are generated due to framework related problems and handles
   * <code>javax.ws.rs.ext.ExceptionMapper</code> interface.
   *
   * @param excpHandler The exception handler, which wraps exceptions based on the framework used.
   */
  public ExceptionMapper(ExceptionHandler excpHandler) {
    this.excpHandler = excpHandler;
  }

  @Override
  public Response toResponse(Throwable throwable) {
    // The handler decides what of the cause the client may see; the mapper itself never adds a
    // stack or message.
    Exception e = excpHandler.wrapUnexpectedException(throwable);
    return Response.serverError().entity(e).build();
  }
}
