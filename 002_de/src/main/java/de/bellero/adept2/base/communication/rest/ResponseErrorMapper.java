package de.bellero.adept2.base.communication.rest;

import javax.ws.rs.core.Response;

/**
 * Same mapping as ExceptionMapper, registered under Jersey's ResponseErrorMapper contract so
 * errors raised while writing a response are mapped too.
 */
public class ResponseErrorMapper extends ExceptionMapper implements org.glassfish.jersey.server.spi.ResponseErrorMapper {

  /**
   * Creates an exceptions mapper, which is used when exception are generated due to framework related problems and handles
   * <code>org.glassfish.jersey.server.spi.ResponseErrorMapper</code> interface.
   *
   * @param excpHandler
   *     The exception handler, which wraps exceptions based on the framework used.
   */
  public ResponseErrorMapper(ExceptionHandler excpHandler) {
    super(excpHandler);
  }

  @Override
  public Response toResponse(Throwable throwable) {
    // Delegates unchanged so both mapping paths produce identical 500 responses.
    return super.toResponse(throwable);
  }
}
